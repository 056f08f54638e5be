/*
 * Marks one audio cache entry as downloaded in a saved cache map file and reports the result
 * through local broadcasts. onStartCommand runs on the main thread: on Android O and later it puts
 * the service in the foreground, and it acts on cancel requests at once. onHandleIntent runs on
 * the IntentService worker thread, one intent at a time, and does the load, update and save. The
 * cacheTask field is the handle these two threads and onDestroy share, so a cancel can reach a
 * load or save that is running. Each outcome sends a SAVED, CANCELLED or ERROR broadcast that
 * carries the request's extras.
 */
package com.mivorio.dev794332.app946720;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	/**
	 * The same id is used for every start, so each startForeground call replaces the one "saving"
	 * notification.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;

	private LocalBroadcastManager localBroadcastManager;
	private CacheTask cacheTask;
	/**
	 * Set only when startForeground is called, so onDestroy and the end of onHandleIntent leave
	 * the foreground only when the service entered it.
	 */
	private boolean isForeground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later require this channel to exist before the notification built in
		// onStartCommand can be posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the stored task lets a load or save still running on the worker thread stop
		// early when the service is destroyed.
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				isForeground = true;
				startForeground(notificationId, notification);
			}

			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent takes queued intents one at a time, so
			// a cancel waiting there would run only after the save it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				if (cacheTask != null) {
					cacheTask.cancel();
				}
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}
		// The superclass queues the intent, including a cancel, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every failure breaks out of this labeled block, so all paths reach the foreground
		// cleanup at the end of the method.
		del:
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action)) {
				final String inUseSaveFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
				// A missing or empty file name, key or path sends an ERROR broadcast and never
				// touches the file.
				if (inUseSaveFileName == null || inUseSaveFileName.length() <= 0) {
					sendErrorBroadcast(intent);
					break del;
				}

				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) {
					sendErrorBroadcast(intent);
					break del;
				}
				final String path = intent.getStringExtra(EXTRA_PATH);
				if (path == null || path.length() <= 0) {
					sendErrorBroadcast(intent);
					break del;
				}

				final AudioCacheMap savedAudioCacheMap = new AudioCacheMap();

				// Load the existing cache map before updating it; onDestroy may null the field meanwhile
				final CacheTask loadTask = new CacheDownloadTask();
				// The task is published before loading so that onStartCommand or onDestroy can
				// cancel it; the local copy is still checked after the field may have been set to
				// null.
				cacheTask = loadTask;
				// FileNotFoundException is caught before IOException, its superclass, so a map
				// file that does not exist yet means starting from the empty map instead of
				// failing.
				try {
					savedAudioCacheMap.load(this, inUseSaveFileName, loadTask);
					if (!loadTask.isCancelled()) {
						cacheTask = null;
					} else {
						sendCancelledBroadcast(intent);
						cacheTask = null;
						break del;
					}
				} catch (FileNotFoundException e) {
					// No cache map file yet
				} catch (IOException e) {
					e.printStackTrace();
					sendErrorBroadcast(intent);
					cacheTask = null;
					break del;
				}

				// Only this key's path, flag and state change before the whole map is written
				// back.
				savedAudioCacheMap.setPath(key, path);
				savedAudioCacheMap.setFlag(key, true);
				savedAudioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

				if (inUseSaveFileName == null || inUseSaveFileName.length() <= 0) {
					sendErrorBroadcast(intent);
					break del;
				}

				// Write the updated cache map back
				final CacheTask saveTask = new CacheDownloadTask();
				cacheTask = saveTask;
				try {
					savedAudioCacheMap.save(this, inUseSaveFileName, saveTask);
					// A cancelled save sends CANCELLED and no SAVED broadcast.
					if (saveTask.isCancelled()) {
						sendCancelledBroadcast(intent);
						break del;
					} else {
						cacheTask = null;

						// Copying the request's extras lets receivers tell from the key and path
						// which entry was saved.
						Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheUpdater.BROADCAST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent != null) {
							broadcast.putExtras(intent.getExtras());
						}
						localBroadcastManager.sendBroadcast(broadcast);
						break del;
					}
				} catch (IOException e) {
					e.printStackTrace();
					sendErrorBroadcast(intent);
					break del;
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
		// Reached after every outcome, so the notification goes away once this intent has been
		// handled.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev794332.app946720.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String ACTION_CANCEL = "com.mivorio.dev794332.app946720.AudioCacheUpdater.action.CANCEL";

	public static final String EXTRA_KEY = "com.mivorio.dev794332.app946720.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev794332.app946720.extra.PATH";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev794332.app946720.extra.AUDIO_CACHE_FILENAME";

	public static final String BROADCAST_SAVED = "com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Both broadcast helpers copy the request's extras so receivers can match the outcome to its
	 * request.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void sendErrorBroadcast(Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

}
