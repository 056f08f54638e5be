/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Callers start it with LOAD, EXPAND,
 * SAVE or CANCEL action intents built from the action prefix. LOAD reads a playlist file and
 * checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist. The current playlist sits in a static field shared by the broadcast helpers
 * and the static accessors. Each step records a status both in a field and in private shared
 * preferences, so other components can poll it through the static queries, while CANCEL is acted
 * on at once on the main thread.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audio505706_PlaylistManager extends IntentService {

    /**
     * Used as the prefix for every action and broadcast name, and, with its trailing dot removed,
     * as the shared-preferences file name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.";

    /**
     * Static, so the playlist outlives a single service instance and is visible through the static
     * accessors; the broadcast helpers replace it on each successful load or expansion.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * them on the main thread to request cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio505706_PlaylistManager() {
        super("Audio505706_PlaylistManager");
    }

    static void setPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so the file write can finish; only an
        // active expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because queued intents run one
        // after another, so it would otherwise wait behind the very job it should stop. The intent
        // is still passed to super and later reaches the empty CANCEL branch.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME");
            // The default of 86,400,000 ms (24 hours) applies only when the extra is absent;
            // createLoadIntent always supplies 0, which turns off the age check.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading and wins over any result, so a playlist that
            // finished loading just before a cancel is discarded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // Reached when loading was not cancelled but produced nothing; the status sent is
                // the one loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
                Intent bcIntent = new Intent();
                bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS", status.name());
                bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bcIntent);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so a concurrent setPlaylist cannot swap the playlist midway
            // through expansion.
            Playlist expandingPlaylist = loadedPlaylist;
            if (expandingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String expandingPlaylistId = expandingPlaylist.id;
            int filesResId = intent.getIntExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving. A null filename passes this test, and if the save
            // flag is set, savePlaylist then rejects it and broadcasts ERROR_SAVING.
            boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingPlaylist.id);
                return;
            } else if (expandingPlaylist != null) {
                Resources r = getResources();
                if (r != null) {
                    // The new expander is stored in the field before building, so a cancel
                    // arriving during addTracks or build can reach it. It carries over the source
                    // playlist's id, name and metadata and adds the four resource string arrays.
                    expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                    if (expander != null) {
                        final String[] trackFiles = r.getStringArray(filesResId);
                        final String[] trackTitles = r.getStringArray(titlesResId);
                        final String[] trackDescriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);

                        expander.author = expandingPlaylist.author;
                        expander.description = expandingPlaylist.description;
                        expander.link = expandingPlaylist.link;
                        expander.imageUrl = expandingPlaylist.imageUrl;
                        expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }
            // A cancel from onStartCommand or onDestroy during the build takes priority over a
            // built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first. broadcastPlaylistExpanded then stores the result as
                // the loaded playlist before notifying receivers, and the optional save runs last
                // on that same object.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(filename, expandedPlaylist);
                if (saveAfterwards) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandingPlaylistId);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is currently held; if none is held or the filename is null
            // or empty, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // cancelled already using onStartCommand
        }
    }

    /**
     * Returns a playlist only when it ends with status FRESH; every other outcome sets a status
     * and returns null. A fresh loader is stored in the field for each call so a cancel can reach
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when the request started
                // rather than when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // A positive limit marks the file stale if its timestamp is in the future or
                    // older than the limit. For example, with a limit of 86,400,000 ms and a
                    // timestamp two days old, the age is 172,800,000 ms, so the file is stale. A
                    // limit of 0 or less accepts any age.
                    boolean tooOld = maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path except a successful write falls through to ERROR_SAVING: a null playlist, a null
     * or empty filename, or an IOException. Status is set to SAVING before the loader field is
     * replaced, so onDestroy does not cancel this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a component calling getStatus right after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store in shared preferences so foreground activities can query the status readily
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that names no constant
     * would make valueOf throw, but setStatus only writes constant names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the maximum age to 0, so a playlist loaded through this intent is never treated as
     * stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio505706_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Replaces the static playlist before broadcasting, so a receiver that calls getPlaylist gets
     * the new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent bcIntent = new Intent();
            bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", filename);
            bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(bcIntent);
        }
    }

    private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent bcIntent = new Intent();
            bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(bcIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * The broadcast carries the status field as it stands at call time, so each caller sets the
     * error status first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Lets receivers build the same action and broadcast strings to register filters.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
