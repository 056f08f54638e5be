/*
 * Shows one playlist of audio tracks in a list with play, pause, skip, seek, shuffle and repeat
 * controls, driving playback through a bound AudioService and cache state through a bound
 * AudioCacheService. The playlist is either built from resource arrays in onCreate or arrives from
 * Audio505721_PlaylistManager through its shared static playlist and local broadcasts, after which
 * syncServicePlaylist hands it to the player. onStart binds both services and registers the
 * receivers, and onStop undoes both; playback broadcasts change the controls only while the
 * service plays this screen's playlist. Context-menu actions cover track info, sharing, caching
 * and setting system sounds, the last after permission steps.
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
import android.text.format.DateUtils;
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
 * Serves as click listener for the control buttons set up in onCreate and as row-click and
 * context-menu listener for the PlaylistAdapter created in refreshList.
 */
public class Audio505721 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Created in the static initializer at the end of the class and shared by every instance;
	 * isParentReachable asks it whether the "material" feature is on.
	 */
	private static MivorioActivity.FeatureChecker featureChecker;
	
	// Context menu groups, also used as permission request codes
	private static final int PERMISSION_REQUEST_SAVE_RINGTONE		= 1;	
	/**
	 * Values 1 to 3 equal the context-menu group ids for ringtone, notification and alarm, and are
	 * also sent as the permission request code, so onRequestPermissionsResult can tell which sound
	 * type was asked for.
	 */
	private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION	= 2;	
	private static final int PERMISSION_REQUEST_SAVE_ALARM			= 3;	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * sound-setting flow.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS			= 50;
	
	/**
	 * Dialog ids for showDialog: onCreateDialog builds the info dialog for 2 and a progress dialog
	 * for 3, and onPrepareDialog on 3 starts the actual lookup.
	 */
	static final int DIALOG_TRACK_INFO						= 2;
	static final int DIALOG_FINDING_TRACK_INFO				= 3;
	
	/**
	 * Handles the player's local broadcasts. Every action is ignored unless the service's playlist
	 * is this screen's, so playback started from another playlist never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException when the state extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A new track is loading: show its now-playing text, show pause instead of play,
				// reset the seek bar and elapsed time to zero and end any pause blinking.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisibility(true);
					stopBlinking();
                    if (seekBar != null) {
                    	seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
					break;
				// bindPlaybackUi reloads duration and position from the service and, when the
				// service reports playing, schedules the once-a-second progress updater.
				case Playing:
					isPlaybackUiRefreshNeeded();
					bindPlaybackUi();
					setPlayPauseVisibility(true);
					stopBlinking();
					break;
				// While paused the elapsed-time label flashes; the other states call stopBlinking,
				// which leaves the label visible.
				case Paused:
					setPlayPauseVisibility(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					resetSeekAndTime();
					setPlayPauseVisibility(false);
					stopBlinking();
                    // The title is blanked only when it shows something other than the "no track"
                    // text; that text is left in place.
                    if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
	                    setTrackTitle("");
                    }
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each is rebound against the
				// service's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the service's getPosition and
                // getDuration, which bindPlaybackUi uses for the bar's maximum, so the thumb lands
                // at the matching fraction.
                if (seekBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev794332.app946720.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
                }
                else {
                	isSeekBarRebindNeeded();
                }
			} else if ("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String statusText = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				}
				else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio505721.this.statusText != null
							&& !Audio505721.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
				}
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do for track changes
			} else if ("com.mivorio.dev794332.app946720.broadcast.ERROR".equals(action)) {
				// Player errors replace the title with the message; a missing message leaves the
				// title unchanged.
				String statusText = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's success and error actions and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev794332.app946720.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives Audio505721_PlaylistManager's results. The loaded or expanded playlist is not in
	 * the intent; it is read from the manager's shared static playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, because it compares against the old
				// instance: true when the service is connected and either has no playlist or holds
				// the old one, so the new instance should take its place there.
				boolean playIsShared = !(audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(Audio505721.this.playlist)));

				// Shuffle and repeat come from preferences and are copied onto the loaded
				// playlist, so the user's saved modes win over those the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();

				Playlist playlist = Audio505721_PlaylistManager.getSharedPlaylist();
				// A null shared playlist leaves the current list and the service untouched.
				if (playlist != null) {
					Audio505721.this.playlist = playlist;
					Audio505721.this.playlist.repeatMode = repeatMode;
					Audio505721.this.playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(Audio505721.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Sends a SAVE request right away, publishing this playlist as the shared one
					// first, so the modes just applied are stored.
					requestPlaylistSave();
					if (playIsShared) {
						audioService.setPlaylist(Audio505721.this.playlist);
						audioService.startIndex = 0;
					}

					isPlaybackUiRefreshNeeded();
					bindPlaybackUi();
					isSeekBarRebindNeeded();
					// Restarts the pause blinking when the service is paused on this playlist, as
					// onServiceConnected also does.
					if ((audioService != null)
						&& isPlayingCurrentPlaylist()
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
					isAutoPlayEnabled();
				}
			} else if ("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so one is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that no save is requested, since
				// expandPlaylist already asked the manager to save after expanding, and the pause
				// blinking is not restarted.
				boolean playIsShared = !(audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(Audio505721.this.playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();

				Playlist playlist = Audio505721_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					Audio505721.this.playlist = playlist;
					Audio505721.this.playlist.repeatMode = repeatMode;
					Audio505721.this.playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(Audio505721.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playIsShared) {
						audioService.setPlaylist(Audio505721.this.playlist);
						audioService.startIndex = 0;
					}
					isAutoPlayEnabled();
				}				
				// Outside the null check so the refresh spinner stops even when no playlist came
				// back.
				hideRefreshItem();
			} else if ("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Status names must be PlaylistStatus constants or valueOf throws. Only an
					// expansion error needs action here: it stops the refresh spinner that
					// expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	@Override protected boolean isParentReachable() {
		return featureChecker.isEnabled(this, "material");
	}
	
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio505721_activity_title);
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set once in onCreate; many methods call getAdapter on it without a null check, so the layout
	 * must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * selectedColor tints active controls and defaultColor, a darker variant, tints the inactive
     * shuffle and repeat indicators; applyToolbarTheme replaces both starting values.
     */
    private int selectedColor = 0xdfffffff;
    private int defaultColor = 0xdfffffff;
    private int rotation = -1;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only if both are false, and onStop unbinds if either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;	
    /**
     * Gate the context-menu entries in populateContextMenu and the matching cases in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker gives the elapsed-time label on its next tick; flipped after each
     * tick.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    
    /**
     * Stream URL whose stats page last failed to parse. While it matches, isNewStatsUrl returns
     * false and a track-info request for that stream shows the item without stats instead of
     * fetching again. Kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadStatsUrl;
	/**
	 * Item whose info the progress dialog is fetching; set before showDialog so onPrepareDialog
	 * can start the right task, and saved as a Parcelable so a recreated screen can pick it up
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate.
	 */
	private boolean needRefreshAction;
	private Toast toast = null;
    /**
     * Scroll offset of the info dialog's text; captured in onSaveInstanceState, reapplied in
     * onPrepareDialog and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog; onPrepareDialog hides each section whose text is null or
	 * empty, so an empty string removes a row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment a lookup result is shown until the user closes the info dialog;
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its children.
	 */
	private View trackInfoView;
	private DialogHolder trackInfoLoader;
	/**
	 * True when the playlist is loaded and expanded through Audio505721_PlaylistManager rather
	 * than built directly in onCreate; onRestart and onStop act on the manager only when it is
	 * set.
	 */
	private boolean playlistExpandable;
	private boolean startAtFirstTrack;
	private PlaybackType playerType = PlaybackType.STREAM;

	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs once the player service is bound. It refreshes the controls, then reconciles
		// playlists: an empty service playlist is replaced by this one, an equal one is adopted so
		// both sides share one instance and the adapter shows it, and a different non-empty one is
		// left in place.
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			// The binder yields the service through serviceReference; a null result is tolerated
			// by the checks below.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			bindPlaybackUi();
			isSeekBarRebindNeeded();
			if (audioService != null
				&& isPlayingCurrentPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}			
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(isAutoPlayEnabled());
					}
					else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(isAutoPlayEnabled());
						isAutoPlayEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					isAutoPlayEnabled();

					// An AutoPlayTrack index from the launching intent is played once here and
					// then cleared to -1 so later connections do not replay it.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startAtFirstTrack = false;
					}
					else
					if (startAtFirstTrack) {
						playTrack(0);
						startAtFirstTrack = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Entries from "audio_cache.dat" are merged in before switching to this screen's own cache
		// file, then a CacheSyncTask reconciles cache flags and states with the playlist in the
		// background; onStop cancels it.
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeFromFile("audio_cache.dat");
			audioCacheService.switchCache("Audio505721_cache.dat");
			isAutoPlayEnabled();
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio505721.this;
			cacheSyncTask.execute();
		}
		
		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; started when the
	 * player pauses and stopped by stopBlinking.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
  }
  );		
	
	/**
	 * String resource of the app label, looked up once in onCreate; the share actions use it for
	 * their fallback text.
	 */
	int appLabelRes = -1;
	private int toolbarColor;

	private boolean retainingConfig;
	
	/**
	 * Sets up the controls and list, restores saved state, then chooses the playlist source: a
	 * load request to the manager for an expandable playlist, a playlist built directly from
	 * resource arrays otherwise, or nothing when the manager is already busy and its broadcast
	 * will supply it.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio505721_activity_title);
		// The music controls come from a ViewStub; View.NO_ID makes the inflated root keep the id
		// from its own layout instead of taking a new one.
		ViewStub musicView = (ViewStub) findViewById(R.id.music_controls);
		if (musicView != null) {
			musicView.setLayoutResource(R.layout.music_controls);
			musicView.setInflatedId(View.NO_ID);
			View musicLayout = musicView.inflate();
			if (musicLayout == null) {
				musicView.setVisibility(View.GONE);
			}
		}
		
		// Buttons are cached in fields; setPlayPauseVisibility repeats the lookup if they are
		// still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list keeps a fixed size and a vertical LinearLayoutManager, which savePlaybackState
		// and refreshList use to save and restore the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = ResourceUtils.getAppLabelRes(this);
		}
		
		// True when a lookup was in progress at save time; together with showingTrackInfo it makes
		// the playlist load use a zero age limit.
		boolean restoredTrackInfo = false;		
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
	    	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (pendingTrackInfoItem != null) {
	    		restoredTrackInfo = true;
	    	}
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring through setTrackTitle puts the saved title back in the view as well as the
			// field.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    // -1 means no auto-play; otherwise refreshList or onServiceConnected plays that index once
	    // the playlist and service are both ready.
	    Intent intent = getIntent();
	    if (intent != null) {
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
		}
	
	    startAtFirstTrack = false;
		// While the manager is neither loading nor expanding, this screen starts its own request.
		// The age limit sent with the load is 0 when the info dialog is open or a lookup was
		// pending, otherwise DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
		if (!Audio505721_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio505721_track_types, R.array.Audio505721_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long age;
				if (showingTrackInfo || restoredTrackInfo) {
					age = 0;
				}
				else {
					age = DateUtils.DAY_IN_MILLIS;
				}
				requestPlaylistLoad(age);
			}
			else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays, with automatic saving, the saved shuffle and repeat modes, and the class
				// name as its initial id, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio505721/playlist_946720_794332_505721";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
					R.array.Audio505721_track_files, R.array.Audio505721_track_titles, R.array.Audio505721_track_descriptions, R.array.Audio505721_track_types);
				resourceBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.initialPlaylistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy, so no new request is made; the expandable flag is
			// worked out again only on a fresh start, and the refresh spinner is shown if an
			// expansion is running. The playlist then arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio505721_track_types, R.array.Audio505721_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio505721_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    	
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);		
		Display display = wm.getDefaultDisplay();		
		if (display != null) {
			rotation = display.getRotation();
		}
		
    	// -1 tells applyToolbarTheme to take its colors from the theme; onToolbarSwatchReady calls
    	// it again with real colors.
    	applyToolbarTheme(-1);
	}

	/**
	 * Works out the two tints and applies them: play, pause, prev, next, title and both time
	 * labels take selectedColor, while shuffle and repeat take defaultColor as their inactive
	 * look. Passing -1 uses the toolbar theme's base color; opaque white, 0xFFFFFFFF, is also -1
	 * as an int and so is read the same way.
	 */
	private void applyToolbarTheme(int primaryColor) {
    	if (primaryColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
			    selectedColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeResource(this, themeResId));
			}
    	}
    	else {
    		selectedColor = primaryColor;
    	}
    	// defaultColor stays equal to selectedColor when the theme attribute does not resolve;
    	// otherwise it becomes the theme's dark variant of selectedColor.
    	defaultColor = selectedColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
		    defaultColor = ThemeUtils.getDarkColor(ThemeUtils.getThemeResource(this, themeResId), selectedColor);
		}
    	
    	ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); 
		}
    	ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); 
		}
    	TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(selectedColor);
		}
    	TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(selectedColor);
		}
    	ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); 
		}
    	ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); 
		}
    	ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN); 
		}
    	ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN); 
		}
    	TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(selectedColor);
		}
	}
	
	/**
	 * A toolbarColor of -1 leaves the controls' background alone; the tints are reapplied in every
	 * case.
	 */
	@Override protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(primaryColor);
	}
	
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the three local receivers, each guarded so a repeated
	 * onStart without onStop does not bind or register twice, then draws the controls from the
	 * known service state; on a first start, before the connection arrives, that is the "no track"
	 * state.
	 */
	@Override protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlaybackType(this);

	    if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev794332.app946720.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (!cacheBound) {
	        // bindService's result is kept, so a failed bind leaves cacheBound false and is tried
	        // again on the next onStart.
	        cacheBound = bindService(new Intent("com.mivorio.dev794332.app946720.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev794332.app946720.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
	    }
	    if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev794332.app946720.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
	    }	
	    if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
	    }
	    
		bindPlaybackUi();
	}

	/**
	 * For an expandable playlist, returning to the screen refreshes it from the manager: an
	 * EXPANDED status triggers a new expansion, a SAVED status a load with a one-day age limit.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
		
			PlaylistStatus status = Audio505721_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onUserLeaveHint() {
	}
	
	/**
	 * Stores the list position and playlist state each time the screen leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters every receiver, mirroring onStart.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio505721_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping titleView makes the next bindPlaybackUi rewrite the title from the service, and
		// dropping seekBar makes it look the bar up again.
		titleView = null;
		seekBar = null;
	    hideRefreshItem();
	}
	
	/**
	 * Cancels an unfinished lookup and drops the references this screen holds to the pending item
	 * and the service.
	 */
	@Override protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;		
	    return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores. The info dialog's scroll offset is read from its
	 * ScrollView only while the dialog is showing; otherwise the stored offset is not written.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStatsUrl);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Copy of the title text last set through setTrackTitle; several checks compare it with the
	 * "no track" string instead of reading the view.
	 */
	private String statusText;
				
	/**
	 * Builds an empty playlist with this screen's path, automatic saving and the saved modes, and
	 * publishes it through setSharedPlaylist before sending the EXPAND intent with the ids of the
	 * four resource arrays. The intent asks for a save after expansion, and the refresh spinner
	 * runs until the receiver hides it on expansion or expansion error, or until onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505721_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio505721/playlist_946720_794332_505721";
		builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.initialPlaylistId = getClass().getName();
		Audio505721_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505721_track_files);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505721_track_titles);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505721_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505721_track_types);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505721_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	showRefreshItem();
	}
	
	/**
	 * Creates the adapter on first use and swaps its playlist afterwards, then scrolls to the
	 * "listIndex" that savePlaybackState stored in the activity's own preferences.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio505721));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// A pending auto-play index plays only when the service is stopped or is paused on another
		// playlist, so a paused track of this playlist is not restarted. The index is cleared
		// either way.
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sharedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sharedPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			if (startAtFirstTrack) {
				boolean sharedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sharedPlaylist)) {
					playTrack(0);
				}
			}
			
			startAtFirstTrack = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override public final void onPlaylistItemClick(int position) {
		if (position < 0) return;
		
		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the position current in this playlist first; the play request then needs both an
	 * adapter item at that position and a connected service, and hands the playlist over with
	 * play-on-load off before sending a play action that carries the index.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		
		AudioItem itemToPlay = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			itemToPlay = adapter.getItem(position);
		}

		if (itemToPlay != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes bindPlaybackUi take the new now-playing text; if the
			// service is not bound yet, the connection callback rebinds the controls instead.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindPlaybackUi();
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
	 * which holds the list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev794332.app946720.AudioActivity",
                Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and this playlist, updates the button and saves the
	 * mode with commit, which writes synchronously; a null or empty message shows no toast.
	 */
	private void updateRepeatIndicatorAndSave(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a playback order and, for SHUFFLE, reshuffles this playlist. The service's playlist
	 * gets the same order but is shuffled itself only when it does not have the same items as this
	 * one.
	 */
	private void updateShuffleIndicatorAndSave(Playlist.PlaybackOrder playbackOrder, String message) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playbackOrder);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Reads the saved repeat mode, OFF when none is stored. valueOf never returns null, so the
	 * fallbacks below run only if getPrefs returns null; a stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else
			if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same rules as getRepeatMode for the playback order, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.PlaybackOrder.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			}
			else
			if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			}
			else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state and current index. For example, with rows from 7 onward on screen, listIndex becomes 7
	 * and refreshList scrolls back to row 7.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
	
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {				
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the toolbar when sharing is on; the refresh item is kept only
	 * when needRefreshAction is set. If showRefreshItem ran before the menu existed, its spinner
	 * starts now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat radio items that match the saved modes; a repeat mode other
	 * than ALL_TRACKS or ONE_TRACK checks the off item.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
        	SubMenu shuffleMenu = shuffle.getSubMenu();
        	if (shuffleMenu != null) {
        		MenuItem shuffleOn = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (shuffleOn != null) {
        			shuffleOn.setChecked(true);
        		}
        	}
        }
        
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
        	SubMenu repeatMenu = repeat.getSubMenu();
        	if (repeatMenu != null) {
        		int repeatItemId = R.id.repeat_mode_off;
        		switch (getRepeatMode()) {
        		case ALL_TRACKS:
        			repeatItemId = R.id.repeat_mode_all;
        			break;
        		case ONE_TRACK:
        			repeatItemId = R.id.repeat_mode_single;
        			break;
        		default:
        			break;
        		}
        		MenuItem selectedItem = repeatMenu.findItem(repeatItemId);
        		if (selectedItem != null) {
        			selectedItem.setChecked(true);
        		}
        	}
        }
        
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Saves the list position first, then expands the playlist from resources again.
		case R.id.refresh:
			savePlaybackState();
	    	expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
				updateShuffleIndicatorAndSave(Playlist.PlaybackOrder.SHUFFLE, null);
			}
			break;
		case R.id.shuffle_mode_off: {
				updateShuffleIndicatorAndSave(Playlist.PlaybackOrder.SEQUENTIAL, null);
			}
			break;
		// Repeat choices take effect only when a playlist exists.
		case R.id.repeat_mode_all: {
				if (playlist != null) {
					updateRepeatIndicatorAndSave(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		case R.id.repeat_mode_single: {
				if (playlist != null) {
					updateRepeatIndicatorAndSave(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
		case R.id.repeat_mode_off: {
				if (playlist != null) {
					updateRepeatIndicatorAndSave(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
		// Share text: with a track loaded in the service it is "listening to" plus the now-playing
		// text, with the item's URL appended for a remote item; otherwise the current item of this
		// playlist through buildShareText; if still empty, the app's label.
		case R.id.share: {
				String shareIntro = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						shareIntro = getString(R.string.listening_to, titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareIntro.length() > 0) {
							shareIntro += " ";
						}
						shareIntro += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareIntro = buildShareText(playlist.getCurrentItem());
				}
				if (shareIntro.length() == 0) {
					shareIntro = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");  
				intent.putExtra(Intent.EXTRA_TEXT, shareIntro);
				startActivity(intent);						
				handled = true;
			}				
		    break;
		case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the service is connected and its playlist is the same as this screen's; most
	 * playback updates and controls depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()); 
	}

	/**
	 * Item ids are the row position and group ids pick the action: 6 track info, 1 ringtone (only
	 * on devices with a phone), 2 notification, 3 alarm, 4 share. An invalid position adds
	 * nothing; an empty item gets a generic header and no info entry.
	 */
	@Override public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the row position. An item id of -1 goes
	 * straight to the superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// The three sound cases first need permission to change system settings, then storage
		// permission; each step remembers the group and position in the pending fields.
		case 1: { // Set as Ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionForAction(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
					}
				}
			}
			break;
		case 2: { // Set as Notification Sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionForAction(PERMISSION_REQUEST_SAVE_NOTIFICATION, itemId);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, itemId);
					}
				}
			}
			break;
		case 3: { // Set as Alarm Sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionForAction(PERMISSION_REQUEST_SAVE_ALARM, itemId);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_ALARM, itemId);
					}
				}
			}
			break;
		case 4: { // Share
				if (shareMenuEnabled) {
					Intent intent = null;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareIntro = buildShareText(audioItem);
							if (shareIntro.length() == 0) {
								shareIntro = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");  
							intent.putExtra(Intent.EXTRA_TEXT, shareIntro);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);						
					}
				}
			}
			break;
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the lookup
		// that fits the item.
		case 6: { // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_FINDING_TRACK_INFO);
					}
				}
			}
			break;
		// Builds a PendingIntent asking AudioService to play this row, carrying the playlist id,
		// the manager's action prefix, the title and a nested PendingIntent that reloads the saved
		// playlist, and gives it to the cache download with autoplay set. Fresh request codes from
		// IdGenerator keep each PendingIntent separate, since with flag 0 a matching earlier one
		// would be returned with its old extras. A null PendingIntent shows an error toast.
		case 11: { // Add to Cache and Play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						int requestCode = IdGenerator.next();
	
						final Playlist playlist2 = playlist;
						final String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev794332.app946720.audio.action.PLAY", null, this, AudioService.class);
			            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", itemId);
			            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
			            if (playlist2 != null) {
							playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_ID", playlist2.id);
			            }
			            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_MANAGER_PREFIX", Audio505721_PlaylistManager.getActionPrefix());
			            if (trackTitle != null && !trackTitle.isEmpty()) {
			            	playIntent.putExtra("com.mivorio.dev794332.app946720.extra.TITLE", trackTitle);
			            }
			            Intent loadIntent = Audio505721_PlaylistManager.createLoadIntent(this, "Audio505721_playlist.json");
			            playIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
			            
			            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			            if (autoPlayIntent != null) {
	                        // Without a bound cache service the same request goes through a
	                        // DOWNLOAD intent.
	                        if (audioCacheService != null) {
	                        	audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
	                        }
	                        else {
	        					Intent downloadIntent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    						downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", audioItem.url);
	    						downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", true);
	    						downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT", autoPlayIntent);
	    						startService(downloadIntent);
	                        }
				        
				            eventName();
							getActivityTitleForAnalytics();
	        			}
	        			else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	        			}
					}
				}
			}
			break;
		// Non-cacheable items and live streams are skipped.
		case 12: { // Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url);
						}
						else {
	        				Intent downloadIntent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        				downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", audioItem.url);
	        				downloadIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", false);
	        				startService(downloadIntent);
						}
					}
				}
			}
			break;
		case 13: { // Purge
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
			}
			break;
		case 14: { // Play
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
			}
			break;
		case 15: { // Play again
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
			}
			break;
		// Pause and stop apply only when this row is the current track of the playlist the service
		// is playing.
		case 16: { // Pause
				if (audioService != null
						&& playlist != null
						&& isPlayingCurrentPlaylist()
						&& playlist.isCurrentTrack(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 17: { // Stop
				if (audioService != null
						&& playlist != null
						&& isPlayingCurrentPlaylist()
						&& playlist.isCurrentTrack(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		// On the playing track, the position goes back to 0 and its cache value is reset; on any
		// other track only the cache value is reset, which needs the cache service. Rows are
		// redrawn when something changed.
		case 18: { // Reset
				if (audioService != null
						&& playlist != null) {
					boolean updateAdapter = false;
					if (isPlayingCurrentPlaylist() && playlist.isCurrentTrack(itemId)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setCacheValue(playlist.getUrl(itemId), 0);
                        }
                        updateAdapter = true;
				    }
				    else if (audioCacheService != null) {
						audioCacheService.setCacheValue(playlist.getUrl(itemId), 0);
	                	updateAdapter = true;
				    }
				    
				    if (updateAdapter) {
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
		        	}
				}
			}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when it is
		// not bound.
		case 19: { // Delete file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.url);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
			}
			break;
		default:
			handled = false;
		}
		return handled || super.onContextItemSelected(item);
	}
	
	/**
	 * -1 means no pending request. These carry the sound type and row across the permission
	 * dialogs and the settings screen.
	 */
	private int pendingPermissionType = -1, pendingPermissionTrack = -1;

	/**
	 * Second permission step. Without storage permission it asks for it, first showing an
	 * explanation dialog when the platform says one is due; the answer arrives in
	 * onRequestPermissionsResult. With permission already granted it sets the sound at once and
	 * clears the pending fields.
	 */
	private void requestPermissionForAction(final int permissionRequest, int trackPosition) {
        pendingPermissionType = permissionRequest;
    	pendingPermissionTrack = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	showPermissionDialog(getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() {
		    		    @Override
		    		    public void onClick(DialogInterface dialog, int which) {
		        	        switch (which){
		        	        case DialogInterface.BUTTON_POSITIVE:
		        	            ActivityCompat.requestPermissions(Audio505721.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
		        	            break;
		        	        case DialogInterface.BUTTON_NEGATIVE:
		                        pendingPermissionType = -1;
		                        pendingPermissionTrack = -1;
		        	            break;
		        	        default:
		                        pendingPermissionType = -1;
		                        pendingPermissionTrack = -1;
		        	            break;
		        	        }
		        	    } },
	        			new DialogInterface.OnCancelListener() {
		        			@Override
		        			public void onCancel(DialogInterface dialog) {
		    	        		Audio505721.this.pendingPermissionType = -1;
		    	        		Audio505721.this.pendingPermissionTrack = -1;
		        			}
	        			});
	        }
	        else {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
	        }
        }
        else {
	        switch (permissionRequest) {
	        case PERMISSION_REQUEST_SAVE_RINGTONE:
				setRingtoneFor(trackPosition, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        case PERMISSION_REQUEST_SAVE_NOTIFICATION:
				setRingtoneFor(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        case PERMISSION_REQUEST_SAVE_ALARM:
				setRingtoneFor(trackPosition, RingtoneManager.TYPE_ALARM);
	        	break;
	        default:
	        	break;
	        }
    		pendingPermissionType = -1;
    		pendingPermissionTrack = -1;
        }
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by which; dismissing the dialog runs
	 * the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
	    .setMessage(message)
	    .setPositiveButton(android.R.string.ok, listener)
	    .setNegativeButton(android.R.string.cancel, listener)
	    .setOnCancelListener(cancelListener)
	    .create().show();
	}
	
	/**
	 * The request code is the sound group, so a grant sets that sound type for the remembered row.
	 * The pending fields are cleared whatever the result, including for codes handed to the
	 * superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_SAVE_RINGTONE: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	        }
	            break;
	        case PERMISSION_REQUEST_SAVE_NOTIFICATION: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	        }
	            break;
	        case PERMISSION_REQUEST_SAVE_ALARM: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	            }
	        }
	            break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * First permission step: after the explanation dialog, OK opens the system write-settings
	 * screen for this package and onActivityResult picks up from there; cancel clears the pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(final int permissionRequest, int trackPosition) {
        pendingPermissionType = permissionRequest;
        pendingPermissionTrack = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
        	        switch (which){
        	        case DialogInterface.BUTTON_POSITIVE:
    	        		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    	        		intent.setData(Uri.parse("package:com.mivorio.dev794332.app946720"));
    	        		startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);        	        		
        	            break;
        	        case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
        	            break;
        	        default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
        	            break;
        	        }
        	    } },
        		new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
    	        		Audio505721.this.pendingPermissionType = -1;
    	        		Audio505721.this.pendingPermissionTrack = -1;
        			}
        		});
	}
	
	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	private int autoPlayTrack = -1;

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler created with the
	 * activity, so the dialog is built on that thread even when this is called from elsewhere.
	 * Null stats or ShoutcastStats.empty() give title and description only.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_FINDING_TRACK_INFO);
					String shoutcastInfo;
					if (stats == null || stats == ShoutcastStats.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					else {
						String line_separator = System.getProperty ("line.separator");

						// A non-empty stream name goes under the title after a blank line, e.g.
						// title "Jazz" and name "Radio X" give "Jazz", an empty line, then "Radio
						// X".
						if (stats.getName().length() > 0) {
							trackInfoTitle = item.title + line_separator + line_separator + stats.getName();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Five lines: online or offline, current with unique listeners, peak,
						// maximum and bitrate, joined by the platform line separator with none
						// after the last.
						shoutcastInfo = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator;
						shoutcastInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + line_separator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners) + line_separator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, stats.maxListeners) + line_separator;
						shoutcastInfo += getString(R.string.metadata_bitrate, stats.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatsUrl(item.url);
				}
			});
		}
	}

	/**
	 * Drops the finished task and pending item, so onSaveInstanceState no longer saves the item
	 * and a recreated screen does not restart the lookup.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Only resets the scroll offset; the views themselves are filled by onPrepareDialog when the
	 * info dialog is shown.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * False for null or for the URL that last failed to parse; for example, once lastBadStatsUrl
	 * holds a stream's URL, asking again for that stream returns false and the fetch is skipped.
	 */
	private boolean isNewStatsUrl(String url) {
		return url != null && !url.equals(lastBadStatsUrl);
	}

	/**
	 * Builds each dialog once; it is reused until removeDialog discards it. The info dialog keeps
	 * its inflated view in trackInfoView, and closing it by OK or cancel clears showingTrackInfo.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
		            	showingTrackInfo = false;
			        }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			    			@Override
							public void onCancel(
									DialogInterface dlg) {
						        	showingTrackInfo = false;
							}
			        	})
			    .create();
			}
			break;
		case DIALOG_FINDING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
	   			dlg.setMessage(getString(R.string.getting_track_info));
	   			dlg.setIndeterminate(true);
		        // Cancelling the progress dialog stops a running lookup and removes the dialog, so
		        // the next showDialog builds it anew; with no task running, cancelling changes no
		        // state.
		        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
		    				removeDialog(DIALOG_FINDING_TRACK_INFO);
						}
					}
		        	});
				dialog = dlg;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Runs on every showDialog. For the info dialog it fills five sections from the trackInfo
	 * fields; for the progress dialog it starts the lookup for pendingTrackInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							// A null or empty title falls back to the "track has no title" string
							// rather than hiding the row.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							}
							else {
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}
						
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading); 
						View artistLine = trackInfoView.findViewById(R.id.artist_line); 
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each section's heading, divider line and text are shown together when
						// its text is non-empty and hidden together otherwise; the same pattern
						// repeats for album, year, stream stats and description.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}
						
						View albumHeading = trackInfoView.findViewById(R.id.album_heading); 
						View albumLine = trackInfoView.findViewById(R.id.album_line); 
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}
						
						View yearHeading = trackInfoView.findViewById(R.id.year_heading); 
						View yearLine = trackInfoView.findViewById(R.id.year_line); 
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}
						
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); 
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line); 
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
						
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); 
						View descriptionLine = trackInfoView.findViewById(R.id.description_line); 
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Scrolling is posted so it runs after the dialog's layout
									// pass, when the content height is known and the saved offset
									// is not cut short.
									scrollView.post(new Runnable() { 
								        @Override
								        public void run() { 
								        	scrollView.scrollTo(0, trackInfoScrollY);
								        } 
								    });
								}
							}
						}
						else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
				
					}
				}
				break;
			}
		case DIALOG_FINDING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams get stream stats: a URL not marked bad starts a
					// MetadataFetchTask, while the last bad URL shows the item at once with empty
					// stats.
					if (item.source.isLive()) {
						if (isNewStatsUrl(item.url)) {
							pendingTrackInfoItem = item;
							Audio505721StatsCallback callback = new Audio505721StatsCallback(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
							return;
						}
						showTrackInfo(item, ShoutcastStats.empty());
						return;
					}
					pendingTrackInfoItem = item;
					Audio505721TrackInfoCallback callback = new Audio505721TrackInfoCallback(this, item);
					// Bundled assets are opened at the playlist folder plus URL, e.g. folder
					// "sounds" and URL "a.mp3" give "sounds/a.mp3"; a null or empty folder uses
					// the URL alone. AssetInfoTask closes the descriptor when it finishes.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String url = item.url;
							String subfolder = playlist.folder;
							String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio505721ShowItemInfo(this, item));
							}
							return;
						}
					}
					// Any other item is read from its URL by FileInfoTask.
					FileInfoTask infoTask = new FileInfoTask(callback);
					trackInfoTask = infoTask;
					infoTask.execute(new String[]{item.url});
					return;
				}
				// No pending item means nothing to look up; Audio505721ShowTrackInfoError is
				// posted instead.
				if (handler != null) {
					handler.post(new Audio505721ShowTrackInfoError(this));
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Back from the write-settings screen: if permission is now granted and a request is pending,
	 * go on to the storage step; otherwise drop the request.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestPermissionForAction(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Without a TelephonyManager the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * a phone when setting the ringtone; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setRingtoneFor(int trackPosition, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem currItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
				if (currItem != null) {
					if (currItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_ITEM", currItem);
							intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Any type other than ringtone, alarm or notification throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}
	
	/**
	 * Builds "title (album, artist, year)" from the parts present, appends the URL for remote
	 * items, and falls back to the URL alone when there is no title; a non-empty result is wrapped
	 * in the listening_to string. Example: title "Song", album "LP", year "1999", no artist gives
	 * "Song (LP, 1999)". An item with neither title nor URL, or a null item, gives "".
	 */
	private String buildShareText(AudioItem item) {
		String shareIntro = "";
		if (item != null) {
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					titleText += " (";
					if (haveAlbum) {
						titleText += album;
						if (haveArtist) {
							titleText += ", " + artist;
						}
						if (haveYear) {
							titleText += ", " + year;
						}
					}
					else
					if (haveArtist) {
						titleText += artist;
						if (haveYear) {
							titleText += ", " + year;
						}
					}
					else
					if (haveYear) {
						titleText += year;
					}
					titleText += ")";
				}
				
				shareIntro = titleText;
				if (item.isRemote()) {
					if (shareIntro.length() > 0) {
						shareIntro += " ";
					}
					shareIntro += item.url;
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					shareIntro = item.url;
				}
			}
		}
		if (shareIntro.length() > 0) {
			shareIntro = getString(R.string.listening_to, shareIntro);
		}
		return shareIntro;
	}
	
	/**
	 * Handles the control buttons. Play sends the playlist's current index, or 0 without a
	 * playlist. Prev and next go through the service when it plays this playlist and otherwise
	 * just move this playlist's index and redraw the rows.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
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
				// Skip current or previous track 
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Skip current or next track 
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					updateShuffleIndicatorAndSave(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					updateShuffleIndicatorAndSave(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Toggle repeat
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
	    		case OFF:
	    			updateRepeatIndicatorAndSave(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	    			updateRepeatIndicatorAndSave(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
	    			updateRepeatIndicatorAndSave(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		default:
	    			break;
	    		}
			}
		}
	}
	
	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
  	  if (refreshMenuItem != null) {
    	  android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    	  startProgressWhenReady = false;
  	  }
  	  else {
  		  startProgressWhenReady = true;
  	  }
	}
	
	private void hideRefreshItem() {
  	  if (refreshMenuItem != null) {
	      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
  	  }
  	  startProgressWhenReady = false;
	}
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Reconciles the cache service's records with this playlist off the main thread and returns a
	 * Boolean saying whether anything changed; onPostExecute then redraws the rows unless the task
	 * was cancelled. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
    	Audio505721 activity;
    	
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
		    if (!isCancelled() && changed && activity.recyclerView != null) {
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
		    }
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
		    Playlist playlist = activity.playlist; 
		    if (playlist != null && activity.audioCacheService != null) {		    	
		    	boolean keepCache = CacheSettings.isCacheEnabled();
		    	boolean autoDownload = CacheSettings.isAutoDownload();
	    		if (activity.audioService != null) {
			    	// When this playlist is not the service's, currItem is AudioItem.empty()
			    	// instead of the playing item, and the checks below treat no row as current.
			    	boolean thisPlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
			    	AudioItem currItem = thisPlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
			    	int size = activity.playlist.size();
			    	for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playItem = activity.playlist.getItem(i);
						if (playItem != null) {
					        String url = playItem.url;
					        boolean currTrack = playItem.isSameAs(currItem);
					        
							if (activity.audioCacheService.isTracked(url)) {
					        	CacheItem info = activity.audioCacheService.getCacheItem(url);
					        	// A record flagged as cached is unflagged when caching is off or
					        	// the file is gone; a DOWNLOADED record not yet flagged is flagged
					        	// if caching is on and the file exists, and reset to NONE
					        	// otherwise.
					        	if (info.cached) {
					        		if (!(keepCache && activity.hasCachedFile(info.path))) {
					        			// Untrack
					        			activity.audioCacheService.setCacheFlag(url, false);
										changed = true;
					        		}
					        	}
					        	else if (info.state == CacheItem.CacheState.DOWNLOADED) {
					        		if (keepCache && activity.hasCachedFile(info.path)) {
					        			// Track it
					        			activity.audioCacheService.setCacheFlag(url, true);
					        		}
					        		else {
					        			// Reset state
					        			activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
					        		}
									changed = true;
					        	}
					        	
					        	// With auto-download on, queued cacheable non-live items start
					        	// downloading; a record still PLAYING or STREAMING that is not the
					        	// service's current track is set to STOPPED.
					        	CacheItem.CacheState oldState = info.state;
				        		if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
				        			if (playItem.isCacheable() && !playItem.source.isLive()) {
						        		activity.audioCacheService.download(playItem.url);
				        			}
				        		}
					        	else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
					        			&& (!thisPlaylistIsCurrent || !currTrack)) {
				        			// Reset items that are no longer playing
				        			activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
				        			changed = true;
					        	}
					        }
					        
					        // Sync currently playing state
					        if (thisPlaylistIsCurrent && currTrack) {
					        	if (activity.audioService.isPlaying()) {
					        		if (activity.audioService.isStreaming()) {
					        			activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
					        		}
					        		else {
					        			activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
					        		}
									changed = true;
					        	}
					        	else if (activity.audioService.isPaused()) {
				        			activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
									changed = true;
					        	}
					        }
						}
			        } // Each track in the playlist
				}
				else {
					// Without the audio service, only sync the cached files
					int size = activity.playlist.size();
			    	for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playItem = activity.playlist.getItem(i);
						if (playItem != null) {
							String url = playItem.url;
		
							if (activity.audioCacheService.isTracked(url)) {
					        	CacheItem info = activity.audioCacheService.getCacheItem(url);
					        	if (info.cached) {
					        		if (keepCache && activity.hasCachedFile(info.path)) {
					        			// Rows whose record already agrees are skipped with
					        			// continue, so changed is set only when a flag or state
					        			// was written.
					        			continue;
					        		}
					        		// Untrack
				        			activity.audioCacheService.setCacheFlag(url, false);
					        	}
					        	else {
					        		if (info.state != CacheItem.CacheState.DOWNLOADED) {
					        			continue;
					        		}
					        		if (keepCache && activity.hasCachedFile(info.path)) {
					        			// Track it
					        			activity.audioCacheService.setCacheFlag(url, true);
					        		}
					        		else {
					        			// Reset state
					        			activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
					        		}
					        	}
								changed = true;
							}
						}
					}
	    		}
		    }
		    return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}		

	}

	/**
	 * Re-finds the seek bar and draws the controls from the service. When the service is missing
	 * or plays another playlist, everything is reset to zero and "no track". Otherwise the bar's
	 * maximum is the duration, a position or duration of -1 shows 0:00, and a playing track
	 * schedules progressUpdater one second later.
	 */
	private void bindPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null
					|| !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
	            seekBar.setProgress(0);
				
				setPlayPauseVisibility(false);
	
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when titleView was dropped, no title is recorded,
					// or it reads "no track", so a status text set by a broadcast survives a
					// rebind.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

		            int curPos = audioService.getPosition();
	                if (curPos != -1) {
			            seekBar.setProgress(curPos);
			            setCurrentTime(TimeFormatter.format(curPos));
		            } else {
			            seekBar.setProgress(0);
			            setCurrentTime("0:00");
		            }

					int duration = audioService.getDuration();
	                if (duration != -1) {
	        			setTotalTime(TimeFormatter.format(duration));
	                } else {
	        			setTotalTime("0:00");
	                }

			        if (audioService.isPlaying()) {
			            seekBar.postDelayed(progressUpdater, 1000);
			        }
				} else {
		            seekBar.setProgress(0);
				}
				
		        // User drags seek the service only while it plays this playlist, though the
		        // elapsed-time label follows the thumb regardless.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
		                if (fromUser && audioService != null) {
		                	if (isPlayingCurrentPlaylist()) {
		                		audioService.seekTo(progress);
		                	}
		    				setCurrentTime(TimeFormatter.format(progress));
		                }
		            }
		
					@Override public final void onStartTrackingTouch(SeekBar sBar) { }
					@Override public final void onStopTrackingTouch(SeekBar sBar) { }
				});
				setPlayPauseVisibility(audioService.isPlaying());
			}
		}
    }
	
	/**
	 * Sends a LOAD request for this screen's playlist file with the given age limit;
	 * PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcast that answers it.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.action.LOAD", null, this, Audio505721_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505721_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Publishes this playlist through setSharedPlaylist before sending the SAVE intent for its
	 * file.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505721.PlaylistManager.action.SAVE", null, this, Audio505721_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505721_playlist.json");
		Audio505721_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Updates the bar and label from the service and re-posts itself every second while the
	 * service plays; it stops on its own once playback stops, and bindPlaybackUi starts it again.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
	            if (seekBar != null) {
		            int position = audioService.getPosition();
		            if (position != -1) {
		                seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.format(position));
		            } else {
		                seekBar.setProgress(position);
			            setCurrentTime("0:00");
		            }
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
		            return;
	            }
	            isSeekBarRebindNeeded();
        	}
        }
    };
	
	/**
	 * Shows pause and hides play only when isPlaying is true and the service is playing this
	 * playlist; e.g. with another screen's playlist playing, play stays visible here.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		boolean isPlayingRightPlaylist = false;
		if (isPlaying) {
			isPlayingRightPlaylist = isPlayingCurrentPlaylist();
		}
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (isPlayingRightPlaylist) {
		        playButton.setVisibility(View.GONE);
	        }
	        else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (isPlayingRightPlaylist) {
		        pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }
    
    /**
     * SHUFFLE tints the button with selectedColor; every other order restores the plain shuffle
     * icon in defaultColor.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
			switch (playbackOrder) {
			case SEQUENTIAL:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			}
    	}
    }
    
    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain icon; both use
     * selectedColor, which replaces the earlier theme-color filter for ALL_TRACKS. OFF and any
     * other value use defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
	        	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
        		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
	        	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
	        	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;				
			}
    	}
    }

    /**
     * Reuses one Toast, setting its text each time; null or empty messages show nothing.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
	    	}
    	}
    }
    
    private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
    }

    private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
    }
    
    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
		if (titleView == null) {
		    titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
    }
    
	/**
	 * Acts only after setCurrentTime has looked up currentTimeView; it then stops the blinker and
	 * leaves the label visible.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekAndTime() {
        if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
        	seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
	}

	// Checks that a cached file exists for the given cache path
	private boolean hasCachedFile(String path) {
		// False for a null or empty path or an unbound cache service; otherwise the path is
		// resolved by the cache service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	// Moves the service's current track over to the given playlist and hands that playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist the new one is handed over directly. If the service's
			// playlist does not match this screen's current one, the new one replaces it only when
			// the two are the same playlist, keeping the playing track: the service's index is
			// used when its item is the playing item, else that item is looked up in the new
			// playlist by item and then by URL.
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it is handed
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private static boolean isPlaybackUiRefreshNeeded() {
		return true;
	}

	private static boolean isSeekBarRebindNeeded() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	/**
	 * Null while unregistered; onStart registers a receiver only when its field is null, and
	 * onStop clears it after unregistering.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	static {
		featureChecker = new MivorioActivity.FeatureChecker();
	}
}
