/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and saves the current status in private
 * SharedPreferences, so other components can read it through the static getters. A load reads a
 * file through a PlaylistLoader and keeps the result in the static lastPlaylist only when it is
 * fresh enough. An expand builds a larger playlist from lastPlaylist plus four string-array
 * resources and may save it, and a save writes lastPlaylist to a file, so either needs an earlier
 * successful load or expand in the same process. Cancel requests are acted on in onStartCommand on
 * the main thread, which is why the flag, loader and expander fields are volatile.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio505716_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced by each successful load or
     * expand and by setLastPlaylist, and read by expand and save. When it is null, expand reports
     * ERROR_EXPANDING and save reports ERROR_SAVING.
     */
    private static Playlist lastPlaylist;

    /**
     * Set by a cancel request and never cleared, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save; cancel requests and onDestroy stop it through its
     * cancelMode field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value setStatus persists; broadcasts carry its name and onDestroy reads it to
     * decide whether to stop the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio505716_PlaylistManager() {
        super("Audio505716_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running loader is left alone so the write can finish; in any other
        // status a loader that is loading or saving is told to cancel.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then runs its own cancel checks as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent carries one action; intents with other actions, or null intents, change
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0, which
                // loadPlaylist treats as no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MILLIS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the null check, so a load cancelled late
                    // reports CANCELLED_LOADING through the error broadcast even if a playlist
                    // came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        Intent result = new Intent();
                        result.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    } else {
                        if (loaded != null) {
                            // If we reach here then we have a valid playlist
                            Intent result = new Intent();
                            result.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept so a later expand or save request works on this playlist; the
                            // status stays FRESH as set by loadPlaylist.
                            lastPlaylist = loaded;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loaded = lastPlaylist;
                if (loaded != null) {
                    final String playlistId = loaded.id;
                    // All four ids must name string-array resources, since each is read with
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TYPES, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the save extra set to true and a filename that is not empty.
                    // For example, "" with save true gives false. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE, false));
                    final Playlist expanded;
                    // A cancel that arrived before this intent was taken from the queue ends it
                    // here, before an expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        expanded = null;
                        return;
                    } else if (loaded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the loaded id and name and copies the
                            // metadata below, so the expanded playlist keeps the same identity.
                            // The tracks come from four parallel arrays.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            if (expander != null) { // Paranoia
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                expander.description = loaded.description;
                                expander.link = loaded.link;
                                expander.imageUrl = loaded.imageUrl;
                                expander.author = loaded.author;
                                expanded = expander.addTracks(files, titles,
                                        descriptions, types)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Expander cancellation is checked first, so a cancel during addTracks or
                    // build is reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // If we reach here then we have a valid expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // lastPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Runs after the expanded broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) { // Default to not saving
                            savePlaylist(expanded, filename);
                        }
                    } else { // error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist loaded = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loaded, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /*
     * Internal logic
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the load neither failed nor was cancelled and the data is
        // fresh enough; when it returns null, the status explains why.
        Playlist loaded = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return loaded;
        }

        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            if (!loader.isCancelled() && !loader.isFailed()) {
                // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // now, the age exceeds the limit and the status becomes STALE. A timestamp in the
                // future gives a negative age, which is also stale.
                final long age = now - loader.timestamp;

                // A limit of zero or less turns the age check off.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    loaded = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loaded;
    }

    /**
     * Only a non-null playlist with a filename that is not empty is written; other input reports
     * ERROR_SAVING. The new loader replaces the field, and because the status is then SAVING,
     * onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On success the status becomes SAVED and the saved broadcast carries the
                // filename; an IOException reports ERROR_SAVING with the filename instead.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together. commit writes synchronously, so a getStatus
     * call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component with a
     * context and reflects the last status written even by an earlier service instance. It returns
     * UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                current = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return current;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers can use these to check whether loading or expanding work is in progress before
     * starting more.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Static launch actions/intents
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio505716_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 lets the loaded file through whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * The status extra lets receivers tell a cancel from a failure; the filename and id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(ACTION_BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /*
     * Constants
     */

    static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Every action name is built from this prefix, and getActionPrefix exposes it so receivers can
     * match the broadcasts; extras use their own prefix at EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev794332.app946720.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preferences file that this class uses only for the status key.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev794332.app946720.Audio505716.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
}
