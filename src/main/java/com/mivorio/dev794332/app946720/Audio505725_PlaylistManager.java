/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome as
 * a local broadcast. onHandleIntent dispatches on the intent action. LOAD runs loadPlaylist.
 * EXPAND builds a new playlist from the static currentPlaylist plus string-array resources. SAVE
 * writes currentPlaylist through savePlaylist. Every step records a PlaylistStatus in a volatile
 * field and in SharedPreferences, so other components can poll it with getStatus. CANCEL is
 * handled on the main thread in onStartCommand, which sets flags the worker checks after its
 * loader or expander returns.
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

public class Audio505725_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker both before expanding
	 * and after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into SharedPreferences by setStatus; broadcastError and the not-loaded broadcast
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so a loaded or expanded playlist outlives the service instance, which stops itself
	 * when its queue empties; EXPAND and SAVE read it as their input.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio505725_PlaylistManager() {
		super("Audio505725_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish, so the loader is cancelled only when the status is not
	 * SAVING; the expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// Cancel any in progress loading or expanding
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isLoading() || loader.isSaving()) {
			    	loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
		    	expander.cancel(); 
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the running loader or
	 * expander at once instead of waiting behind it. The intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   if(intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_CANCEL.equals(action)) {
	        cancelled = true;
	    	if(loader != null) {
	    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
	    	}
	    	if(expander != null) {
	    		expander.cancel();
	    	}
	    	stopSelf();
	      }
	   }
		
	   return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests only when maxAge >
	 * 0; intents without this extra get DEFAULT_MAX_AGE instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio505725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if(intent != null) {
	      final String action = intent.getAction();
		  if (ACTION_LOAD.equals(action)) {
			  setStatus(PlaylistStatus.LOADING);
		  	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
		  	  final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
			  if(filename != null && !filename.equals("")) {
				  Playlist playlist = loadPlaylist(filename, maxAge);
				  // Cancellation is checked before the result, because a cancelled loader also
				  // returns null, which would otherwise be reported as not loaded.
				  if(cancelled || ( loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					  setStatus(PlaylistStatus.CANCELLED_LOADING);
					  broadcastError(filename, null);
				  }
				  else if (playlist != null) {
					  // Tell whoever is interested that the playlist was loaded
					  if(playlist != null) {
						  // Let whoever is listening know about the loaded playlist
						  Intent broadcastIntent = new Intent();
						  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						  // The static playlist is set before sending, so receivers can read it
						  // with getCurrentPlaylist when the broadcast arrives.
						  Audio505725_PlaylistManager.setCurrentPlaylist(playlist);
						  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						  broadcastManager.sendBroadcast(broadcastIntent);
					  	}	  
				  	}
				  else {
					  // Tell whoever is interested that the playlist was not loaded
					  Intent broadcastIntent = new Intent();
					  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  // The status comes from loadPlaylist, such as STALE, NOT_FOUND or
					  // ERROR_LOADING, so receivers can tell why nothing was loaded.
					  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					  broadcastManager.sendBroadcast(broadcastIntent);
				  	}
			  }
			  else {
				  // Reached when the filename extra is null or empty.
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(filename, null);
			  }
		   }
		  else if (ACTION_EXPAND.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  // Snapshot of the shared playlist, so later reassignments of currentPlaylist do not
			  // change the base used for this expansion.
			  Playlist basePlaylist = currentPlaylist;
			  if(basePlaylist != null) {
				  String basePlaylistId = basePlaylist.id;
			  	  final int trackFilesArrayId = intent.getIntExtra(EXTRA_TRACK_FILE_NAMES, 0);
			  	  final int trackTitlesArrayId = intent.getIntExtra(EXTRA_TRACK_TITLES, 0);
			  	  final int trackDescriptionsArrayId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS, 0);
			  	  final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
			  	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
			  	// A save happens only when the flag is true and the filename is not empty; a null
			  	// filename passes this test but is then rejected by savePlaylist, which reports
			  	// ERROR_SAVING.
			  	final boolean saveAfterExpanding = !"".equals(filename) && ( intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true );	
				  final Playlist playlist;
				  // A cancel that arrived before expansion started skips the resource work
				  // entirely.
				  if(cancelled) {
					  playlist = null;
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, basePlaylist.id);
					  return;
					  
				  }
				  else if(basePlaylist != null) {
					  Resources resources = getResources();
					  if(resources != null) {
						  // Load the playlist with the specified resource IDs
						  expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						  if(expander != null) {
							  // Expand the current playlist
							  final String[] files = resources.getStringArray(trackFilesArrayId);
							  final String[] titles = resources.getStringArray(trackTitlesArrayId);
							  final String[] descriptions = resources.getStringArray(trackDescriptionsArrayId);
							  final String[] types = resources.getStringArray(trackTypeArrayId);
							  // The new playlist keeps the base playlist's metadata; only the
							  // tracks come from the resource arrays.
							  expander.link = basePlaylist.link;
							  expander.author = basePlaylist.author;
							  expander.description = basePlaylist.description;
							  expander.imageUrl = basePlaylist.imageUrl;
							  // The four arrays are passed together, so each index describes one
							  // track across files, titles, descriptions and types.
							  playlist = expander.addTracks(files,  titles, descriptions, types).build();
						  }
						  else
							  playlist = null;
					  }
					  else
						  playlist = null;
				  }
				  else
					  playlist = null;
				  
				  // If the expander was cancelled, broadcast the appropriate 
				  // message and return before trying to save the playlist
				  // or broadcast the fact that it was loaded 
				  if(this.expander != null && this.expander.isCancelled()) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, basePlaylistId);
				  }
				  else if (playlist != null) {
					  setStatus(PlaylistStatus.EXPANDED);
					  // AudioService is notified before listeners receive the expanded broadcast.
					  AudioService.onPlaylistExpanded(playlist);
					  if(playlist != null) {
						// Let whoever is listening know that the tracks were expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio505725_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					  }
					  // Save the new playlist, if requested
					  if(saveAfterExpanding)
						  savePlaylist(playlist, filename);
				  	}
				  else {
					  // Tell whoever is interested that the playlist was not expanded
					  setStatus(PlaylistStatus.ERROR_EXPANDING);
					  broadcastError(null, basePlaylistId);
				  	}
			  }
			  else {
				  // No playlist has been loaded or expanded yet, so there is nothing to expand;
				  // the error carries neither a filename nor an id.
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, null);
			  }
		   }
		   else if (ACTION_SAVE.equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
			  final Playlist playlist = currentPlaylist;
			  final String filename = intent.getStringExtra(EXTRA_FILENAME);
			  savePlaylist(playlist, filename);
		  }
		   else if (ACTION_CANCEL.equals(action)) {

		   }
	    }
	}
	
	
	/**
	 * Returns the playlist or null. On null, the reason is left in status for the caller to
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {		
			loader = new Playlist.PlaylistLoader();
			if(loader != null) {
				try {
					// Captured before load, so the time spent reading the file is not counted as
					// file age.
					final long now = System.currentTimeMillis();
					// Load the playlist data into memory
					loader.load(this, filename);
					if(loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// If the loader was cancelled or failed, exit now
					if(loader.isCancelled() || loader.isFailed())
						return null;
					// If the loader was not cancelled then check the age of the file
					final long ageOfFileMs = now - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp written 25 hours ago, the
					// age is 90000000, which is over the limit, so the result is STALE. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if(maxAge > 0l && (ageOfFileMs < 0l || ageOfFileMs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// If the file is within the configured maximum age 
					// (or the age doesn't matter), build the playlist
					Playlist playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} catch (FileNotFoundException e) {
					// Caught before IOException, because FileNotFoundException is a subclass and
					// would otherwise be reported as a generic loading error.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		
		return null;
	}
	
	
	/**
	 * Any missing playlist or filename, or any IOException, falls through to ERROR_SAVING and an
	 * error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a saving loader while status is SAVING, so onDestroy leaves
			// this write alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			// Save the playlist to the specified filename
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Let whomever is interested that the saving is complete
	          	Intent intent = new Intent();
	          	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	          	intent.addCategory(Intent.CATEGORY_DEFAULT);
	          	intent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Uses commit rather than apply, so the new status is on disk before the next step runs and
	 * other components see it through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor == null) return; 
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers avoid queuing another load or expand while one is in progress, judged from the
	 * persisted status rather than the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the current status with the error, and adds filename and playlist id only when they
	 * are non-null, so receivers must handle either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
	  	Intent broadcastIntent = new Intent();
	  	broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static public String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Prefix for every action and broadcast name, so the strings stay unique to this service.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev794332.app946720.Audio505725.PlaylistManager.";
	public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev794332.app946720.Audio505725.PlaylistManager";
	
	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	
	// Parameter keys
	
	public static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours, in milliseconds
	
	/**
	 * Extras use their own key strings, separate from ACTION_PREFIX; senders and receivers must
	 * use these constants rather than build the names.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app946720.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS";
	// Parameters for EXPAND Action
	public static final String EXTRA_TRACK_FILE_NAMES = "com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TITLES = "com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_DESCRIPTIONS = "com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES = "com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
