/*
 * Runs playlist loading, expansion and saving as queued background requests. Each request updates
 * a status that is kept both in a field and in shared preferences, then reports the outcome
 * through local broadcasts. A loaded or expanded playlist is published through the static shared
 * playlist before the broadcast goes out, so a receiver can read it with getSharedPlaylist. The
 * expand and save requests take that same shared playlist as their input, so a load normally comes
 * first. A cancel request is handled on arrival rather than waiting in the queue, and it flags the
 * running loader or expander.
 */
package com.mivorio.dev794332.app946720;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505721_PlaylistManager extends IntentService {
	/**
	 * Shared start of the request action names and the broadcast action names below.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Written by the worker thread and read by onDestroy and broadcastError, so it is volatile to
	 * make the latest value visible across threads.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	private volatile boolean	cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can flag
	 * the task the worker is running. savePlaylist also replaces loadTask with a saver.
	 */
	private volatile Playlist.PlaylistLoader	loadTask;
	private volatile Playlist.PlaylistExpander	expandTask;
	
	
	private static Playlist sharedPlaylist;			// playlist handed between the service and its callers
	
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	
	public Audio505721_PlaylistManager() {
		super("Audio505721_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A running save is not cancelled at shutdown.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isLoading() || loadTask.isSaving()))
				loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still in onHandleIntent. The cancel intent is still passed to super and
	 * queued, but onHandleIntent matches no branch for it. The cancelled flag is never cleared, so
	 * any later request served by this instance sees it set.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null)
					loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expandTask != null)
					expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86,400,000 ms, which is one day. It is used only when the sender left
			// the extra out. createLoadIntent always sets it.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60 * 60 * 1000) * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that loaded anyway is
				// reported as CANCELLED_LOADING and is not published.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// The NOT_LOADED broadcast carries whatever status loadPlaylist last set, for
					// example STALE or NOT_FOUND.
					final Intent propagateIntent = new Intent();
					propagateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					propagateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					propagateIntent.putExtra(EXTRA_STATUS, status.name());
					propagateIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(propagateIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The expansion works from the playlist most recently published or set through
			// setSharedPlaylist. Without one, it fails with ERROR_EXPANDING.
			final Playlist source = sharedPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				final String playlistId = source.id;
				// Each of the four array ids defaults to 0 when missing. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so the sender must
				// supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. If the extra is true, savePlaylist is
				// then called and reports ERROR_SAVING.
				boolean saveAfterwards = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				Resources res = null;
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null && (res = getResources()) != null) {
					// The metadata that is not passed to the constructor is copied field by field
					// before the tracks are added.
					expandTask = new Playlist.PlaylistExpander(source.id, source.name);
					if (expandTask != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expandTask.imageUrl = source.imageUrl;
						expandTask.author = source.author;
						expandTask.description = source.description;
						expandTask.link = source.link;
						playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else
						playlist = null;
				}
				else
					playlist = null;
				// A cancel from onDestroy or onStartCommand may arrive during build. It wins over
				// a built playlist.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast, and any save comes only after
					// both.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterwards)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently shared. savePlaylist turns a null playlist or
			// filename into an ERROR_SAVING broadcast.
			Playlist playlist = sharedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	
	/**
	 * Returns the playlist only when the load succeeded and was fresh. In every other case it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment the
				// request started.
				final long currentMillisecs = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					final long loadAgeMillisecs = currentMillisecs - loadTask.timestamp;
					// Example: with a 1,000 ms limit, a file stamped 1,500 ms before the start
					// gives an age of 1,500 and is STALE. A stamp later than the start gives a
					// negative age and is also STALE. A limit of 0 or less skips the test.
					if (maxAgeMillisecs > 0L && (loadAgeMillisecs < 0L || loadAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch comes before the IOException one, so a missing file is reported as
				// NOT_FOUND and not as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	/**
	 * Every path that does not reach the successful return falls through to the ERROR_SAVING
	 * status and broadcast. That includes a null playlist, a null or empty filename, and an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver is stored in loadTask so onDestroy can see it, but onDestroy leaves it
			// alone while status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * commit writes synchronously, so a getStatus call from another component that runs after this
	 * returns reads the new value. The preferences file name must match the one in getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Reads the status last persisted by any instance of the service, so it works while the
	 * service is not running. It returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio505721_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// Requests built here never produce STALE.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
		return serviceIntent;
	}
	
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent propagateIntent = new Intent();
			propagateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			propagateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before the broadcast, because the intent carries only the
			// filename and id and receivers fetch the playlist itself from getSharedPlaylist.
			sharedPlaylist = playlist;
			propagateIntent.putExtra(EXTRA_FILENAME, filename);
			propagateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(propagateIntent);
		}
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent propagateIntent = new Intent();
			propagateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			propagateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			propagateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(propagateIntent);
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent propagateIntent = new Intent();
		propagateIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		propagateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		propagateIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(propagateIntent);
	}
	
	
	/**
	 * The extras always include the current status name. The filename and playlist id are added
	 * only when they are non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent propagateIntent = new Intent();
		propagateIntent.setAction(BROADCAST_ERROR);
		propagateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		propagateIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			propagateIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			propagateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(propagateIntent);
	}


	/**
	 * Gives other classes the prefix that all of this service's action and broadcast names start
	 * with.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
