/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. The result is kept in the static currentPlaylist, and progress is reported as local
 * broadcasts and as a status that is also written to shared preferences. Loading and saving go
 * through Playlist.PlaylistLoader, and expanding goes through Playlist.PlaylistExpander, which is
 * built from four string-array resources; AudioService is told after a fresh load or an expand.
 * onStartCommand runs on the main thread before an intent is queued, so a cancel request can flag
 * the loader or expander that is currently running.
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

public class Audio505701_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers; it is replaced after a fresh load and after
	 * a successful expand.
	 */
	static private Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_FETCH_PLAYLIST = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL_FETCH_PLAYLIST = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.action.SAVE";

	private static final String EXTRA_LOCAL_FILENAME = "com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_FETCHED = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_FETCHED = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.ERROR";

	private static final String PREFS = "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Each new service instance starts at UNKNOWN in memory, while the persisted copy read by
	 * getStatus keeps the last value written.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this flag, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio505701_PlaylistManager() {
		super("Audio505701_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio505701_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and expands are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The cancel intent is handled here, before it is queued, so it reaches a job that is
		// already running instead of waiting behind it; onHandleIntent ignores it when it is
		// dequeued.
		if ((intent != null) && ACTION_CANCEL_FETCH_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_FETCH_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String localFilename = intent.getStringExtra(EXTRA_LOCAL_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A missing or empty filename is reported as ERROR_LOADING without trying to load
				// anything.
				if ((localFilename != null) && !"".equals(localFilename)) {
					playlist = loadPlaylist(localFilename, maxAge);

					// Cancellation is checked after loading returns and is reported through
					// BROADCAST_ERROR rather than BROADCAST_PLAYLIST_NOT_FETCHED.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(localFilename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(localFilename, null);
					return;
				}

				// A null playlist here carries whatever status loadPlaylist left, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (playlist != null) {
					// Loaded from local file
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_FETCHED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_LOCAL_FILENAME, localFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_FETCHED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_LOCAL_FILENAME, localFilename);
					broadcastManager.sendBroadcast(errorIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the static field so that the whole expand works on one
				// playlist.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String expandedPlaylistId = playlistToExpand.id;
	
					// Callers must supply all four array IDs: 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int sourceFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int sourceTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int sourceDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int sourceTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					final String expandedLocalFile = intent.getStringExtra(EXTRA_LOCAL_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(expandedLocalFile)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
	
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so that onStartCommand or
							// onDestroy can cancel it while addTracks and build run.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);
	
							if (playlistExpander != null) {
								String[] sourceFiles = resources.getStringArray(sourceFilesArrayId);
								String[] sourceTitles = resources.getStringArray(sourceTitlesArrayId);
								String[] sourceDescriptions = resources.getStringArray(sourceDescriptionsArrayId);
								String[] sourceTrackTypes = resources.getStringArray(sourceTrackTypesArrayId);
	
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.link = playlistToExpand.link;
								expandedPlaylist = playlistExpander.addTracks(sourceFiles, sourceTitles,
										sourceDescriptions, sourceTrackTypes).build();
							}
						}
					}
	
					// The expander may be cancelled from the main thread during build, so this
					// check comes after building.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, expandedPlaylistId);
						return;
					}
	
					if (expandedPlaylist != null) {
						// Order: set status, notify AudioService, then replace currentPlaylist and
						// broadcast. The optional save comes last and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, expandedLocalFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Setting SAVING also stops onDestroy from cancelling the loader that savePlaylist
				// creates.
				setStatus(PlaylistStatus.SAVING);
				String localFilename = intent.getStringExtra(EXTRA_LOCAL_FILENAME);
				savePlaylist(currentPlaylist, localFilename);
			} else if (ACTION_CANCEL_FETCH_PLAYLIST.equals(action)) {
				// ignore
			}
		}
	}

	/**
	 * Returns a playlist only if the file was read, the load was not cancelled, and the data is
	 * fresh; every other outcome returns null and leaves the reason in status. With maxAge
	 * 86400000 and a timestamp 25 hours old, age is 90000000, which is over maxAge, so the result
	 * is STALE and null. A timestamp in the future gives a negative age, which also counts as
	 * STALE. A maxAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String localFilename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not add to the
				// computed age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, localFilename);
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// skip processing if cancelled
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// only check the age if the maxAge parameter is set
					final long age = now - playlistLoader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A new loader that wraps the playlist replaces the field, so the cancel paths see the save
	 * rather than an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String localFilename) {
		if ((playlist != null) && (localFilename != null) && !"".equals(localFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, localFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_LOCAL_FILENAME, localFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(localFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(localFilename, null);
		}
	}

	/**
	 * The status is written with commit, which is synchronous, so a getStatus call from another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_STATUS, newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works without a running service instance, and returns
	 * UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if the stored
	 * name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio505701_PlaylistManager.PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check, so any file that loads without error is used,
	 * however old.
	 */
	static Intent createLoadIntent(Context context, String localFilename) {
		Intent intent = new Intent(ACTION_FETCH_PLAYLIST, null, context, Audio505701_PlaylistManager.class);
		intent.putExtra(EXTRA_LOCAL_FILENAME, localFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this; a null filename or ID is left out of the extras rather than sent as null.
	 */
	private void sendError(String localFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (localFileName != null) {
			errorIntent.putExtra(EXTRA_LOCAL_FILENAME, localFileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Matches the start of the action and broadcast constants above, but not the EXTRA_ keys,
	 * which lack the Audio505701 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.";
	}
}
