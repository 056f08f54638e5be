/*
 * Shows a playlist of audio tracks built from resource arrays and drives a bound playback service,
 * mostly by sending it start-service intents. The seek bar, play/pause buttons, title and mode
 * indicators follow that service's state. For expandable tracks, onCreate asks the playlist
 * manager service to load or expand the playlist and installs the result when the manager's local
 * broadcast arrives; otherwise it builds the playlist on the spot. onStart binds the playback and
 * cache services and registers three local receivers, and onStop saves, cancels, unbinds and
 * unregisters. The service fields are therefore only live between those two calls. Context-menu
 * actions cover cache downloads, a track info dialog, sharing, and setting a track as a system
 * sound after a chain of permission prompts.
 */
package com.mivorio.dev794332.app946720;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three implemented interfaces let the playlist adapter send row taps and long-press menu
 * building back to this activity, and let every control button share one onClick.
 */
public class Audio505706 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned as the activity type and also lowercased with an "_event" suffix by getEventName,
     * which gives "audio_event".
     */
    private static final String EVENT_LABEL = "Audio";

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" feature is on for
     * the current context.
     */
    private final static MivorioActivity.FeatureChecker mivorioHelper = new MivorioActivity.FeatureChecker();

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is offered only when the feature checker reports the
        // "material" key enabled.
        return mivorioHelper.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505706_activity_title);
    }

    /**
     * Key under which the AudioItem still waiting for its info is saved; when onCreate finds it,
     * it treats the info dialog as open and reloads the playlist with a zero max age.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for the showingTrackInfo flag, which marks the finished info dialog as open across
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for lastBadStatsUrl, so a stream whose stats page could not be parsed is not fetched
     * again after rotation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /*
     * -------------------------------------------------------------- Activity
     * initialization and cleanup --------------------------------------------
     * -----
     */

    @Override
    protected String getActivityTypeForAnalytics()  { return EVENT_LABEL; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These six texts fill the sections of the track info dialog. showTrackInfo or the file-info
     * callback writes them, onSaveInstanceState keeps them, and onPrepareDialog reads them back,
     * so a recreated dialog shows the same content without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment "track info" is picked until the fetch finishes, fails or is
     * cancelled; onPrepareDialog for the progress dialog starts the fetch for this item.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared when its result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Written by the fetch callback and read by isNewStatsUrl; volatile makes the latest write
     * visible whichever thread does the writing.
     */
    volatile String lastBadStatsUrl;
    /**
     * True when the track resource arrays need expanding by the playlist manager. Load, expand and
     * save requests in onCreate, onRestart and onStop happen only when it is true, and it is kept
     * in the instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshPlaylistAdapter plays track 0 once and clears
     * the flag; onCreate starts it at false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int displayRotationValue = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    private Playlist playlist;

    private DialogHolder trackInfoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once, and the share actions use it for the
     * fallback "listening to" text naming the app.
     */
    int appLabelRes = -1;
    /**
     * Together with pendingPermissionIndex this carries the sound type (1, 2 or 3) and playlist
     * position across the asynchronous permission and settings prompts; -1 means nothing is
     * pending, and every result or dismissal resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Default until onStart replaces it with the stored preference.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505706_activity_title);

        // Setup music controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only before its first inflate. With NO_ID the inflated root keeps
        // whatever id its own layout gives it instead of taking a new one.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null)
                vs.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because setPlayPauseButtons toggles their visibility
        // again and again; the other buttons only need their click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the items never change its own size, so item updates
        // skip a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, because -1 is the unresolved marker.
        if (appLabelRes == -1) {
            appLabelRes = ResourceUtils.getAppLabelRes(this);
        }

        // Records whether a track info dialog, finished or still loading, was open before
        // recreation; in that case the playlist is reloaded with a zero max age below.
        boolean isShowing = false;

        if (savedInstanceState != null) {
            isShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = isShowing;

            lastBadStatsUrl = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // An item still waiting for info also counts, since its progress dialog will be
            // recreated and will refetch.
            isShowing |= (pendingAudioItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Going through setTrackTitle keeps statusText and the title view in step; both start
            // out null after recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a refresh that was in progress before rotation shows its progress again
            // when the new menu is created.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Index to play once both the playlist and the service are ready; -1 means no
            // auto-play, and whichever of onServiceConnected or refreshPlaylistAdapter uses it
            // first resets it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is already loading or expanding, a second request is not sent; the result
        // arrives later through PlaylistManagerReceiver.
        boolean managingOurPlaylist = Audio505706_PlaylistManager.isLoadingOrExpanding(this);

        if (!managingOurPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio505706_track_types, R.array.Audio505706_track_files);

            if (playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is 0 when an info dialog was open and otherwise 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day; it is passed to the manager as MAX_AGE_MILLISECS.
                long maxAge;
                if (isShowing || showingTrackInfo)
                    maxAge = 0;
                else
                    maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable tracks are built right here from the four resource arrays, using
                // the stored shuffle and repeat modes, with this class's fully qualified name as
                // the initial playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio505706/playlist_946720_794332_505706";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio505706_track_files,
                        R.array.Audio505706_track_titles, R.array.Audio505706_track_descriptions,
                        R.array.Audio505706_track_types);
                trackBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.initialPlaylistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is worked out again; after
            // recreation the bundle values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio505706_track_types, R.array.Audio505706_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress, or records it for the menu, while the manager is expanding.
            if (Audio505706_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Make sure the requested ads are loaded
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is only stored here.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // Color.WHITE is the marker applyThemeColors reads as "derive the colours from the toolbar
        // theme".
        applyThemeColors(Color.WHITE);
    }

    private int toolbarColor;
    /**
     * ARGB value: white at alpha 0xDF, about 87% opaque; used until the theme or the toolbar
     * swatch supplies a colour.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * Copied from toolbarIconColor's starting value; applyThemeColors recomputes it every time it
     * runs.
     */
    private int secondaryIconColor = toolbarIconColor;

    /**
     * A white foreground means the toolbar theme's base colour is used, or the current colour is
     * kept if the attribute does not resolve. The secondary colour is a darker variant for
     * inactive shuffle and repeat indicators, and it equals the primary when there is no toolbar
     * theme.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == Color.WHITE) {
            // Setup default colors based on toolbar theme
            int defaultToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeResource(this, defaultToolbarTheme));
            }
        }
        else {
            toolbarIconColor = foregroundColor;
        }

        // Reset first so the secondary colour never keeps a value left over from an earlier
        // foreground.
        secondaryIconColor = toolbarIconColor;
        int defaultToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (defaultToolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getDarkColor(
                    ThemeUtils.getThemeResource(this, defaultToolbarTheme), toolbarIconColor);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(toolbarIconColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(toolbarIconColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        // Both indicators start in the dim colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to toolbarIconColor when their mode is active.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(toolbarIconColor);
    }

    /**
     * A white background is taken to mean no usable swatch, so the controls bar keeps its previous
     * background while the icons are still re-tinted.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    private static String getEventName() {
        return EVENT_LABEL.toLowerCase() + "_event";
    }

    /**
     * On connect it caches the service and refreshes the controls, then reconciles playlists. If
     * the service has no playlist or an empty one, it gets ours; if it already holds an equivalent
     * one, the activity adopts the service's instance so both share one object and one current
     * index. Last, a pending auto-play index or play-first request is used once.
     */
    private ServiceConnection localConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's serviceReference; every later use of
            // audioService checks for null.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track on this playlist makes the current time blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (progressBlinker != null) {
                if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist asPlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced without starting playback, because
                // play-on-load is turned off.
                if (asPlaylist == null || asPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.isSameAs(asPlaylist)) {
                    // Adopting the service's instance means index changes made by the service show
                    // up directly in the adapter.
                    playlist = asPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(asPlaylist);
                }
                // The auto-play index wins over playFirstOnConnect, and both are cleared so a
                // later reconnect does not replay.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService is kept until onDestroy, so code that
            // checks only for null can still reach it.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls mergeFromFile with the shared cache file name and then switchCache with
     * this activity's own name, in that order, before starting a CacheSyncTask against the
     * switched cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeFromFile("audio_cache.dat");
            audioCacheService.switchCache("Audio505706_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.owner = Audio505706.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheServiceBound going false lets the next onStart bind again.
            cacheServiceBound = false;
            trackInfoTask = null;
        }
    };

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Holds what bindService returned rather than a connection result, so it is true as soon as
     * the bind is accepted.
     */
    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * These flags are fixed at true; they gate the ringtone, notification, alarm and share entries
     * in the menus and the matching handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean progressVisible = false;

    /**
     * Each tick sets the time view's visibility from progressVisible and then flips the flag. The
     * first run hides the text and the next shows it, so repeated ticks alternate INVISIBLE and
     * VISIBLE.
     */
    private BlinkController progressBlinker= new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    @Override
    protected void onStart() {

        super.onStart();

        // Re-read on every start so a preference changed elsewhere takes effect.
        playbackType = PodcastPreferences.getPlaybackType(this);

        // Binding starts only when neither bound nor already binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev794332.app946720.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play intents in this class send.
            intent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
            bindService(intent, localConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The result of bindService is stored, so a refused bind leaves the flag false and the
            // next start tries again.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev794332.app946720.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null and set back to null in onStop, which keeps
        // registration to once per start.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app946720.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // With no service yet this shows the idle "no track" state. With a service kept from an
        // earlier start, the controls reflect it at once, before onServiceConnected runs again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is brought back in line with the manager after a stop: EXPANDED
        // triggers a new expansion, SAVED a reload with a one-day max age, and any other status
        // does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio505706_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, play state and current index to the activity's private
        // preferences whenever the activity leaves the foreground.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Make sure the requested ads are loaded
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so a second save request
        // does not run alongside its work.
        if (this.playlistExpandable) {
            if (!Audio505706_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound, because the task reads
        // audioCacheService from the background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is unbound as well, since bindService was already called for it.
        if (serviceBound || serviceBinding) {
            unbindService(localConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart; receivers that
        // check seekBar for null ignore position updates until then.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {

        // Cancelled so the fetch callback does not come back into a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Saved only when a fetch is outstanding; its presence on restore is what marks the
        // progress dialog as open.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadStatsUrl);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The builder gets no tracks here; the track resource ids and the file name travel in the
     * intent, and the empty playlist goes to the manager through its static setPlaylist.
     * SAVE_AFTER_EXPANDING is set, and the receiver's PLAYLIST_EXPANDED branch picks up the
     * result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505706_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio505706/playlist_946720_794332_505706";
        builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.initialPlaylistId = this.getClass().getName();
        Audio505706_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505706_track_files);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505706_track_titles);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505706_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505706_track_types);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505706_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The list scrolls to
     * the "listIndex" saved by savePlaybackState. A pending auto-play runs only when the service
     * is stopped, or paused on a different playlist, so active playback is never cut off. For
     * example, with the service paused on this same playlist, isPlaying is true and nothing plays,
     * but the index is still cleared.
     */
    private void refreshPlaylistAdapter() {

        // Called from receivers as well; without the list view there is nothing to bind.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio505706));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to 0 on first run, when nothing has been saved yet.
            int firstPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstPosition);
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for "no position", are ignored.
        if (position < 0) return;

        playTrack(position);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * The current index is set even when no service is available, so the list still marks the row.
     * The item is looked up through the adapter, and playback starts only when that lookup and the
     * service both succeed; the service gets our playlist before the PLAY intent carrying the
     * index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi's title condition true, so the
            // new now-playing text replaces the old title.
            trackTitleView = null;
            // If the connection dropped, it binds again with the same play intent;
            // onServiceConnected will then refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, localConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }

    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Keys in getPrefs; the values stored are enum constant names, read back with valueOf.
     */
    private static final String AUDIO_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A fixed named preferences file, separate from the activity-private getPreferences file that
     * holds list position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev794332.app946720.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and then
     * persists it, so getRepeatMode returns it on the next read; commit writes synchronously
     * before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
     * reshuffled only when there is no local playlist or isSameItems reports the two differ, so a
     * playlist already shuffled through the local reference is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) playlist.shuffle();
        }
        Playlist asPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (asPlaylist != null) {
            asPlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
                if (playlist != null ? !asPlaylist.isSameItems(playlist) : true)
                    asPlaylist.shuffle();
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_SHUFFLE_MODE, playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Enum.valueOf never returns null and throws for a name with no matching constant, so the
     * fallback chain below runs only when getPrefs returns null; with nothing stored, the default
     * OFF name is parsed.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(AUDIO_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and as the final
     * fallback.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString(AUDIO_SHUFFLE_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.playbackOrder;
            else if (audioService != null)
                playbackOrder = audioService.getPlaybackOrder();
            else
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0 so the
            // restored scroll position is always valid.
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == -1) firstItemPosition = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    // Play state and current index are written only when a playlist exists; the
                    // list position is written either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * ---------------------------------------------------------- Options menu
     * handling ------------------------------------------
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the item is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and progress requested
        // before the menu existed is replayed now that refreshMenuItem is known.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant with the inflater already used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the playback order radio button
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem checkItem = null;
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                    checkItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    checkItem = submenu.findItem(R.id.shuffle_mode_on);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        // Set the repeat mode radio button
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                // OFF has no case because checkItemId already defaults to the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = submenu.findItem(checkItemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
        // those items after the mode is set.
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Always shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            // Repeat changes from the menu apply only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is replaced, so
                // refreshPlaylistAdapter can restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {

                // The text is built from the service's loaded track first (its now-playing text
                // plus the URL for a remote item), then from the local current item, then from the
                // app label. For example, a loaded remote track titled Song gives the listening_to
                // text for Song, a space, and the item's URL.
                String sharedText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = getListeningToText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds a playlist equivalent to ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on a device that reports telephony.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() != -1) {  // Let default handler deal with item from action bar, options menu, etc.
            switch (item.getGroupId()) {
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; any other row is ignored.
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(item.getItemId())) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(item.getItemId())) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                // The stored cache position for the URL is reset to 0 whether or not the track is
                // playing; seekTo(0) runs only for the current track of the playing playlist, and
                // the list is then redrawn to show the reset.
                case 18: {
                    // Reset position
                    if (audioService != null && this.playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(item.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                String url = playlist.getUrl(item.getItemId());
                                audioCacheService.setCacheValue(url, 0);
                            }
                            needNotify = true;
                        }
                        else if (this.audioCacheService != null) {
                            String url = playlist.getUrl(item.getItemId());
                            audioCacheService.setCacheValue(url, 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Uses the bound cache service when available and otherwise a DELETE intent, so
                // deletion also works before the cache connection completes.
                case 19: {
                    // Delete from cache
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Only cacheable, non-live items are downloaded. A pending PLAY intent carries the
                // track index, playlist id, manager prefix, title and a pending LOAD intent for
                // the playlist file, and the cache service gets it to run after download.
                case 11: {
                    // Download and play
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because intents that differ only in extras would otherwise match and
                            // reuse an existing PendingIntent.
                            int actionRequestId = IdGenerator.next();

                            Playlist p = playlist;
                            String title = audioItem.title;
                            int trackIndex = item.getItemId();

                            Intent playIntent = new Intent("com.mivorio.dev794332.app946720.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
                            if (p != null) playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_ID", p.id);
                            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_MANAGER_PREFIX", Audio505706_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev794332.app946720.extra.TITLE", title);

                            Intent loadIntent = Audio505706_PlaylistManager.createLoadIntent(this, "Audio505706_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingPlayIntent =
                                    PendingIntent.getService(this, actionRequestId,
                                            playIntent, 0);
                            if (pendingPlayIntent != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.url, false, true, pendingPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String activityName = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same rules as download-and-play, but nothing is scheduled afterwards, and
                // AUTOPLAY is false in the fallback intent.
                case 12: {
                    // Download only
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {
                    // Cancel download
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the row.
                case 14: {
                    playTrack(item.getItemId());
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(item.getItemId());
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    break;
                }
                // If system settings can already be written, the storage permission is asked next;
                // otherwise the write-settings screen comes first, and onActivityResult continues
                // the chain.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, item.getItemId());
                        else
                            requestWriteSettingsThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, item.getItemId());
                    }
                    break;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, item.getItemId());
                        else
                            requestWriteSettingsThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, item.getItemId());
                    }
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, item.getItemId());
                        else
                            requestWriteSettingsThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, item.getItemId());
                    }
                    break;
                }
                case 4: {
                    if (shareContextEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String sharedText = getListeningToText(audioItem);
                                if (sharedText.length() == 0)
                                    sharedText = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingAudioItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * These values are the sound-type tags kept in pendingPermissionType and also the request
     * codes for requestPermissions, so onRequestPermissionsResult can switch on the code directly.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Records the request first because the grant may arrive later through a callback. If the
     * permission is already granted, the sound is set now and the pending state cleared. Otherwise
     * it shows a rationale dialog when the platform asks for one, or requests the permission
     * directly.
     */
    private void requestStoragePermissionThenSet(int soundType, int position) {
        int permissionCheck;
        pendingPermissionType = soundType;
        pendingPermissionIndex = position;
        permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (soundType) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionType equals the soundType passed in, so
                                        // the request code matches the constants
                                        // onRequestPermissionsResult handles.
                                        ActivityCompat.requestPermissions(Audio505706.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionRationale(String prompt, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it.
     */
    private final static int REQUEST_WRITE_CONTENT_PERMISSION = 50;

    /**
     * Opens the system screen where the user can allow this package to change settings. The result
     * comes back through onActivityResult, which goes on to the storage permission step only if
     * settings are now writable.
     */
    private void requestWriteSettingsThenSet(int soundType, int position) {

        pendingPermissionType = soundType;
        pendingPermissionIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app946720"));
                                startActivityForResult(intent, REQUEST_WRITE_CONTENT_PERMISSION);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install, and Settings.System.canWrite does not
     * exist there, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * reach the fields and the scroll view.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Clears the fetch state at once, then posts the dialog work through handler so it runs on the
     * looper the handler was created on. Stats that are null, or the same object as
     * ShoutcastStats.empty(), give a title-only dialog. Otherwise the title gets two line breaks
     * and the stream name, and the stats text lists status, listeners, peak, maximum and bitrate
     * on separate lines.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStats stats) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                // empty() is compared by reference, which matches the sentinel passed in from
                // onPrepareDialog for known-bad URLs.
                if (stats == null || stats == ShoutcastStats.empty()) {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String lineBreak = System.getProperty("line.separator");
                    if (stats.getName().length() > 0) {
                        trackInfoTitle = audioItem.title + lineBreak + lineBreak + stats.getName();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = getString(
                            stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                            getString(R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners) + lineBreak +
                            getString(R.string.metadata_peak_listeners,
                                    stats.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners,
                                    stats.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate,
                                    stats.bitrate);
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;

                // A fresh info dialog always starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewStatsUrl(audioItem.url);
            }
        });
    }

    /**
     * False for a null URL and for the URL last recorded as unparseable, so a live item whose
     * stats page failed before is shown without another fetch.
     */
    private boolean isNewStatsUrl(String url) {
        return (url != null && !url.equals(this.lastBadStatsUrl));
    }

    void resetTrackInfo() {
        metadataTask = null;
        pendingAudioItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a fetch is running: it cancels it and removes the
                // dialog, so the next showDialog builds a new one and onPrepareDialog starts a new
                // fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The managed dialog can be reshown after being dismissed; the flag check keeps stale
            // content from being filled in then.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView tv;
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows the "track has no title" string.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    tv.setText(getString(R.string.track_has_no_title));
                }
                else {
                    tv.setText(trackInfoTitle);
                }
            }

            {
                // Each section, with its heading, line and text, is shown only when its text is
                // non-empty and hidden otherwise, so empty metadata leaves no blank headings.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.album_heading);
                View line = trackInfoView.findViewById(R.id.album_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.year_heading);
                View line = trackInfoView.findViewById(R.id.year_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.description_heading);
                View line = trackInfoView.findViewById(R.id.description_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, because the new text has
                        // not been laid out yet and scrollTo would otherwise have no scroll range.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live items fetch stream stats; other items read file metadata from an asset
            // descriptor or from the URL.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewStatsUrl(audioItem.url)) {

                        pendingAudioItem = audioItem;
                        MetadataFetchTask.DownloadCallback fetchCallback = new MetadataFetchTask.DownloadCallback() {
                            public void onStatsDownloaded(ShoutcastStats stats) {
                                showTrackInfo(audioItem, stats);
                            }
                            public void onUnparsedContent(String streamUrl, int failure) {
                                // Only BAD_HTML and NOT_HTML failures mark the URL, so other
                                // failures allow a retry next time.
                                if (failure == MetadataFetchTask.BAD_HTML || failure == MetadataFetchTask.NOT_HTML) lastBadStatsUrl = streamUrl;
                            }
                        };
                        metadataTask = new MetadataFetchTask(fetchCallback);
                        metadataTask.execute(new String[] {audioItem.url});
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastStats.empty());
                    }
                }
                else {
                    pendingAudioItem = audioItem;
                    TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        public void onTrackInfoLoaded(TrackInfo fileInfo) {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            resetTrackInfo();
                            if (fileInfo != null) {
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = fileInfo.artist;
                                trackInfoAlbum = fileInfo.album;
                                trackInfoYear = fileInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                            }
                            else {
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                            }

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // The asset path is the URL with the playlist folder in front when one is set;
                    // for example folder "audio" and URL "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        metadataTask = new AssetInfoTask(infoCallback);
                        try {
                            String filename = audioItem.url;
                            String audioFolder = this.playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder))
                                filename = audioFolder + "/" + filename;
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingAudioItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                public void run() {
                                    infoCallback.onTrackInfoLoaded(null);
                                }
                            });
                        }
                    }
                    else {
                        metadataTask = new FileInfoTask(infoCallback);
                        metadataTask.execute(new String[]{audioItem.url});
                    }
                }
            }
            else {
                // With nothing to fetch, the dialog is removed in a posted runnable, after
                // showDialog has finished showing it.
                if (handler != null) handler.post(new Runnable() {
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /*
     * -------------------------------------------------------------- Input
     * handling --------------------------------------------
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues the write-settings → storage permission → setAsSound chain only if permission
        // was actually given and a request is still pending; otherwise it clears the pending
        // state.
        if (requestCode == REQUEST_WRITE_CONTENT_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionIndex);
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play gives the service our playlist and starts the current index, or 0 without a
        // playlist, so the play button always targets this activity's list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // The service handles previous and next only while it holds our playlist; otherwise
            // just the local selection moves and the list redraws.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
            // state.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Requires mounted external storage. It refuses live streams, and refuses ringtones on devices
     * without telephony. For anything else it passes the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService, whose outcome arrives as a local broadcast.
     */
    private void setAsSound(int position, int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; every caller in this
     * class passes one of those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app946720.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // The selection step below is skipped when the service's playlist matches the activity's
        // playlist field. Callers assign that field to targetPlaylist first, so in their use this
        // asks whether the service already holds the new playlist.
        if (audioService != null && targetPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    // A service playlist that is not equivalent to the target is left with the
                    // service; the target is not handed over.
                    if (!currentPlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    int selIndex = currentPlaylist.getCurrentIndex();
                    // If the service's own current index does not point at the item it is actually
                    // playing, the position is found in the target. It tries the item itself
                    // first, then its URL; for example, if indexOf returns 5, the target's current
                    // index becomes 5.
                    if (selIndex == -1
                            || !AudioItem.isSameTrack(
                                    currentPlaylist.getItem(selIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current track in targetPlaylist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selIndex = targetPlaylist
                                    .indexOf(currentItem);
                            if (selIndex == -1) {
                                selIndex = targetPlaylist
                                        .indexOfUrl(currentItem.url);
                            }
                        } else {
                            selIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(selIndex)) {
                        targetPlaylist.setCurrentIndex(selIndex);
                    }
                }
                // The target takes the service's playback state, so list rows show the right play,
                // pause or stop state after the switch.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Installs the playlists the manager produces and reacts to its errors. isPlaying is computed
     * before the local playlist is replaced: it is false without a service, true when the service
     * has no playlist, and otherwise whether the service's playlist matches the old local one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = (audioService == null) ?
                                        false : ((audioService.getPlaylist() == null) ?
                                            true : audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist thisPlaylist = Audio505706_PlaylistManager.getPlaylist();
                if (thisPlaylist != null) {
                    // The manager's playlist takes the stored repeat and shuffle modes, so a
                    // reload never brings back stale modes from the saved file.
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();

                    // If the service was on the previous version of this playlist, it gets the new
                    // instance so its index and this list's stay in step.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without saving here; the expand request
                // already asked for a save.
                boolean isPlaying = (audioService == null) ?
                        false : ((audioService.getPlaylist() == null) ?
                        true : audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist thisPlaylist = Audio505706_PlaylistManager.getPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra holds an enum name, parsed with valueOf, which throws for a
                    // name with no matching constant; only ERROR_EXPANDING changes the UI, by
                    // hiding refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, and adds the URL for remote
     * items; an item with no title uses its URL. For example, title Song with only album Live
     * gives "Song (Live)". The result is wrapped in listening_to, or is empty when nothing is
     * known, and callers then fall back to the app label.
     */
    private String getListeningToText(final AudioItem audioItem) {
        String sharedText = "";

        String trackName = "";
        if (audioItem != null) {
            trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum)
                            trackName += ", " + album;
                        if (hasYear)
                            trackName += ", " + year;
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear)
                            trackName += ", " + year;
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += audioItem.url;
                }
            } else {
                trackName = audioItem.url;
                if (trackName == null || trackName.length() == 0)
                    trackName = "";
            }
        }
        if (trackName.length() > 0) {
            sharedText = getString(R.string.listening_to, trackName);
        }

        return sharedText;
    }

    /**
     * Ignores every broadcast unless the service holds our playlist, so playback of another
     * activity's playlist never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean playingThisPlaylist = isPlaylistPlaying();

            if (!playingThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name; valueOf throws for a null or unknown
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState) {
                    // Preparing resets position and time, shows the pause button and stops any
                    // blink before the track starts.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }

                    case Paused: {
                        setPlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }

                    // Stopped finds the seek bar again if onStop dropped it, resets the controls,
                    // and clears the title unless it already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so each row's state indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, between onStop and the next
                // updatePlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app946720.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; non-empty text is blanked when the service is
                // stopped and the title shows something other than "no track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService !=  null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // If the service is stopped and the status text is not the
                    // no-track text, clear it
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app946720.broadcast.ERROR".equals(action)) {
                // Errors from the service are shown in the title line.
                String message = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Mirrors the last text passed to setTrackTitle. It is compared with the "no track" string to
     * decide when the title may be replaced, and saved across recreation.
     */
    String statusText;
    int autoPlayTrackIndex = -1;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time because onStop clears it. With no service, or a
     * service on another playlist, every control goes to idle and the list redraws. Otherwise the
     * maximum and position come from the service, the title changes only when unset or still "no
     * track", and the 1 s progress loop is scheduled only while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from getPosition or getDuration is treated as unknown and shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. User drags seek the service only
            // while it holds our playlist, but the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            setPlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
     * -------------------------------------------------------------- Helpers
     * --------------------------------------------------------------------
     */

    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.action.LOAD", null,
                this, Audio505706_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505706_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setPlaylist rather than in the intent,
     * so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505706.PlaylistManager.action.SAVE", null,
                this, Audio505706_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505706_playlist.json");

        Audio505706_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when the caller reports playing and the service holds our playlist;
     * otherwise play shows, so exactly one of the two is visible.
     */
    private void setPlayPauseButtons(boolean isPlaying) {
        boolean isPlaylistPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the full toolbar colour; SEQUENTIAL and
     * any other value reload the shuffle icon in the dim secondary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playbackOrder) {
                case SEQUENTIAL:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the dim colour, ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the full toolbar colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable off = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(off);
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable last = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(last);
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable on = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(on);
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultOffIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(defaultOffIcon);
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Created at construction, so it posts to the looper of the thread that built the activity;
     * showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time text, then schedules itself 1000 ms later for as long as the
     * service reports playing. The loop ends once playback pauses or stops, or when seekBar or the
     * service becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused so rapid mode toggles replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast feedbackToast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (feedbackToast == null)
                feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (feedbackToast != null) {
                feedbackToast.setText(message);
                feedbackToast.show();
            }
        }
    }

    /**
     * Time and title views are looked up lazily and cached; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the title view cannot be found, so later comparisons
        // still see the intended text.
        statusText = s;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(s);
    }

    /**
     * Stopping the blink also forces the time text visible, since the blinker may have left it
     * hidden mid-cycle.
     */
    void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks every playlist item in the background and brings the cache service's records in line
     * with the files on disk and with playback. Cached entries whose file is missing lose the
     * cached flag, and DOWNLOADED entries become cached or go back to NONE. With a playback
     * service, QUEUED items may auto-download and play states are corrected. It returns whether
     * anything changed so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; every field read goes through this reference.
         */
        Audio505706 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean everythingChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                CacheItem cacheItem;
                String filename;
                CacheItem.CacheState audioState;

                boolean doCaching = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioCacheService cacheService = owner.audioCacheService;
                    // AudioItem.empty() stands in when the service plays another playlist, so
                    // isSameAs matches no row.
                    AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int number = 0; number < count && !isCancelled(); number++) {
                        AudioItem audioItem = owner.playlist.getItem(number);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.url;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (owner.audioCacheService.isTracked(url)) {
                            cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean fileFound = false;
                                // With caching disabled, fileFound stays false, so any cached
                                // entry loses its flag; for example a tracked cached item with
                                // caching off is uncached here.
                                if (doCaching && owner.audioCacheService != null) {
                                    filename = cacheItem.path;
                                    if (filename != null && filename.length() > 0) {
                                        filename = owner.audioCacheService.getCachePath(filename);
                                        File file = new File(filename);
                                        if (file.exists())
                                            fileFound = true;
                                    }
                                }
                                if (!fileFound) {
                                    owner.audioCacheService.setCacheFlag(url, false);
                                    everythingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;
                                if (doCaching && owner.audioCacheService != null) {
                                    filename = cacheItem.path;
                                    if (filename != null && filename.length() > 0) {
                                        filename = owner.audioCacheService.getCachePath(filename);
                                        File file = new File(filename);
                                        if (file.exists())
                                            fileFound = true;
                                    }
                                }
                                if (fileFound)
                                    owner.audioCacheService.setCacheFlag(url, true);
                                else
                                    owner.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                everythingChanged = true;
                            }
                            audioState = cacheItem.state;
                            // Queued items are downloaded only when auto-download is on and the
                            // item is cacheable and not live.
                            if (autoCache && audioState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    owner.audioCacheService.download(audioItem.url);
                            }
                            else if (audioState == CacheItem.CacheState.PLAYING ||
                                    audioState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record for any item that is not the one
                                // the service is on is reset to STOPPED.
                                if (!isPlaying || !isCurrent) {
                                    owner.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    everythingChanged = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (isPlaying && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
                                everythingChanged = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
                                everythingChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; play states are left
                    // untouched.
                    int count = owner.playlist.size();
                    for (int number = 0; number < count && !isCancelled(); number++) {
                        AudioItem audioItem = owner.playlist.getItem(number);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.url;
                        if (owner.audioCacheService.isTracked(url)) {
                            cacheItem = owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean fileFound = false;
                                if (doCaching && owner.audioCacheService != null) {
                                    filename = cacheItem.path;
                                    if (filename != null && filename.length() > 0) {
                                        filename = owner.audioCacheService.getCachePath(filename);
                                        File file = new File(filename);
                                        if (file.exists())
                                            fileFound = true;
                                    }
                                }
                                if (fileFound) {
                                    continue;
                                }
                                owner.audioCacheService.setCacheFlag(url, false);
                                everythingChanged = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;
                                if (doCaching && owner.audioCacheService != null) {
                                    filename = cacheItem.path;
                                    if (filename != null && filename.length() > 0) {
                                        filename = owner.audioCacheService.getCachePath(filename);
                                        File file = new File(filename);
                                        if (file.exists())
                                            fileFound = true;
                                    }
                                }
                                if (fileFound)
                                    owner.audioCacheService.setCacheFlag(url, true);
                                else
                                    owner.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                everythingChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return Boolean.valueOf(everythingChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
