/*
 * Each intent is handled on IntentService's worker thread: onStartCommand goes foreground and
 * queues it, onHandleIntent saves through a CacheTask kept in cacheTask, and onDestroy cancels
 * that task if a save is still running.
 */
package com.mivorio.dev794332.app946720;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name (extra FILENAME) to that file, in the
 * foreground as it is started with startForegroundService, and reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.mivorio.dev794332.app946720.";

	private volatile CacheTask cacheTask;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// From Android O on, a service started with startForegroundService must call
		// startForeground promptly, so the notification goes up before the intent is queued.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The field is read once into a local, as the worker may set it to null meanwhile.
		CacheTask task = cacheTask;
		if (task != null) {
			task.cancel();
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// When no map is registered under the name, the result stays ERROR, yet the broadcast is
		// still sent.
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		String result = "ERROR";
		if (map != null) {
			CacheTask task = new CacheDownloadTask();
			cacheTask = task;
			try {
				map.save(this, fileName, task);
				// A cancel during save makes it delete the temporary file instead of replacing the
				// cache file, and the outcome is reported as CANCELLED.
				result = task.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The field is cleared so that a later onDestroy finds no finished task to cancel.
			cacheTask = null;
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
