/*
 * Runs an audio player screen that lists a playlist's tracks, binds to an audio service to play
 * them and to a cache service that tracks downloaded copies, and keeps its controls in step with
 * playback. onStart binds both services and registers local broadcast receivers; onStop requests a
 * playlist save if needed, cancels the cache scan, unbinds and unregisters, so each visible period
 * starts fresh. The playlist is either built from resource arrays or loaded and expanded by a
 * separate playlist manager service. That service's broadcasts replace the activity's playlist and
 * hand it on to the audio service. Context menu actions set tracks as ringtone, notification or
 * alarm sounds after a permission round trip, share them, drive caching, or fetch track info in
 * background tasks shown in managed dialogs. Repeat and shuffle modes persist in a named
 * preferences file, while the list scroll position lives in the activity's own preferences.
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
 * Audio player activity.
 */
public class Audio505716 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 until onCreate looks up the label resource through ResourceUtils; both share actions read
	 * it to build fallback text that names the app.
	 */
	int appLabelRes = -1;

	/**
	 * Asks the shared static FeatureChecker whether the "material" feature is enabled for this
	 * activity, which decides if the parent is reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isEnabled(this, "material");
	}

	/**
	 * Candidate parent class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/** The activity title to be used for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio505716_activity_title); }

	/**
	 * Inflates audio_main, which has to provide the recycler, the music_controls stub and the
	 * other views that onCreate and applyThemeColors look up by id.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /** Check parent activity that matches this req and theme. */
    private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();
    private static boolean defaultRetain = true;
    /** The local broadcast manager instance. */
    private LocalBroadcastManager localBroadcastManager;

    /** Pending request type, valid while waiting for a permissions result. */
    private int pendingRequestType = -1;
    /** Pending track index, valid while waiting for a permissions result. */
    private int pendingTrackIndex = -1;

	/**
	 * Created in onCreate; savePlaylistState reads the first fully visible row from it, and
	 * refreshPlaylist scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	/** Broadcast receiver for audio service intents. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Broadcast receiver for SetRingtoneService intents. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Broadcast receiver for PlaylistManager intents. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Background task that refreshes the cache states of the tracks. */
    private CacheStateTask cacheStateTask;

	/** view with track info in a dialog */
	private View trackInfoView;
	/** forces the track info dialog to open to a particular scroll position once prepared for display */
	int trackInfoScrollY;

	/** instance state for track info dialog */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/** set when waiting for ID3 or Shoutcast metadata to fetch */
	AudioItem pendingAudioItem;
	/** background task that fetches track metadata */
    TrackInfoTask metadataTask;

	/** the stream whose last Shoutcast 7 response was no usable HTML */
	volatile String lastBadStatsUrl;

	/** the refresh indicator item in the options menu */
    private MenuItem refreshMenuItem;

	/**
	 * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it;
	 * saved across re-creation, and while true onCreate requests the playlist load with a zero
	 * maximum age.
	 */
	boolean showingTrackInfo;

	/** the current playlist */
    private Playlist playlist;
	/** true when the playlist contents need to be fetched by the playlist manager */
    private boolean playlistExpandable;

	/** set while the activity is being retained for a configuration change */
	private boolean retainingInstance;
	/** the playlist will begin playing immediately once it has loaded fully */
	private boolean startFromFirst;

	/** the list of tracks */
	protected RecyclerView recyclerView;

	/** start the refresh menu item progress indicator when the menu is created */
    private boolean progressWhenReady;
    /** refresh menu item should be added to the menu */
    private boolean refreshNeeded;

    /**
     * Last text written by setTitleText, kept even when the title view is gone, saved in instance
     * state, and compared against the no_track string to decide whether the title may be replaced
     * or cleared.
     */
    private String statusText;

	/** audio package service intents default package name. */
	private static final String AUDIO_ACTION_PACKAGE = "com.mivorio.dev794332.app946720.audio.action";
	/** play intent. */
	private static final String AUDIO_ACTION_PLAY = AUDIO_ACTION_PACKAGE + ".PLAY";
	/** start audio service intent. */
	private static final String AUDIO_ACTION_START = AUDIO_ACTION_PACKAGE + ".START";
	/** track index add-on. */
    private static final String AUDIO_TRACK = "com.mivorio.dev794332.app946720.extra.TRACK_INDEX";
    /** player type add-on. */
	private static final String AUDIO_PLAYER_TYPE = "com.mivorio.dev794332.app946720.extra.PLAYER_TYPE";

	/** The cache service package name. */
	private static final String CACHE_ACTION_PACKAGE = "com.mivorio.dev794332.app946720.AudioCache.action";
	/** The manual cache request download action. */
	private static final String CACHE_ACTION_DOWNLOAD = CACHE_ACTION_PACKAGE + ".DOWNLOAD";
	/** The manual cache request delete action. */
	private static final String CACHE_ACTION_DELETE = CACHE_ACTION_PACKAGE + ".DELETE";

	/** PlaylistManager action package name. */
    private static final String PLAYLIST_MANAGER_ACTION_PACKAGE = "com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.action";
    /** playlist manager action to expand a playlist. */
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PACKAGE + ".EXPAND";
    /** playlist manager action to save a playlist. */
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PACKAGE + ".SAVE";
    /** playlist manager action to load a playlist. */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PACKAGE + ".LOAD";
    /** the accent color setting. */
	private int accentColor = 0xdfffffff;
    /** the dim version of the accent color. */
    private int dimColor = 0xdfffffff;
    /** the toolbar background color. */
    private int toolbarColor;

	/** true when the audio service is bound. */
	private boolean serviceBound = false;

	/** required to track when activity starts service, onStart is called prior to service connection */
	private boolean bindRequested = false;

	/** enable ringtone menu option. */
    private boolean ringtoneEnabled = true;
    /** enable notification-sound menu option. */
	private boolean notificationEnabled = true;
    /** enable alarm-sound menu option. */
	private boolean alarmEnabled = true;
	/** enable audio track share intent. */
    private boolean shareContextEnabled = true;
    /** enable share button on menu. */
	private boolean shareMenuEnabled = true;

	/** real-time blink status. */
	private boolean blinkVisible = false;

	/** handler used for posting to the UI thread. */
    private final Handler handler = new Handler();
    /** the current display rotation. */
    private int displayRotation = -1;

	/** index in the playlist to start playing when service is bound. */
	private int autoPlayIndex = -1;

    /** the track title label. */
    private TextView titleView;

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons; once updatePlayPauseButtons has
     * run, exactly one of the play and pause buttons is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Reads the REPEAT_MODE preference, which defaults to OFF when the key is absent;
	 * RepeatMode.valueOf throws IllegalArgumentException for a stored name that is not a constant.
	 * The later fallbacks to the playlist, then the service, then OFF apply only when no
	 * preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sp = this.getPrefs();
		if (sp != null) {
			mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL, with the
     * playlist, then the service, then SEQUENTIAL as fallbacks when no preferences object comes
     * back.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            order = Playlist.PlaybackOrder.valueOf(sp.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
        	if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else {
        		if (this.audioService != null) {
        			order = this.audioService.getPlaybackOrder();
				} else {
					order = Playlist.PlaybackOrder.SEQUENTIAL;
				}
			}
        }
        return order;
    }

    /** used to track cache service binding state. */
    private boolean cacheServiceBound;
    /** the audio service instance. */
    private AudioService audioService;
    /** the audio cache service instance. */
    private AudioCacheService audioCacheService;
    /** the playback type. */
    private PlaybackType playbackType = PlaybackType.STREAM;
    private DialogHolder pendingDialog;

	/**
	 * On connect it takes the service from the binder, refreshes the controls, and resumes the
	 * blink if the service is paused on this list. It then reconciles playlists: an empty service
	 * receives this list, and a service already holding the same playlist hands its instance to
	 * the activity. Finally it starts any pending auto-play, preferring autoPlayIndex over
	 * startFromFirst.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            // The binder exposes the service through serviceReference; every later use of
            // audioService still checks for null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
			updateControls();
			isSeekBarTraceEnabled();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist sp = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced with this one, with
                    // play-on-load off, so nothing starts playing yet.
                    if ((sp == null) || (sp.size() == 0)) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
					} else {
                        // When both sides represent the same playlist, the activity adopts the
                        // service's instance, so the adapter shows the service's own current index
                        // and playback state.
                        if (playlist.isSameAs(sp)) {
                            playlist = sp;
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							isCacheRefreshEnabled();

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(sp);
							}
						}
					}
					isCacheRefreshEnabled();
                    // autoPlayIndex comes from the launching intent's AutoPlayTrack extra; it is
                    // reset to -1 once used, so a later reconnect does not replay it.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
						startFromFirst = false;
                    } else if (startFromFirst) {
                        playTrack(0);
                        startFromFirst = false;
                    }
                }
			}
			// The icons are repainted last from the persisted modes, after the playlist may have
			// been swapped.
			updateModeIcons();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect it merges entries from audio_cache.dat, then switches to this screen's own cache
     * file, and only after that starts a CacheStateTask, so the scan runs on the merged, switched
     * data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            AudioBinder inst = (AudioBinder) binder;
            audioCacheService = (AudioCacheService) inst.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeFromFile("audio_cache.dat");
            audioCacheService.switchCache("Audio505716_cache.dat");
            isCacheRefreshEnabled();
            cacheStateTask = new CacheStateTask();
            // The task reads the activity through this field inside doInBackground, so the field
            // must be set before execute().
            cacheStateTask.activity = Audio505716.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A disconnect also drops any dialog that was held for the cache service.
            pendingDialog = null;
            isCacheRefreshEnabled();
        }
    };

    /** timer used for blinking the current playback time while paused. */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible, which makes the paused
        // time blink; blinkVisible holds the state the next tick applies, and stopBlink forces the
        // label visible again.
        @Override
        public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
    });

    /** Runnable used to update the Seek Bar. */
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and the time label, then posts itself
        // again one second later for as long as the service reports playing, so the loop stops by
        // itself after a pause or stop. A position of -1 means none is known and is shown as 0:00.
        @Override
        public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isSeekBarTraceEnabled();
			}
		}
    };

    /** Drops the pending track info task and item. */
    void resetTrackInfo() {
        // Only drops the references; a running task is not cancelled here, unlike in onDestroy and
        // the progress dialog's cancel listener.
        this.metadataTask = null;
        this.pendingAudioItem = null;
    }

    /** Opens the track info dialog at its top. */
    void updateTrackInfoViews() {
        // onPrepareDialog scrolls the description to trackInfoScrollY, so zero here makes the next
        // preparation start at the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * lightVibrantColor of -1 means no palette colour, which leaves the control strip background
     * as it is; accentColor goes straight to applyThemeColors, where -1 means deriving it from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int accentColor) {
        if (lightVibrantColor != -1) {
            this.toolbarColor = lightVibrantColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    /**
     * Play, pause, prev, next, the title and both time labels get the accent colour, while the
     * shuffle and repeat indicators get the dimmed colour. updateShuffleIcon and updateRepeatIcon
     * later switch an indicator to the accent when its mode is on. With -1 and no toolbar_theme
     * attribute, the previous accent is kept.
     */
    private void applyThemeColors(int accentColor) {
		// -1 means: derive the accent color from the toolbar theme
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeResource(this, toolbarTheme));
			}
		} else {
            this.accentColor = accentColor;
        }

        // set the dim version of the accent color
        this.dimColor = this.accentColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
            this.dimColor = ThemeUtils.getDarkColor(ThemeUtils.getThemeResource(this, toolbarTheme), this.accentColor);
		}

		// set the accent color on the play/pause icons
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// set the accent color on the track title text
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.accentColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.accentColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
			timeTotalView.setTextColor(this.accentColor);
		}
    }

    /**
     * Builds the screen in a fixed order: controls and listeners, then the list, then the restored
     * instance state, then the launch extras, and only then the playlist, because the playlist
     * branch reads the restored flags. Either a saved playlist is requested from the playlist
     * manager, or one is built straight from resource arrays. If the manager is already busy, the
     * activity only restores its refresh flags and indicator and waits for the manager's
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505716_activity_title);

		{
            // initialize the music controls from their ViewStub
			ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.music_controls);
                // NO_ID leaves the inflated root with the id declared in its own layout instead of
                // the stub's id.
                musicControls.setInflatedId(View.NO_ID);
                View myView = musicControls.inflate();
                if (myView == null) {
                    musicControls.setVisibility(View.GONE);
                }
            }
        }

        // add play button listener
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        // add pause button listener
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        // add skip-back listener
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        // add skip-forward listener
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        // add shuffle indicator button listener
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) { indicatorShuffle.setOnClickListener(this); }

        // add repeat indicator button listener
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) { indicatorRepeat.setOnClickListener(this); }

		// set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so it can skip relayout of the container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (this.appLabelRes == -1) { this.appLabelRes = ResourceUtils.getAppLabelRes(this); }

		// true when the track info dialog was showing or being prepared
		boolean trackInfoPending;
        // Reads back what onSaveInstanceState wrote; a restored pending AudioItem counts as
        // pending track info even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
			this.lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
				trackInfoPending = true;
			}

			// instance state for track info dialog
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

			this.statusText = savedInstanceState.getString("StatusText");
			// A restored title is written to the title view at once, and statusText keeps it for
			// later comparisons.
			if (statusText != null) {
				this.setTitleText(statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

		Intent i = getIntent();
		if (i != null) {
            // -1 when the extra is absent, meaning no auto-play; refreshPlaylist or the service
            // connection uses a non-negative index once.
            this.autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
		}

        this.startFromFirst = false;

        // The manager's state is checked first, so a re-created activity does not queue a second
        // load while the manager is still loading or expanding.
        if (!Audio505716_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio505716_track_types, R.array.Audio505716_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is MILLIS_PER_DAY normally, and 0 while track info was showing
                // or pending, under the load rule given in requestPlaylistLoad.
                this.requestPlaylistLoad((!this.showingTrackInfo && !trackInfoPending)
                        ? Audio505716_PlaylistManager.MILLIS_PER_DAY : 0L);
            } else {
                // A non-expandable playlist is built directly from four parallel resource arrays
                // with the persisted shuffle and repeat modes, and is shown at once without going
                // through the manager.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Audio505716/playlist_946720_794332_505716";
                pb = pb.withTracks(this, R.array.Audio505716_track_files, R.array.Audio505716_track_titles, R.array.Audio505716_track_descriptions, R.array.Audio505716_track_types);
                pb.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                pb.playbackOrder = this.getShuffleMode();
                pb.repeatMode = this.getRepeatMode();
                pb.initialPlaylistId = getClass().getName();
				this.playlist = pb.build();
				this.refreshPlaylist();
            }
		} else {
			// Only a fresh start works out the flags again; after re-creation they were already
			// restored from the bundle above.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio505716_track_types, R.array.Audio505716_track_files);
			}
			// show the refresh indicator while the playlist manager is busy
			if (Audio505716_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

        // The first colours come from the theme; onToolbarSwatchReady may later repaint the
        // controls with palette colours.
        applyThemeColors(-1);
	}

    /**
     * Builds the lowercase event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless it is already bound or a bind is pending, binds the cache
     * service, and registers three local receivers. A null check guards each receiver so none is
     * registered twice. The cache bind's return value becomes cacheServiceBound, so a failed bind
     * is tried again on the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the current playback type
        this.playbackType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !bindRequested) {
            // bindRequested is set before the asynchronous bind, so onStop still unbinds if
            // onServiceConnected has not arrived yet.
            bindRequested = true;
			Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
			// Player type 0 is the same value that the play button and the download-then-play
			// action send.
			intent.putExtra(AUDIO_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(CACHE_ACTION_PACKAGE + ".START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// The receivers go through LocalBroadcastManager, so only broadcasts sent within this
			// app's process reach them.
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app946720.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev794332.app946720.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Refreshes the controls at once; with no service yet they show the idle state, and
        // onServiceConnected refreshes them again.
        this.updateControls();
    }

    /**
     * On returning from the stopped state, an expandable playlist is brought back in step with the
     * manager: an EXPANDED status starts a new expansion, and a SAVED status reloads the saved
     * file with MILLIS_PER_DAY as the maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus s = Audio505716_PlaylistManager.getStatus(this);
			if (s == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (s == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(Audio505716_PlaylistManager.MILLIS_PER_DAY);
			}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Saves the scroll row, playback state and current index each time the screen leaves the
     * foreground, which is what refreshPlaylist restores later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaylistState();

		this.retainingInstance = false;
	}

	/**
	 * Loads the ad into contentAdLayout again after the base class's delayed-load callback.
	 */
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Requests a save of an expandable playlist unless the manager is already saving or expanding.
     * Then it cancels the cache scan, unbinds both services, unregisters all three receivers,
     * drops cached views and hides the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

		if (this.playlistExpandable
				&& !Audio505716_PlaylistManager.isSavingOrExpanding(this)) {
			this.requestPlaylistSave();
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinds whenever a bind was started, even before the connection callback arrived,
		// because the connection is registered from the bindService call on.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
            bindRequested = false;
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

		// With titleView null, updateControls treats the title as stale and writes it again; the
		// seek bar is also looked up again there.
		titleView = null;
		seekBar = null;

        this.hideRefreshItem();
	}

    /**
     * Cancels an in-flight metadata fetch, then drops the pending item and the service reference
     * that onServiceConnected set.
     */
    @Override
    protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingAudioItem = null;
		this.audioService = null;
       	super.onDestroy();
    }

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is captured and written
	 * only while dialog 2 is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingAudioItem != null) {
			// save the pending item to restart it after re-creation
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadStatsUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					this.trackInfoScrollY = v.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		// save the metadata fields
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the track list. A playlist built with path, save mode,
	 * modes and id goes into the manager's static slot via setLastPlaylist, while the intent
	 * carries the resource array ids, the JSON file name and a save-after-expanding flag. The
	 * refresh indicator shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Audio505716_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Audio505716/playlist_946720_794332_505716";
        pb.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        pb.playbackOrder = this.getShuffleMode();
        pb.repeatMode = this.getRepeatMode();
        pb.initialPlaylistId = getClass().getName();
        Audio505716_PlaylistManager.setLastPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505716_track_files);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505716_track_titles);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505716_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505716_track_types);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505716_playlist.json");
        // save the playlist once it has been expanded
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshItem();
    }

    /**
     * Attaches or updates the list adapter with the current playlist and restores the saved scroll
     * row. Then, when both a playlist and a service exist, it starts a pending auto-play.
     * Auto-play runs only when the service is stopped, or paused on a different playlist, so a
     * track already playing or paused on this list is not restarted.
     */
    private void refreshPlaylist() {
		if (this.recyclerView == null) { return; }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio505716));
		} else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// listIndex is written by savePlaylistState, and is 0 when nothing was saved yet.
			int listIndex = settings.getInt("listIndex",0);
			// restore the saved scroll position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean currentPlaylistPlaying = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrack(autoPlayIndex);
                }
                // autoPlayIndex is cleared even when playback was skipped, so it takes effect at
                // most once.
                autoPlayIndex = -1;
            } else if (startFromFirst) {
                boolean currentPlaylistPlaying = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here and skips the startFromFirst reset
                // below, since that flag is already false.
                return;
            }
            startFromFirst = false;
        }
    }

    /**
     * Negative positions are ignored; any other tap goes straight to playTrack.
     */
    @Override
	public final void onPlaylistItemClick(int position) {
    	if (position < 0) { return; }
		playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Play the specified index of the playlist.
	 *
	 * @param position
	 */
    private void playTrack(int position) {
		// Selects the row in the playlist, then asks the service to play it through a PLAY intent
		// carrying the index in AUDIO_TRACK. Nothing is sent without an adapter item at that
		// position or without a service instance. If the connection flag is down, the same intent
		// is used to bind again.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        item = (adapter != null) ? adapter.getItem(position) : null;
		if (item == null) { return; }

		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AUDIO_TRACK, position);
			startService(intent);

			// With titleView null, the next updateControls replaces the title with the new track's
			// text.
			titleView = null;

			if (!serviceBound) {
				this.bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Get the Shared Preferences file.
	 *
	 * @return The file containing shared preferences for this class instance.
	 */
	private SharedPreferences getPrefs() {
		// A named file that holds REPEAT_MODE and PLAYLIST_MODE; the list row, player state and
		// current track go instead to the activity's own getPreferences file.
		return this.getSharedPreferences("com.mivorio.dev794332.app946720.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Set the repeat mode for audio playback.
	 *
	 * @param mode The repeat mode to set.
	 * @param message Toast text. If null or empty, no message is displayed.
	 */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service and the playlist, repaints the icon, stores the name
		// with commit(), which writes synchronously, and shows a toast only for a non-empty
		// message. Example: cycling from OFF stores "ONE_TRACK" as REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
      	}
		if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
		updateRepeatIcon(mode);
		SharedPreferences settings = this.getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
    }

	/**
	 * Switching to SHUFFLE shuffles the activity's playlist, and also the service's list unless
	 * isSameItems says that list holds the same items as the activity's. The order's name is
	 * stored as PLAYLIST_MODE, the shuffle icon is repainted, and a toast appears for a non-empty
	 * message.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist sp = null;
        // apply the mode to the service's playlist as well
        if (this.audioService != null) {
            sp = this.audioService.getPlaylist();
        }
        if (sp != null) {
            sp.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && ((this.playlist == null) || !sp.isSameItems(this.playlist))) {
                sp.shuffle();
            }
        }
        updateShuffleIcon(order);
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
			}
		}
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
		}
    }

	/**
	 * Writes to the activity's own preferences the first fully visible row, or 0 when none is
	 * fully visible (NO_POSITION). When a playlist exists it also writes the playback state name
	 * and the current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }
			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						int trackIndex = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Keeps or removes the share item by shareMenuEnabled, and keeps the refresh item only when
     * refreshNeeded. Capturing refreshMenuItem here lets an earlier showRefreshItem call, recorded
     * in progressWhenReady, take effect now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // remove the share item unless it is enabled
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // the refresh item is in the menu, so capture it here
     	if (refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshItem();
			}
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the persisted modes. Any
	 * order other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.PlaybackOrder shuffle = this.getShuffleMode();
				int modeId = (shuffle == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
        	}
        }
        item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeat = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
				item = submenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
        	}
        }
		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Repeat entries apply only while a playlist exists. Shuffle entries apply without that
	 * condition but leave handled false, so the item then also goes to super. Unhandled ids return
	 * super's result, and handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        AudioItem ai;

		switch (item.getItemId()) {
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
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
            // With a track loaded, the share text is the service's now-playing text, followed by
            // the URL when the current item is remote. Otherwise the text comes from the
            // playlist's current item, and with neither it names the app. Example: loaded title
            // "Song" on remote URL u gives the listening_to text for "Song", then a space and u.
            case R.id.share: {
                String subject = "";
                if ((this.audioService != null) && this.audioService.isTrackLoaded()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, trackTitle);
					}
					ai = this.audioService.getCurrentItem();
					if ((ai != null) && ai.isRemote()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += ai.url;
					}
                } else {
                    if (this.playlist != null) {
						int trackIndex = this.playlist.getCurrentIndex();
						if (trackIndex != -1) {
							subject = this.getNowPlayingText(this.playlist.getCurrentItem());
						}
					}
                }
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, this.appLabelRes));
				}
				// Launch the Share intent
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
                handled = true;
                break;
            }
            // Saves the scroll state first, then starts a new expansion whatever status the
            // manager holds.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
				getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
				handled = false;
        }
		if (!handled) {
			return super.onOptionsItemSelected(item);
        }
        return true;
	}

	/** Returns true only if the currently active list is equal to the current player's playlist.
	 *
	 * @return True if the current service's playlist is equal to the playlist represented by the actively visible list. */
    private boolean isPlayingCurrentPlaylist() {
		// Controls, receivers and prev/next act on the service only when this returns true.
		if (audioService == null) { return false; }
        if (this.playlist == null) { return false; }
        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
        	return true;
        }
		return false;
	}

	/**
	 * Each entry uses its action as the group id and the track position as the item id, which is
	 * how onContextItemSelected gets both back. Group 6 is track info, 1 ringtone (only on devices
	 * with telephony), 2 notification sound, 3 alarm sound, and 4 share. An invalid position or a
	 * missing playlist adds nothing.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // never show the Ringtone menu option on devices without telephony
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

				if (shareContextEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id and uses the item id as the track position, as
	 * populateContextMenu set it. Matched groups return true, while unknown groups and an item id
	 * of -1 go to super.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case 6: {
					// track info
					if (this.playlist != null) {
						item = this.playlist.getItem(position);
						if (item != null) {
							item.source.isLive();
                            // The item is kept for onPrepareDialog, which starts the right
                            // metadata task when progress dialog 3 is prepared.
                            this.pendingAudioItem = item;
                            showDialog(3);
						}
					}
					break;
				}
				// The write-settings permission is checked first: with it, the storage permission
				// step follows; without it, the user is sent to the system settings screen, and
				// the result returns through onActivityResult as code 50.
				case 1: {
                    if (ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWritePermission(1, position);
                        } else {
                            this.requestSettingsPermission(1, position);
                        }
                    }
                    break;
                }
				case 2: {
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWritePermission(2, position);
                        } else {
                            this.requestSettingsPermission(2, position);
                        }
                    }
                    break;
                }
				case 3: {
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWritePermission(3, position);
                        } else {
                            this.requestSettingsPermission(3, position);
                        }
                    }
                    break;
                }
				case 4: {
					if (shareContextEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
	                    	item = this.playlist.getItem(position);
	                    	if (item != null) {
	                    		// Share text comes from getNowPlayingText; an item with neither
	                    		// title nor URL yields empty text, which falls back to the app
	                    		// label.
	                    		String subject = this.getNowPlayingText(item);
	                    		if (subject.length() == 0) {
	                    			subject = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, this.appLabelRes));
	                    		}
								// Launch the Share intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
						} else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Download, then play: a PLAY intent for the audio service is wrapped in a
				// PendingIntent and handed to the cache service as the autoplay request. The
				// intent also carries the playlist id, the manager's action prefix, the title and
				// a PendingIntent that loads the saved playlist file. Live or non-cacheable items
				// are skipped.
				case 11: {
					// download the track, then play it
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
							// A fresh request code for each PendingIntent matters because the
							// system matches PendingIntents by request code and intent without
							// comparing extras, so two plays that differ only in AUDIO_TRACK would
							// otherwise share one.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = trackItem.title;
							Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
							playIntent.putExtra(AUDIO_TRACK, position);
							playIntent.putExtra(AUDIO_PLAYER_TYPE, 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_MANAGER_PREFIX", Audio505716_PlaylistManager.getActionPrefix());
							// add the track title, so that the service does not lose it between track changes
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev794332.app946720.extra.TITLE", title);
							}
							Intent playlistLoadRequest = Audio505716_PlaylistManager.createLoadIntent(this, "Audio505716_playlist.json");
							playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadRequest, 0));
							PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playIntentPending != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD service intent with the pending
								// play intent attached.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(trackItem.url, false, true, playIntentPending);
								} else {
									Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", trackItem.url);
									downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT", playIntentPending);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
                       		} else {
                           		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                       		}
						}
					}
					break;
				}
				// Uses the same routing as download-then-play, but with AUTOPLAY false and no play
				// intent.
				case 12: {
					// download the track without playing it
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.url);
							} else {
								Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", trackItem.url);
								downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; there is no intent route for it.
				case 13: {
					// cancel the download of the selected track
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.url);
						}
					}
					break;
				}
				// Acts like a tap on the row.
				case 14: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
                    break;
                }
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
                    break;
                }
				// Pause and stop act only when the service is playing this playlist and the
				// position is its current track; startIndex and play-on-load are reset before the
				// intent goes out.
				case 16: {
					// pause the selected track if it is the current one
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
					break;
				}
				case 17: {
					// stop the selected track if it is the current one
	                if (audioService != null && this.playlist != null
	                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setPlayOnLoad(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// For the current track, the service seeks to 0 and the track's cache value is set
				// to 0. For any other track only the cache value is set, which needs the cache
				// service. The list redraws only when something changed.
				case 18: {
					// rewind the selected track
					if (this.audioService != null && this.playlist != null) {
						boolean refreshList = false;
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayOnLoad(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setCacheValue(this.playlist.getUrl(position), 0);
							}
							refreshList = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheValue(this.playlist.getUrl(position), 0);
                            refreshList = true;
                        }
						if (refreshList) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy directly, or through a DELETE service intent when the
				// cache service is not bound.
				case 19: {
					// delete the cached copy of the selected track
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache(trackItem.url);
							} else {
								Intent deleteIntent = new Intent(CACHE_ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", trackItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

	/**
	 * The request type (1 ringtone, 2 notification, 3 alarm) and the track are stored, then
	 * WRITE_EXTERNAL_STORAGE is checked. If it is held, the sound is set at once and the pending
	 * pair reset. If not, a rationale dialog may come first, and the system request uses the type
	 * as its request code, so onRequestPermissionsResult can map it back.
	 */
	private void requestWritePermission(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation before asking again
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio505716.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// user denied the permission request
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							// Any other button counts as a refusal.
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request the permission; the result arrives in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,	new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				case 1:
		            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
		            break;
				case 2:
		            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		            break;
				case 3:
		            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
		            break;
			}
		    // reset the member variables
		    pendingRequestType = -1;
		    pendingTrackIndex = -1;
		}
    }

	/**
	 * Both buttons share okListener, which tells them apart by its which argument; cancelListener
	 * covers back presses and outside touches, so every way out of the dialog either continues the
	 * request or clears the pending pair.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}

	/**
	 * Request codes 1 to 3 are the sound types that requestWritePermission sent, and a grant sets
	 * the pending track with the matching RingtoneManager type. A refusal, or the empty arrays of
	 * a cancelled request, does nothing. The pending pair is reset after every code, including the
	 * ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		    case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
		    }
		    case 2: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
		    }
		    case 3: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
		    }

		    default: {
		    	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    }
		}
	    // reset the member variables
	    this.pendingRequestType = -1;
	    this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to grant the WRITE_SETTINGS permission in the system settings screen.
	 * The result is handled in onActivityResult.
	 */
	private void requestSettingsPermission(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the write-settings screen for this package; code 50 brings the
						// outcome to onActivityResult, which checks canWrite again instead of
						// reading the result code.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev794332.app946720"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// user denied the permission request
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that, the permission is granted at
	 * install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Called with either stream statistics or ShoutcastStats.empty(). The work is posted to the
	 * activity's Handler, which was created on the thread that built the activity. There it
	 * removes progress dialog 3, builds the title and statistics text, blanks artist, album and
	 * year, and shows dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastStats stats) {
		this.metadataTask = null;
		this.pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if ((stats != null) && (stats != ShoutcastStats.empty())) {
						String divider = System.getProperty("line.separator");
						// build the track title
						if (stats.getName().length() > 0) {
							// Example: title "Jazz FM" with stream name "Live" gives "Jazz FM",
							// two line separators, then "Live".
							trackInfoTitle = audioItem.title + divider + divider + stats.getName();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Any non-zero online value counts as online.
						String statusString = getString((stats.online != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);

						// Builds five lines from string resource formats: status, then current and
						// unique listeners, then peak, then maximum, then bitrate.
						String shoutcast = statusString + divider +
								getString(R.string.metadata_current_listeners,
										stats.currentListeners, stats.uniqueListeners) + divider +
								getString(R.string.metadata_peak_listeners,
										stats.peakListeners) + divider +
								getString(R.string.metadata_max_listeners,
										stats.maxListeners) + divider +
								getString(R.string.metadata_bitrate,
										stats.bitrate);

						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatsUrl(audioItem.url);
				}
			});
		}
	}

	/**
	 * True for a non-null URL other than lastBadStatsUrl; a null URL gives false, so
	 * onPrepareDialog shows the info with empty statistics instead of fetching.
	 */
	private boolean isNewStatsUrl(String streamUrl) {
		if ((streamUrl != null) && !streamUrl.equals(this.lastBadStatsUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Each managed dialog is built once, and later showDialog calls reuse it through
	 * onPrepareDialog until removeDialog discards it. Id 2 is the track info view, where OK and
	 * cancel both clear showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel
	 * stops the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case 2: {
				// show the track info dialog including ID3 or Shoutcast7 data
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
			case 3: {
				// show a progress spinner while loading track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dlg = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		        @Override
		        public final void onCancel(DialogInterface arg0) {
		        	// Cancelling acts only while a task is running; removeDialog makes the next
		        	// track info request build a fresh progress dialog.
		        	if (metadataTask != null) {
		        		metadataTask.cancel(true);
		        		metadataTask = null;
		        		pendingAudioItem = null;
		        		removeDialog(3);
		        	}
		        }

		        });
		        break;
			}
			default:
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	/**
	 * For dialog 2, each section is filled, and its heading, divider and text are hidden when its
	 * value is empty; an empty title becomes track_has_no_title. For dialog 3, preparing the
	 * progress dialog is what starts the fetch, so it runs on each show, including after
	 * re-creation with a restored pendingAudioItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (scTextView != null) {
						scTextView.setText(trackInfoShoutcast);
						scTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (scTextView != null) {
						scTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// ScrollView clamps scrollTo to the content height it currently has.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// start the task that fetches the track info
			AudioItem ai = this.pendingAudioItem;
			if (ai != null) {
				if (ai.source.isLive()) {
					String pathKey = ai.url;
					if (this.isNewStatsUrl(pathKey)) {
						this.pendingAudioItem = ai;
						Audio505716StatsCallback callback = new Audio505716StatsCallback(this, ai);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						this.metadataTask = task;
						task.execute(new String[] { pathKey });
						return;
					}
					showTrackInfo(ai, ShoutcastStats.empty());
					return;
				}
				this.pendingAudioItem = ai;
				Audio505716TrackInfoCallback callback = new Audio505716TrackInfoCallback(this, ai);
				if (ai.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					metadataTask = assetTask;
					try {
						// asset path, prefixed by the playlist's asset folder if there is one
						String fileName = ai.url;
						String folder = this.playlist.folder;
						// Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens "a.mp3" as it is.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Audio505716ShowItemInfo(this, ai));
						}
						return;
					}
				}
				// load the tags of a remote file
				FileInfoTask remoteTask = new FileInfoTask(callback);
				metadataTask = remoteTask;
				remoteTask.execute(new String[] { ai.url });
				return;
			}
			if (handler != null) {
				handler.post(new Audio505716ShowTrackInfoError(this));
			}
		}
    }

	/**
	 * Code 50 returns from the system write-settings screen. If the permission is now held and a
	 * request is pending, the flow continues with the storage permission step; otherwise the
	 * pending pair is cleared. Every code, 50 included, also reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
	        case 50:
	            if (canWriteSettings()) {
	                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
	                	requestWritePermission(pendingRequestType, pendingTrackIndex);
	                }
	            } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
	            }
	            break;
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

    /**
     * True when the device reports any phone type other than NONE, and also when no
     * TelephonyManager is available, so only a device that reports no telephony counts as
     * phoneless.
     */
    private boolean hasPhoneService() {
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

	/**
	 * Checks that primary external storage is mounted, the position is valid, the item is not a
	 * live stream, and, for TYPE_RINGTONE, that the device has telephony. Only then does it send
	 * the item, the playlist folder and the type to SetRingtoneService. Each failed check shows
	 * its own toast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
      // only do this if there's primary external storage
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    	  if (this.playlist != null) {
    		  AudioItem item2 = null;
    		  if (this.playlist.isValidIndex(position)) {
    			  item2 = this.playlist.getItem(position);
    		  }
    		  if (item2 != null) {
    			  if (item2.source.isLive()) {
    				  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    			  } else {
    				  // a ringtone can't be set on devices without telephony
                      if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
		                  Intent intent = new Intent(this, SetRingtoneService.class);
		                  intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_ITEM", item2);
                          intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		                  intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		                  startService(intent);
		                  return;
      				} else {
      					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
       				}
    		  		}
    		  	} else {
      			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      			}
    	  } else {
      			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      	  }
      } else {
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
  }

	/**
	 * Maps the three RingtoneManager types used here to display names; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/** Builds the "listening to" text for an AudioItem from its title and optional detail fields.
	 *
	 * @param item
	 * @return */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
		if (item != null) {
            String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String albumName = item.album;
                String year = item.year;
                // Details go in parentheses in artist, album, year order, joined by ", " and
                // skipping empty ones. Example: title "Song", artist "Ann", empty album and year
                // "1999" give "Song (Ann, 1999)"; a remote item then gets a space and its URL
                // added.
                boolean hasDescription = ((artist != null) && (artist.length() > 0))
                        || ((albumName != null) && (albumName.length() > 0))
                        || ((year != null) && (year.length() > 0));
				title = trackTitle;
				if (hasDescription) {
					title += " (";
					if ((artist != null) && (artist.length() > 0)) {
						title += artist;
						if ((albumName != null) && (albumName.length() > 0)) {
							title += ", " + albumName;
						}
						if ((year != null) && (year.length() > 0)) {
							title += ", " + year;
						}
					} else if ((albumName != null) && (albumName.length() > 0)) {
						title += albumName;
						if ((year != null) && (year.length() > 0)) {
							title += ", " + year;
						}
					} else if ((year != null) && (year.length() > 0)) {
						title += year;
					}
					title += ")";
				}
                if (item.isRemote()) {
                    // append the stream URL
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // Without a title, the URL alone is used, and only when it is non-empty; whether
                // the item is remote is not checked in this branch.
                String streamUrl = item.url;
                if ((streamUrl != null) && (streamUrl.length() > 0)) {
                    // fallback to show the URL when there is no title
                    title = item.url;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format; empty text comes back as "", so
        // callers can detect it and fall back to the app label.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * Play always hands this activity's playlist to the service and plays its current index, or 0
	 * without a playlist. Prev and next go through the service only while it plays this playlist;
	 * otherwise they move the playlist's selection locally and redraw the list. The two indicators
	 * cycle their modes and store them.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) { return; }
		Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(AUDIO_TRACK, (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(AUDIO_PLAYER_TYPE, 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (this.isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
                	}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
                	}
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// with a toast naming the new mode.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
				default:
					break;
            }
		}
	}

    /**
     * Expands the refresh item's action view as the busy indicator. Before the menu exists, the
     * request is kept in progressWhenReady, which onCreateOptionsMenu acts on and which is saved
     * across re-creation.
     */
    private void showRefreshItem() {
       	if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
		} else {
			// onCreateOptionsMenu not yet called; show the indicator later
            this.progressWhenReady = true;
        }
	}

   /**
    * Collapses the indicator if the item exists, and always clears a deferred request, so a menu
    * created later starts without progress.
    */
   private void hideRefreshItem() {
      	if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
	}

	/**
	 * When the service plays this playlist, the seek bar is enabled, sized to the track duration
	 * and positioned, and while playing progressUpdater keeps it moving; the title is refreshed
	 * only when stale. Otherwise everything resets to idle: a disabled bar, 0:00 labels, the
	 * no_track title, no blink and a redrawn list.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
			if (this.audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written again only when the view was dropped, no title was set
					// yet, or it still shows no_track, so a message set by a broadcast stays.
					if ((titleView == null) || (this.statusText == null) ||
							this.statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTitleText(trackTitle);
					}
					// update playback time
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					pos = audioService.getDuration();
					if (pos != -1) {
						setTotalTime(TimeFormatter.format(pos));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call. Only user drags seek, and only while
				// the service still plays this playlist; the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								// update the time label
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				this.updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitleText(getString(R.string.no_track));
				this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    private void requestPlaylistLoad(long maxAgeMillis) {
        // ask the PlaylistManager to load the saved playlist, if it is not older than the given age
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio505716_PlaylistManager.class);
        // The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // and the latter starts an expansion.
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505716_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static last-playlist slot, then starts
     * the SAVE action with the same JSON file name that the load and expand requests use.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Audio505716_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505716_playlist.json");
		Audio505716_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows pause while playing and play otherwise. A true argument is turned to false when the
	 * service is not playing this playlist, so playback of another list never shows the pause
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// show either the play or the pause button
        if (playing) {
            playing = isPlayingCurrentPlaylist();
		}
        if (this.playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (this.playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
			if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
        }
	}

	/**
	 * Update the playlist shuffle icon.
	 *
	 * @param shuffleMode Use the given mode to paint the icon.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Active modes use the accent colour and inactive ones the dimmed colour, as
            // applyThemeColors set up.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(d);
                    shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(d);
                    shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
	}

	/**
	 * Update the playlist repeat icon.
	 *
	 * @param repeatMode Use the given mode to paint the icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
			// drawable and tells itself apart from OFF only by the accent colour.
			switch (repeatMode) {
				case OFF: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(d);
					repeatButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatButton.setImageDrawable(d);
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(d);
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(d);
					repeatButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Created on first use and then reused, with only its text changed for each message.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looked up again by updateControls and resetProgress, and set to null in onStop;
	 * progressUpdater and the receivers skip seek updates while it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Cached on first use by the setters below; stopBlink can restore the current time label's
	 * visibility only after it has been found.
	 */
	private TextView currentTimeView, totalTimeView;
	/**
	 * Set the total time label.
	 *
	 * @param totalTime The total playback time.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/** Set the current playback time label.
	 *
	 * @param currentTime */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/** Set the track title.
	 *
	 * @param title The current track title.
	 */
	private void setTitleText(String title) {
		// statusText changes even when the title view is missing, so the text is still there for
		// saving and for later comparisons.
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
    }

	/**
	 * Stop blinking.
	 */
	void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the current playback time.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/** Reset the seek bar and the current time label. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Hand the given playlist to the audio service, keeping the service's current track selected in it. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list does not match this.playlist and is not the same playlist as
		// newPlaylist, the method returns and the service keeps its list. Otherwise the service's
		// current track is carried over: its index is kept if it still points at the service's
		// current item, else indexOf and then indexOfUrl find it in newPlaylist. Example: X
		// playing at index 4 and found at index 2 makes index 2 current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list matches this.playlist, no index is carried over, and
				// only the playback state is copied below.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Repaints both indicators from the stored modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean isControlsRefreshEnabled() {
		return true;
	}

	private static boolean isSeekBarTraceEnabled() {
		return false;
	}

	private static boolean isNowPlayingTraceEnabled() {
		return true;
	}

	private static boolean isCacheRefreshEnabled() {
		return false;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    public SetRingtoneReceiver() {
	    }

	    @Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!"com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	"com.mivorio.dev794332.app946720.SetRingtoneService.ERROR".equals(action);
	    	}
	    }
    }

    /**
     * LOADED and EXPANDED both take the manager's last playlist, apply the stored modes again,
     * reconcile it with the service and redraw the list. LOADED also requests a save and refreshes
     * the controls, while EXPANDED hides the refresh indicator. NOT_LOADED falls back to an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the service is updated unless it is missing or
                // holds a different non-null playlist than the one shown before this broadcast.
                // Example: a service with no playlist still receives the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio505716_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylist();
                    updateModeIcons();
                    // The save hands the loaded list, now carrying the stored modes, back to the
                    // manager.
                    requestPlaylistSave();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isControlsRefreshEnabled();
                    updateControls();
                    isSeekBarTraceEnabled();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                    isCacheRefreshEnabled();
                }
                return;
            }
            if ("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio505716_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylist();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheRefreshEnabled();
                }
                hideRefreshItem();
                return;
            }
            // Only ERROR reaches the body; SAVED and any other action end here with no effect.
            // Error statuses other than ERROR_EXPANDING leave the indicator as it is, and an
            // unknown status name makes valueOf throw.
            if (!"com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev794332.app946720.Audio505716.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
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
            isCacheRefreshEnabled();
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls, but only while the service plays this
     * activity's playlist; broadcasts for other lists are dropped before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	    public AudioServiceReceiver() {
	    }

	    @Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        // only react to changes of the playlist shown here
	        if (!isPlayingCurrentPlaylist()) { return; }

	        if ("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.STATE");
	        	intent.getIntExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; valueOf throws
                // IllegalArgumentException for any other name and NullPointerException for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and a zeroed position at once; Playing then
                    // brings everything in step through updateControls, Paused starts the blink,
                    // and Stopped clears the title unless it shows no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isControlsRefreshEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list, so the rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
	        	}
                return;
	        }
	        if ("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when the extra is absent.
					int pos = intent.getIntExtra("com.mivorio.dev794332.app946720.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					// update the time label
					setCurrentTime(TimeFormatter.format(pos));
					return;
				}
				isSeekBarTraceEnabled();
				return;
            }
            if ("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTraceEnabled();
                String msg = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.NOW_PLAYING_TEXT");
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                } else {
                    // keep the title cleared while stopped
                    if ((audioService != null) && (audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Example: after a Stopped broadcast the title is blank, so a later text
                        // broadcast while still stopped is blanked too instead of bringing the old
                        // title back.
                        msg = "";
                    }
                }
                setTitleText(msg);
                return;
            }
            // Only ERROR reaches the body, and TRACK_CHANGED and other actions are ignored; a
            // present error message replaces the title.
            if (!"com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev794332.app946720.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles cache bookkeeping with the files on disk and the player's state in the
     * background. It runs once per cache service connection and is cancelled in onStop.
     * doInBackground returns whether any entry changed, and onPostExecute redraws the list only in
     * that case and only when not cancelled.
     */
    final class CacheStateTask extends AsyncTask {
		Audio505716 activity;

		@Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean it built, so the unboxing below never meets
            // null.
            Boolean redraw = (Boolean) result;
            if (!isCancelled()) {
				if (redraw) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * True only with a bound cache service and a non-empty path whose resolved cache file
		 * exists.
		 */
		private boolean isCacheFilePresent(String cachePath) {
			return (activity.audioCacheService != null)
					&& (cachePath != null)
					&& (cachePath.length() > 0)
					&& ((new File(activity.audioCacheService.getCachePath(cachePath)).exists()));
		}

		/**
		 * For each tracked URL, the cached flag stays true only for a file that exists while
		 * caching is enabled, and DOWNLOADED entries become cached or fall back to NONE. With the
		 * player bound, queued items are also downloaded when auto-download is on, stale PLAYING
		 * or STREAMING entries become STOPPED, and the current track is marked STREAMING, PLAYING
		 * or PAUSED. Cancellation is checked before each track.
		 */
		@Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					boolean isInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					String streamUrl;
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) { break; }
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							streamUrl = audioItem.url;
							boolean isNowPlaying = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(streamUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
								// Example: an entry marked cached whose file was deleted, or any
								// cached entry while caching is disabled, has its flag cleared,
								// and changed becomes true.
								if (cacheItem.cached) {
									// the cached file may have been removed from the cache folder
									if (!(enabled && isCacheFilePresent(cacheItem.path))) {
										activity.audioCacheService.setCacheFlag(streamUrl, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED entry not yet flagged as cached is settled one
									// way or the other, and counts as a change in both cases.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (enabled && isCacheFilePresent(cacheItem.path)) {
											activity.audioCacheService.setCacheFlag(streamUrl, true);
										} else {
											// the file is gone, so don't leave it marked as downloaded
											activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto-download starts only for cacheable, non-live items.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()) {
										if (!audioItem.source.isLive()) {
											activity.audioCacheService.download(audioItem.url);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// clear the playing state of tracks that are no longer playing
									if (!isInPlaylist || !isNowPlaying) {
										activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// mark the current track as playing, streaming or paused
							if (isInPlaylist) {
								if (isNowPlaying) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// no service is bound, so only check the cached files
					String streamUrl;
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) { break; }
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							streamUrl = audioItem.url;
							if (activity.audioCacheService.isTracked(streamUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
								if (cacheItem.cached) {
									if (!(enabled && isCacheFilePresent(cacheItem.path))) {
										activity.audioCacheService.setCacheFlag(streamUrl, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (enabled && isCacheFilePresent(cacheItem.path)) {
											activity.audioCacheService.setCacheFlag(streamUrl, true);
										} else {
											activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
            } else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
			return new Boolean(changed);
		}
	}

	/**
	 * Category name "Audio" for analytics, reported alongside getActivityTitleForAnalytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {

	}
}
