/*
 * Keeps a map of audio URLs to cached items for one named cache file at a time, and drives the
 * helper services that download audio, save and load maps, and update maps that are not current.
 * The active map is `cache`, which belongs to `currentFileName`, while the static `cacheMaps`
 * registry holds maps by file name so that switching files can adopt an earlier map. Helper
 * services report back through local broadcasts, which the four inner receivers turn into map
 * updates and this service's own broadcasts. Each download started here moves the service into the
 * foreground and raises `activeDownloadCount`. When the last one finishes, is cancelled or fails,
 * the service saves the map if it changed and leaves the foreground. `lastChangeTime` and
 * `lastSaveTime` together decide whether a save is needed.
 */
package com.mivorio.dev794332.app946720;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands back an AudioBinder built around this instance, and the DialogHolder status
 * listener type is how map status changes reach this service.
 */
@SuppressWarnings({"IfCanBeSwitch", "Container", "rawtypes", "unused"})
public class AudioCacheService extends Service implements DialogHolder {
    // Prepares everything the rest of the service uses: the broadcast manager, the shared audio
    // directory, the notification channel and one receiver for each helper service. Each receiver
    // is created and registered only while its field is null, and onDestroy unregisters it and
    // sets the field back to null, so a later create registers a new one.
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The directory goes into a static field of AudioCacheMap, so it is one shared value for
        // the process rather than a setting of any single map.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions the "audio_cache"
        // channel id passed to the notification builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so the
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so a new one is made only when the field
        // was cleared or holds the shared EMPTY instance. Any other existing map keeps its
        // entries.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);
        // Attaching cacheListener routes every status change of the map through the change stamp
        // and the STATUS_CHANGE broadcast.
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            // The action strings must match the ones FileDownloader broadcasts. An intent that
            // carries CATEGORY_DEFAULT matches only a filter that lists that category, which is
            // why every filter here adds it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app946720.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app946720.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app946720.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app946720.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight save marker starts empty, so startSave sees no save running.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The in-flight load marker starts empty, so startLoad sees no load running.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE take an optional file name,
    // DOWNLOAD and DELETE take a URI, and START and SET_ITEM do nothing beyond what onCreate has
    // already set up.
    @SuppressWarnings("unused")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the Intent has an action, it indicates what we need to do.
        String action = intent.getAction();
        // START only makes sure the service is running, so that later binds and broadcasts find
        // its receivers registered.
        if (action.equals("com.mivorio.dev794332.app946720.AudioCache.action.START")) {
            // Nothing to do; the service is just started.
        } else if (action.equals("com.mivorio.dev794332.app946720.AudioCache.action.SAVE_CACHE")) {
            String currentFile = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file. If both are empty,
            // startSave receives an empty name and does nothing.
            if ((currentFile == null || currentFile.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                currentFile = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. Without it, the save always runs.
            if (onlyIfChanged == false || hasUnsavedChanges())
                saveToCache(currentFile);
        } else if (action.equals("com.mivorio.dev794332.app946720.AudioCache.action.LOAD_CACHE")) {
            String currentFile = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
            // Same fallback to the current file as for saving. An empty result is ignored by
            // startLoad.
            if ((currentFile == null || currentFile.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                currentFile = currentFileName;
            }
            // startLoad also skips a name whose load is already in flight, so repeated LOAD_CACHE
            // requests start only one loader.
            startLoad(currentFile);
        } else if (action.equals("com.mivorio.dev794332.app946720.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.mivorio.dev794332.app946720.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", false);
            // A missing AUTOPLAY_INTENT extra comes back as null, and enqueueDownload then leaves
            // it off the downloader intent.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev794332.app946720.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
            // The boolean result is dropped here. Success or failure is reported through the
            // DELETED or ERROR broadcasts.
            deleteFromCache(fromUri);
        }
        // Return START_NOT_STICKY so the service isn't restarted if it is killed.
        return START_NOT_STICKY;
    }


    // Saves the current map under the current file name, but only when hasUnsavedChanges reports a
    // change newer than the last save. It runs when the last active download ends and in
    // onDestroy.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cache);
        }
    }

    // Saves the current map unconditionally, ignoring the change stamps.
    private void saveToCache(final String targetFileName) {
        startSave(targetFileName, cache);
    }

    // Starts AudioCacheSaver for a non-empty name and a non-null map. The saver is given only the
    // name, so the map is first registered under that name in cacheMaps. A request for the name
    // already being saved is dropped. A request for a different name replaces savingFileName, and
    // AudioCacheSaverReceiver then honours only the newest save's result.
    private void startSave(final String targetFileName, final AudioCacheMap targetCache) {
        if (targetFileName != null && targetFileName.length() > 0 && targetCache != null) {
            if (!targetFileName.equals(savingFileName)) {
                final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(targetFileName, targetCache);
                serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILENAME", targetFileName);
                savingFileName = targetFileName;
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService below that.
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    // Starts AudioCacheLoader for a non-empty name unless that name is already loading. The result
    // arrives as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast, which
    // AudioCacheLoaderReceiver checks against loadingFileName.
    @SuppressWarnings("WeakerAccess")
    final void startLoad(final String targetFileName) {
        if (targetFileName != null && targetFileName.length() > 0) {
            if (!targetFileName.equals(loadingFileName)) {
                final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILENAME", targetFileName);
                loadingFileName = targetFileName;
                startService(serviceIntent);

                // If we are loading the pendingFileName, clear it.
                if (targetFileName.equals(pendingFileName)) {
                    // The pending file is now being loaded, so it must not be started again when
                    // the current save finishes.
                    pendingFileName = "";
                }
            }
        }
    }

    // Process-wide registry from cache file name to map, shared by every instance of this service.
    // It is created lazily as a ConcurrentHashMap, which rejects null keys and values, and that is
    // why registerCache checks both before touching it.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Stores the map under the name, or removes the name's entry when the map is null. A null or
    // empty name leaves the registry unchanged.
    public static void registerCache(final String targetFileName, final AudioCacheMap targetCache) {
        if (targetFileName != null && targetFileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (targetCache != null)
                    cacheMaps.put(targetFileName, targetCache);
                else
                    cacheMaps.remove(targetFileName);
            }
        }
    }

    // Returns null for a null or empty name, before anything has been registered, or when nothing
    // is registered under that name.
    @SuppressWarnings("SameParameterValue")
    public static AudioCacheMap findCache(final String toFileName) {
        if (toFileName == null || toFileName.length() == 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(toFileName);
        }
        return null;
    }


    // Asks the loader to read another cache file with MERGE_AND_DELETE set, so
    // AudioCacheLoaderReceiver merges it and deletes the file. The name must not be null. The
    // request is skipped for the current file and for any file whose "notfound_" flag markNotFound
    // has already set.
    @SuppressWarnings("WeakerAccess")
    public final void mergeFromFile(final String targetFileName) {
        if (targetFileName.length() > 0) {
            // Only if it hasn't been tried before.
            boolean notFound = false;
            if (targetFileName.length() > 0) {
                // These are the same preferences markNotFound writes to. While the flag stays set,
                // this method never starts a loader for that file again.
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + targetFileName, false);
                }
            }
            if (!notFound && !targetFileName.equals(currentFileName)) {
                // The Cache Loader needs to run to load the file from disk, save to the temporary AudioCacheMap,
                // and then merge it to the current cache.
                final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILENAME", targetFileName);
                serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    // Makes targetFileName current. If a map is registered under that name, it is adopted and its
    // listeners are pointed back at this service, and with copyCurrent the outgoing map is merged
    // into it through mergeFrom. Otherwise a fresh empty map is created, registered and loaded
    // from disk. In both cases currentFileName changes last.
    private void setCurrentFile(final String targetFileName, final boolean copyCurrent) {
        AudioCacheMap map = findCache(targetFileName);
        if (map == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheListener;
            registerCache(targetFileName, cache);
            startLoad(targetFileName);
        } else {
            map.mapListener = mapListener;
            map.statusListener = cacheListener;
            // The identity check skips a merge of a map into itself, which happens when the
            // registered map already is the current one.
            if (copyCurrent && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFileName = targetFileName;
    }

    // Switches the active map to another file. For example, with currentFileName "" and two
    // entries in `cache`, switching to "b" carries those entries into b's map. With
    // currentFileName "a", a's map is registered and saved under "a" first, and then "b" is made
    // current without copying. The name must not be null, and switching to the current name does
    // nothing.
    public final void switchCache(final String targetFileName) {
        if (targetFileName.length() > 0) {
            if (cache != null) {
                // If switching to the same value, just leave it.
                if (targetFileName.equals(currentFileName)) {
                    return;
                }
                // With no file named yet, the entries collected so far belong to no file, so they
                // are merged into the target instead of being saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No file is set yet, so carry the current entries over to the new file.
                    setCurrentFile(targetFileName, true);
                    return;
                } else {
                    // Register the current cache under its file name and queue a save of it.
                    registerCache(currentFileName, cache);
                    saveToCache(currentFileName);

                    // Continue to load the target file.
                }
            }
            // Change the current file name, and start loading the map.
            setCurrentFile(targetFileName, false);
        }
    }

    // Set to the current time on every map status change and on merges and loads. Compared with
    // lastSaveTime by hasUnsavedChanges.
    private long lastChangeTime;
    // Set only when AudioCacheSaverReceiver receives SAVED for the save in flight.
    private long lastSaveTime;
    // URLs whose downloads are in flight. It is created lazily and set back to null once it
    // empties, so null means none and isDownloading treats both cases alike.
    private Set<String> downloadingUrls;
    // Number of downloads started by enqueueDownload that have not yet finished, been cancelled or
    // failed. Each receiver path that ends one decrements it and clamps it at zero, and reaching
    // zero leaves the foreground.
    private int activeDownloadCount;

    // Names the file the map in `cache` belongs to. An empty string means no file has been chosen
    // yet.
    private String currentFileName = "";
    // A file to load once the in-flight save ends. The saver receiver starts it then, and
    // startLoad clears it whenever it loads that name.
    private String pendingFileName = "";

    private NotificationManager notificationManager;
    // Built once and reused, so each progress update changes the same notification rather than
    // making a new one.
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast that
    // names the path it could not delete.
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleted(final String uriStr, final String path, final boolean result) {
            if (result)
                broadcastDeleted(uriStr, path);
            else {
                broadcastErrorMessage(uriStr, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Field initializers run in textual order, so mapListener is already assigned when this map
    // receives it. Declared above mapListener, the map would get null. onCreate may replace this
    // map and onDestroy sets it to null, which is why the public methods check for null.
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    // On every status change this stamps lastChangeTime, which makes hasUnsavedChanges true until
    // the next SAVED, then broadcasts STATUS_CHANGE and finally forwards the change to
    // statusListener if one is set.
    private DialogHolder.StatusListener cacheListener = new DialogHolder.StatusListener() {
        @Override
        public void onStatusChanged(final String url, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(url, state);
            if (statusListener != null)
                statusListener.onStatusChanged(url, state);
        }
    };

    // The state is sent by its enum name, so receivers get a String that CacheState.valueOf can
    // turn back into the value.
    private void broadcastStatus(final String url, final CacheItem.CacheState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev794332.app946720.extra.STATUS", state.name());
        statusIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILE", url);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object wrapping this same service instance.
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    // Optional extra observer of status changes. It is null unless assigned, and it is called
    // after the broadcast.
    private DialogHolder.StatusListener statusListener;

    // ArraySet ignores duplicates, so the URL added both here in enqueueDownload and again on the
    // DOWNLOADING broadcast is stored once.
    private void addDownloading(final String url) {
        if (downloadingUrls == null)
            downloadingUrls = new ArraySet<>();
        downloadingUrls.add(url);
    }

    // False for a null URL or when nothing is downloading.
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    final boolean isDownloading(final String url) {
        if (downloadingUrls != null) {
            if (url != null) {
                return downloadingUrls.contains(url);
            }
        }
        return false;
    }

    // Shortcut that never overwrites and never autoplays.
    @SuppressWarnings("unused")
    public final boolean download(final String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            // "audio_cache" is the channel created in onCreate. setOngoing stops the user from
            // swiping the notification away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    // Returns true when the URI is already downloading, already cached with its file on disk, or a
    // new download has started. Returns false when there is no map, the URI is null or empty, or
    // caching is disabled. A new download goes through foreground, QUEUED state, a generated path,
    // the FileDownloader start and the downloadingUrls entry, in that order.
    @SuppressWarnings("SameParameterValue")
    public final boolean enqueueDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

        // Check whether the file is already downloading.
        if (isDownloading(fromUri))
            return true;

        // Try to start the download (and return false if it could not be started, e.g. the cache is disabled).
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // If the file is already in the cache, and overwrite is false, and the file exists, skip it.
            if (overwrite == false && cache.contains(fromUri)) {
                // A map entry whose file is gone from disk falls through to a fresh download
                // rather than being reported as present.
                final String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    // Setting READY also fires cacheListener, so listeners see a status change
                    // even though nothing was downloaded.
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    final Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
                    alreadyIntent.putExtra("com.mivorio.dev794332.app946720.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }

            if (CacheSettings.isCacheEnabled()) {
                // Start the service in the foreground and set up the notification for downloading.
                final Notification note = getDownloadNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before the downloader starts. Each start here must be matched by
                // one decrement in a receiver, or the service never leaves the foreground.
                activeDownloadCount++;
                // Calling startForeground again with the same id replaces the existing
                // notification instead of adding one.
                startForeground(R.id.audio_download_notification, note);

                // Add to the cache.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Create the cache directory if needed, and generate a path for this file in it.
                //noinspection ResultOfMethodCallIgnored
                new File(cache.getDirectory()).mkdirs();
                // The destination path is generated and stored in the map before the downloader
                // starts, so getCachePath and the receivers can see where the file is going.
                final String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);


                // Start the downloader service.
                Intent serviceIntent;
                {
                    serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.TO_PATH", cache.getPath(fromUri));
                    serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file whose map started it. The receivers compare
                    // this tag with currentFileName to tell whether the result belongs to the
                    // current map after a switch.
                    serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.OVERWRITE", false);
                    // Don't accept HTML responses in place of the audio file.
                    ArrayList<String> badTypes = new ArrayList<>();
                    // The downloader receives this list as types it must not accept in place of
                    // the audio file.
                    badTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.mivorio.dev794332.app946720.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                }
                startService(serviceIntent);
                // The URL is marked as downloading only after startService returns, so
                // isDownloading stays false if that call throws.
                addDownloading(fromUri);
            } else {
                // Otherwise cache is disabled.
                return false;
            }
        } else {
            // The cache is null or the href is null, so return failure.
            return false;
        }
        return true;
    }

    // Sends a CANCEL request to FileDownloader only for a URI whose state is QUEUED or
    // DOWNLOADING. The map is not changed here; state and counters change only when the CANCELLED
    // branch of FileDownloaderReceiver runs.
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.mivorio.dev794332.app946720.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(serviceIntent);
            }
        }
    }

    // Returns true whenever the enabled cache contains the URI, even before the asynchronous
    // delete has finished, and false otherwise. With the file present, the delete runs through
    // FileDeleter and the callback updates the map. With the file already gone, the entry is reset
    // straight away without a broadcast. An empty stored path returns true with nothing changed.
    public final boolean deleteFromCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled()) {
            // Only if it is in the cache.
            if (cache.contains(fromUri)) {
                // Delete the body content from disk and clear its flag.
                final String toPath = cache.getPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    // Clearing the flag and setting READY keeps the entry tracked
                                    // while marking its body as no longer on disk.
                                    cache.setFlag(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        // The path is final, so the callback reports and broadcasts the same path
                        // that was deleted.
                        fileDeleter.execute(toPath);
                    } else {
                        // File didn't exist: treat this as a success.
                        cache.setFlag(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Unregisters the receivers, resets the in-flight markers, saves if needed and only then
    // detaches the map. Both saveIfChanged and startSave need `cache` to be non-null, so the save
    // must come before the map is cleared.
    @SuppressWarnings("WeakerAccess")
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cache != null) {
            // A map still held in the static cacheMaps would otherwise keep calling back into this
            // destroyed instance.
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    // Compares wall-clock milliseconds. For example, a change at 5000 with the last save at 4000
    // gives true. A SAVED at 6000 gives false until the next status change.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // Returns CacheItem.empty() rather than null when there is no map, for example after
    // onDestroy.
    public final CacheItem getCacheItem(final String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    // Passes through to the map's tracks, while isInCache below uses contains. The receivers test
    // tracks when deciding whether a broadcast concerns the current map.
    public final boolean isTracked(final String url) {
        if (cache != null) {
            return cache.tracks(url);
        }
        return false;
    }

    public final boolean isInCache(final String url) {
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }


    // The setters below do nothing when there is no map, instead of failing.
    public final void setCacheFlag(final String url, final boolean newFlag) {
        if (cache != null) {
            cache.setFlag(url, newFlag);
        }
    }

    public final void setCacheValue(final String url, final int newValue) {
        if (cache != null) {
            cache.setValue(url, newValue);
        }
    }

    public final void setCacheState(final String url, final CacheItem.CacheState newState) {
        if (cache != null) {
            cache.setState(url, newState);
        }
    }

    // Returns an empty string rather than null when there is no map.
    public final String getCachePath(final String url) {
        if (cache != null) {
            return cache.getPath(url);
        }
        return "";
    }

    // Set in onCreate. Every broadcast helper and receiver uses it, so none of them may run before
    // onCreate.
    LocalBroadcastManager localBroadcastManager;

    // The broadcast helpers below all set an action, add CATEGORY_DEFAULT and attach their extras,
    // and stay inside the app process through LocalBroadcastManager.
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String toFileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILENAME", toFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String toFileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILENAME", toFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings("unused")
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Same ERROR action as broadcastError, but it carries the affected name and a message.
    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // FILE NAME
    // We reference the cache by file name. The cache may not exist yet (in which case we load it), or it may be loaded.
    // The file may not exist, in which case it is treated like a empty cache.

    private String savingFileName;

    // Name of the load in flight, or "" when none. startLoad sets it and AudioCacheLoaderReceiver
    // clears it.
    private String loadingFileName;

    // Applies FileDownloader results to the current map. A broadcast is handled when its download
    // was tagged with the current file name, or when the current map tracks the URI. Downloads
    // tagged with another file are also handed to AudioCacheUpdater so that file's map records
    // them.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started under a different file name, for example before
            // a switchCache, or when the broadcast carries no file name.
            final boolean isForCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.mivorio.dev794332.app946720.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uriStr = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isForCurrentFile || cache.tracks(uriStr)) {
                        final String tmpPath = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.TO_PATH");
                        cache.setState(uriStr, CacheItem.CacheState.DOWNLOADING);
                        // Downloads not started by enqueueDownload, such as ones begun before a
                        // switch, are still recorded as in flight here.
                        addDownloading(uriStr);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", uriStr);
                        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.TO_PATH", tmpPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev794332.app946720.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uriStr = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isForCurrentFile || cache.tracks(uriStr)) {
                        final String path = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.TO_PATH");
                        cache.setFlag(uriStr, true);
                        cache.setState(uriStr, CacheItem.CacheState.DOWNLOADED);
                        // Start the autoplay intent now, in case it takes a long time to start the correct service.
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", false);
                        // The PendingIntent fires before the bookkeeping. A cancelled
                        // PendingIntent is ignored, so the download still counts as finished.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Ensure we clean up the downloadingUrls whatever this one was.
                        // The activeDownloadCount only counts the current items.
                        final boolean decrementActiveDownloadCount = isForCurrentFile || isDownloading(uriStr);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uriStr);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        broadcastDownloaded(uriStr, path);
                        // For example, with two downloads active the first DOWNLOADED leaves 1.
                        // The second brings it to 0, which saves the map if changed and removes
                        // the notification through stopForeground(true). The clamp keeps extra
                        // results from pushing the count below zero.
                        if (decrementActiveDownloadCount) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the download isn't for the current file, update that file's cache instead.
                    if (!isForCurrentFile) {
                        final String path = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                            if (uriStr != null && !uriStr.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    final Intent updateIntent = new Intent("com.mivorio.dev794332.app946720.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                        updateIntent.putExtras(intent.getExtras());
                                    updateIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updateIntent.putExtra("com.mivorio.dev794332.app946720.extra.KEY", uriStr);
                                    updateIntent.putExtra("com.mivorio.dev794332.app946720.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uriStr = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0 && (isForCurrentFile || cache.tracks(uriStr))) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app946720.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app946720.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    final String path = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.TO_PATH");
                    if (path != null) {
                        // Keeps only the part after the last '/' or, failing that, the last '\'.
                        // For example, "/files/audio/track1.mp3" shows as "track1.mp3", and a path
                        // with no separator is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0)
                            slash = path.lastIndexOf('\\');
                        if (slash >= 0)
                            fileName = path.substring(slash + 1);
                        else
                            fileName = path;
                    }
                    final Notification note = getDownloadNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else if ("com.mivorio.dev794332.app946720.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uriStr = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0 && (isForCurrentFile || cache.tracks(uriStr))) {
                    // Cancelled and errored downloads follow the DOWNLOADED pattern: the state is
                    // set and the count drops only for downloads tagged with the current file or
                    // found in the set.
                    cache.setState(uriStr, CacheItem.CacheState.CANCELLED);
                    if (isForCurrentFile || isDownloading(uriStr)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uriStr);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uriStr = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0 && (isForCurrentFile || cache.tracks(uriStr))) {
                    cache.setState(uriStr, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded as it is. Otherwise the
                    // generic ERROR without a message is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILE", uriStr);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrentFile || isDownloading(uriStr)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uriStr);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Records in the "AudioCacheService" preferences that a file is not to be looked for again,
    // under "notfound_" plus its name, which mergeFromFile reads. apply() writes to disk in the
    // background. A null or empty name is ignored.
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    // Handles AudioCacheLoader results. Plain loads are accepted only for the current file, and
    // cancel and failure results only for the name in loadingFileName. Merge loads, marked by
    // MERGE_AND_DELETE, either fold the loaded map into the current one or record the file as not
    // found.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String toFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
                if (toFileName != null && toFileName.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.MERGE_AND_DELETE", false);
                    // A merge result counts only when the loaded name differs from the current
                    // file and a map is registered under that name. Any other merge result is
                    // ignored.
                    if (merge) {
                        // Check whether we need to merge this into a different currentFileName.
                        if (toFileName != null && toFileName.length() > 0 && !toFileName.equals(currentFileName)) {
                            AudioCacheMap map = findCache(toFileName);
                            if (map != null) {

                                if (map != null) {
                                    // The map registered under the loaded name becomes the current
                                    // map, gets this service's listeners, absorbs the old current
                                    // entries, and is then registered under currentFileName so
                                    // that name now maps to the merged result.
                                    map.mapListener = mapListener;
                                    map.statusListener = cacheListener;
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    registerCache(currentFileName, cache);
                                }


                                // Now delete it from disk.
                                final File toTempFile = getFileStreamPath(toFileName);
                                final String toTempPath = toTempFile.getAbsolutePath();
                                if (toTempFile.exists()) {
                                    final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    fileDeleter.execute(toTempPath);
                                }
                                // The file is marked as not found and dropped from the registry,
                                // so mergeFromFile will not merge it again.
                                markNotFound(AudioCacheService.this, toFileName);
                                if (toFileName != null && toFileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(toFileName);
                                }
                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(toFileName);
                            }
                        }
                    } else if (toFileName.equals(currentFileName)) {
                        // The name equals currentFileName, so setCurrentFile re-adopts the map
                        // registered under it and merges the entries collected so far into it.
                        setCurrentFile(toFileName, true);
                        if (toFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Loaded data counts as a change, so the map is saved the next time saving
                        // is conditional.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(toFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String toFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
                // Only the load still in flight is reported. A cancelled load that has already
                // been superseded is ignored.
                if (toFileName != null && toFileName.equals(loadingFileName)) {
                    broadcastCancelled(toFileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String toFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.MERGE_AND_DELETE", false);
                // A merge file that does not exist is recorded so mergeFromFile never asks for it
                // again. A missing file for a plain load is reported as an error instead.
                if (merge) {
                    // Record that this file was not found, so in future it won't be looked for.
                    markNotFound(AudioCacheService.this, toFileName);
                } else {
                    if (toFileName != null && toFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String toFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge file are dropped without a broadcast.
                if (!merge) {
                    if (toFileName != null && toFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Handles AudioCacheSaver results for the save in flight only. Each outcome clears
    // savingFileName, so another save of that name can start, and then starts any pending load.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app946720.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String toFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
                if (toFileName != null && toFileName.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev794332.app946720.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev794332.app946720.extra.FILENAME", toFileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // Start loading the pending file.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoad clears pendingFileName itself when it starts the load. The
                        // explicit clear afterwards also covers the case where startLoad skipped
                        // the name because it was already loading.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String toFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
                if (toFileName != null && toFileName.equals(savingFileName)) {
                    broadcastCancelled(toFileName);
                    savingFileName = "";
                    // Start loading the pending file.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String toFileName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FILENAME");
                if (toFileName != null && toFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Start loading the pending file.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // Completes downloads that were handed to AudioCacheUpdater because they belonged to a file
    // that was not current. Only keys still in downloadingUrls lower activeDownloadCount, so each
    // download is counted down once, whichever receiver ends it.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.PATH");
                    // Start the autoplay intent now, in case it takes a long time to start the correct service.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", false);
                    // The autoplay flag and intent are the extras FileDownloaderReceiver copied
                    // from the original download broadcast.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The activeDownloadCount only counts the items this service is tracking.
                    final boolean decrementActiveDownloadCount = isDownloading(key);
                    if (decrementActiveDownloadCount) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the download's slot in the count. Nothing is
                // broadcast.
                final String key = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app946720.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.KEY");
                // A failed update also only releases the slot, and only for a key still marked as
                // downloading.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(key);
                        if (downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
