/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives a bound AudioService by sending it start-service intents. It redraws
 * the controls from the service's local broadcasts. The playlist is either built in place from
 * resource arrays or loaded, expanded and saved in the background by Audio505701_PlaylistManager;
 * that manager returns its result through a static current playlist and a broadcast. Shuffle and
 * repeat modes are stored in a named preferences file and pushed into both the local playlist and
 * the service's. Binding and receiver registration happen in onStart and are undone in onStop.
 * Context-menu items route a track to sound-setting (behind storage and write-settings permission
 * steps), sharing, cache actions or a track-info dialog filled by background tasks.
 */
package com.mivorio.dev794332.app946720;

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

public class Audio505701 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	static private boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" feature is on for
	 * this activity.
	 */
	private static MivorioActivity.FeatureChecker featureChecker = new MivorioActivity.FeatureChecker();

	/**
	 * Two managed dialog ids: DIALOG_FINDING_TRACK_INFO is the indeterminate progress dialog shown while
	 * metadata is fetched, and DIALOG_TRACK_INFO is the result dialog that replaces it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FINDING_TRACK_INFO = 3;

	/**
	 * Receives the audio service's local broadcasts, registered in onStart and unregistered in
	 * onStop, and maps playback state, position, now-playing text and errors onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When the service is playing some other playlist, every broadcast is ignored, so the
			// controls here only ever reflect this activity's playlist.
			if (!isPlaylistInService()) {
				return;
			}
			if ("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names no PlaybackState
				// constant, so every STATE_CHANGED broadcast must carry a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A new track is loading: the title comes from the service, the pause button is
				// shown, the blinker is stopped and the seek bar and time are reset to zero.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The play button is shown again and the blinker is started, so the current-time
				// text flashes for as long as playback stays paused.
				case Paused:
					setPlayPauseVisible(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// refreshPlayerState rereads duration and position and, because the service is now
				// playing, starts the one-second progress poll.
				case Playing:
					refreshPlayerState();
					setPlayPauseVisible(true);
					stopBlinking();
					break;
				case Stopped:
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlinking();
					// Any track title is blanked on stop, but the no_track message is left in
					// place so that it stays readable.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				}
				// Every state change redraws the list so that rows can show which item is current
				// and how it is playing; recyclerView is assumed to be set, as onCreate always
				// does.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra feeds both the seek bar and the time text, so the seek
					// bar's max must be in the same unit, which refreshPlayerState takes from
					// getDuration.
					int currentPosition = intent.getIntExtra("com.mivorio.dev794332.app946720.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes no_track. A real text that arrives while the
				// service is stopped and the title already shows something else is blanked, the
				// same way the Stopped case does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev794332.app946720.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE");
				// Errors reuse the title slot; a broadcast with no message leaves the title
				// unchanged.
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio505701_PlaylistManager; the finished playlist itself is fetched from the manager's
	 * static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced because it compares the service's
				// playlist with the old local one. It is true when the service has no playlist or
				// already holds this one, and only then is the new playlist handed to the service
				// below.
				boolean handToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes come from preferences, not from the loaded file, so the user's latest
				// shuffle and repeat choices override whatever the saved playlist held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio505701_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// Copies the service's current index and playback state into the fresh
					// playlist, so the row that is playing stays marked after a reload.
					updatePlaylistFromService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the playlist back through the manager so that the stored file picks
					// up the modes just applied.
					savePlaylist();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerState();
					// After refreshing, a paused service in this playlist restarts the blinker,
					// matching what the Paused broadcast would have done.
					if (audioService != null && isPlaylistInService()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: the playlist is rebuilt from resources by the manager,
				// which answers later with PLAYLIST_EXPANDED or an ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED, minus the save, because expandPlaylist
				// asks the manager to save after expanding. The refresh indicator is hidden
				// whether or not a playlist came back.
				boolean handToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio505701_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					updatePlaylistFromService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name. Only a failed expansion changes
					// the UI, by stopping the refresh indicator that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev794332.app946720.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with this playlist and with the
	 * service's playback state. It returns a Boolean saying whether anything changed, which
	 * onPostExecute uses to redraw the list. The activity field must be set before execute, since
	 * doInBackground dereferences it right away.
	 */
	final class CacheSyncTask extends AsyncTask {
	
		Audio505701 activity;
	
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean valueChanged = false;
	
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
	
				boolean isCachingEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownload();
	
				if (activity.audioService != null) {
					// If the service is playing another playlist, AudioItem.empty() is used as the
					// current item. Every playback-state step below is also gated on
					// servicePlaylistMatches.
					boolean servicePlaylistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int n = activity.playlist.size();
					// The loop checks isCancelled on every item, so the cancel(true) in onStop
					// ends a long pass early.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						boolean isCurrentItem = item.isSameAs(currentItem);
	
						if (activity.cacheService.isTracked(uri)) {
							CacheItem ci = activity.cacheService.getCacheItem(uri);
	
							// Unpinned DOWNLOADED entries are pinned when their file still exists,
							// or reset to NONE when it is gone. Pinned entries are unpinned when
							// the file is missing. With caching disabled every file counts as
							// missing, so all entries fall back.
							if (!ci.cached) {
								if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = (isCachingEnabled ? isCachedFile(activity, ci.path) : false);
									if (isValid) {
										activity.cacheService.setCacheFlag(uri, true);
									} else {
										activity.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
									}
									valueChanged = true;
								}
							} else {
								boolean isValid = (isCachingEnabled ? isCachedFile(activity, ci.path) : false);
								if (!isValid) {
									activity.cacheService.setCacheFlag(uri, false);
									valueChanged = true;
								}
							}
	
							CacheItem.CacheState state = ci.state;
							// With auto-download on, QUEUED entries start downloading, except
							// invalid items and live streams, which cannot be cached.
							if (isAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.source.isLive()) {
									activity.cacheService.download(item.url);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!servicePlaylistMatches || !isCurrentItem) {
									activity.cacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
									valueChanged = true;
								}
							}
						}
	
						// The current item is then stamped from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves its state
						// untouched.
						if (servicePlaylistMatches) {
							if (isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
									}
									valueChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
									valueChanged = true;
								}
							}
						}
					}
					
				} else {
	
					// With no audio service bound, only the pin and file-existence check runs;
					// playback markers are left alone.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
	
						if (activity.cacheService.isTracked(uri)) {
							CacheItem ci = activity.cacheService.getCacheItem(uri);
	
							if (!ci.cached) {
								if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = (isCachingEnabled ? isCachedFile(activity, ci.path) : false);
									if (isValid) {
										activity.cacheService.setCacheFlag(uri, true);
									} else {
										activity.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
									}
									valueChanged = true;
								}
							} else {
								boolean isValid = (isCachingEnabled ? isCachedFile(activity, ci.path) : false);
								if (!isValid) {
									activity.cacheService.setCacheFlag(uri, false);
									valueChanged = true;
								}
							}
	
						}
					}
	
				}
	
			}
			return new Boolean(valueChanged);
		}
	
		@Override
		protected void onCancelled() {
		}
	
		@Override
		protected void onPostExecute(Object result) {
			boolean valueChanged = (Boolean) result;
	
			// A cancelled task never touches the adapter, even if it finished its work.
			if (isCancelled()) {
				return;
			}
	
			if (valueChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	
	}

	/**
	 * True only when a cache service is bound, the path is non-empty and the file at the path the
	 * cache service resolves exists. For example, a null or "" path returns false without touching
	 * the file system.
	 */
	private static boolean isCachedFile(Audio505701 activity, String filePath) {
		if (activity.cacheService != null) {
			if (filePath != null && filePath.length() > 0) {
				File cachedFile = new File(activity.cacheService.getCachePath(filePath));
				if (cachedFile.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves the service's position into a newly loaded playlist and then hands that playlist to
	 * the service. Callers assign the playlist field first, so the parameter and this.playlist are
	 * the same object. If the service holds a different playlist, it returns before setPlaylist,
	 * so foreign playback is never replaced.
	 */
	private void updatePlaylistFromService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's index is trusted only if the item it points to is the
					// service's current item. Otherwise the current item is searched in the new
					// list, first by item and then by URL. For example, a stale index 3 with the
					// current item found at 5 sets index 5. A result of -1 fails isValidIndex and
					// leaves the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Inflated in onCreateDialog for the result dialog; onSaveInstanceState reads its scroll
	 * view's offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved across recreation and reapplied by a posted scrollTo
	 * in onPrepareDialog; it is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the result dialog's content and are saved in the bundle. A null or
	 * empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is restored from the bundle, and when it is present
	 * there onCreate loads the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * isNewStatsUrl compares an item's URL against this value, and a match skips the Shoutcast fetch;
	 * it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadStatsUrl;
	/**
	 * Result of Playlist.isExpandable. When true, the playlist goes through the manager's
	 * load, expand and save path instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are ready; refreshAdapter and
	 * onServiceConnected consume it.
	 */
	private boolean pendingPlay;
	private boolean retainingConfig;
	/**
	 * Stays -1 until onCreate picks it; it selects the name that the share fallback text uses.
	 */
	int appLabelRes = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh indicator that came before the menu item existed;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved in the bundle.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Pending sound-setting request: the type is 1 for ringtone, 2 for notification or 3 for
	 * alarm, and the value is the track index. Both are -1 when nothing is pending, and both
	 * survive the permission and settings round trips until the final step clears them.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestValue = -1;
	private DialogHolder metadataLoader;
	private PlaybackType playerType = PlaybackType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int textColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is issued, so a second onStart does not bind
	 * again before the connection arrives. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int toolbarColor;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask activeTask;
	private boolean cacheBound;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so its posts run on the main thread; task
	 * callbacks use it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();
	/**
	 * Taken from the "AutoPlayTrack" extra and set back to -1 once used.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Last text written to the title. It is kept even when the view is missing, saved and
	 * restored, and compared with no_track to decide when the title may be overwritten.
	 */
	private String statusText;
	private int rotation = -1;

	@Override
	protected boolean isParentReachable() {
		return featureChecker.isEnabled(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio505701_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Set-up order: controls are inflated and wired, the list is created, saved state is restored,
	 * and then the playlist is obtained in one of three ways. Colors come last so that they tint
	 * the views inflated above.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio505701_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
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
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Later methods dereference recyclerView without null checks, so R.layout.audio_main must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = ResourceUtils.getAppLabelRes(this);
		}

		// A track-info fetch that was still running when state was saved forces a fresh playlist
		// load below.
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlay = false;
		// While the manager is already busy, only a fresh start re-reads the expandable flag; the
		// running request's broadcast will deliver the playlist. An expansion in progress gets its
		// indicator back.
		if (Audio505701_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// The chained assignment sets needRefreshAction and playlistExpandable to the same
				// isExpandable result.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio505701_track_types, R.array.Audio505701_track_files);
			}
			if (Audio505701_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio505701_track_types, R.array.Audio505701_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 3600 * 1000 = 86,400,000 ms, or 24 hours. A max age of 0 is used when the
				// info dialog was showing or a fetch was pending.
				long maxAge = (showingTrackInfo || restoredTrackInfo ? 0 : 24 * 3600 * 1000);
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays with
				// auto-save and the stored modes. Its initial id is the class name, the same id
				// expandPlaylist uses.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio505701/playlist_946720_794332_505701";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withTracks(this, R.array.Audio505701_track_files, R.array.Audio505701_track_titles, R.array.Audio505701_track_descriptions, R.array.Audio505701_track_types);
				trackBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				trackBuilder.playbackOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.initialPlaylistId = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * A color of -1 means the text color comes from the toolbar theme; any other value is used as
	 * the text color. The icon color is a darker variant derived from the theme and the text
	 * color. Transport buttons and texts take the text color, while shuffle and repeat take the
	 * icon color that the update methods use for the inactive look. If the theme attribute
	 * resolves to 0, the previous text color is kept.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeResource(this, toolbarTheme));
			}
		} else {
			textColor = color;
		}

		iconColor = textColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getDarkColor(ThemeUtils.getThemeResource(this, toolbarTheme), textColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(textColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(textColor);
		}
	}

	/**
	 * -1 means no swatch color, so the controls' background is left as it is; presetColor goes to
	 * applyColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int presetColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(presetColor);
	}

	/**
	 * Each step is guarded so that repeated start and stop cycles do not bind or register twice;
	 * onStop nulls the receivers and resets the flags. refreshPlayerState can run before the
	 * service connects, and then the controls show the no_track state until onServiceConnected
	 * refreshes them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev794332.app946720.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev794332.app946720.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app946720.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev794332.app946720.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlayerState();
	}

	/**
	 * When coming back from a stopped state, the manager's status decides the next step: EXPANDED
	 * expands again, and SAVED reloads with the 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio505701_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000);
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
	 * Runs on every pause, so the scroll position and current track are saved even if the activity
	 * is then killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync pass,
	 * unbinds and unregisters. titleView and seekBar are nulled so that the next refresh looks
	 * them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio505701_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {

		// Cancels a running info fetch so that its callback cannot post dialog work after
		// destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is stored only while the info
	 * dialog is showing; otherwise onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStatsUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays named in the extras and to
	 * save it afterwards. The manager's static current playlist is first set to a playlist built
	 * without tracks that carries the file name, modes and the class-name id. The refresh
	 * indicator stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505701_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio505701/playlist_946720_794332_505701";
		playlistBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		playlistBuilder.playbackOrder = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.initialPlaylistId = getClass().getName();
		Audio505701_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505701_track_files);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505701_track_titles);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505701_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505701_track_types);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505701_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and swaps in the playlist later. It then scrolls to the
	 * "listIndex" saved by savePlaybackState and settles any pending autoplay request.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio505701));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int saved = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(saved);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay only starts when the service is stopped, or paused on another playlist; it
			// never interrupts anything that is playing. The index is consumed either way.
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (pendingPlay) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			// Cleared once both the playlist and the service exist, even if the play condition
			// failed.
			pendingPlay = false;
		}
	}

	/**
	 * Negative positions come from rows without a valid adapter position and are ignored.
	 */
	@Override
	public final void onPlaylistItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track as current, hands the playlist to the service and sends a play intent
	 * carrying TRACK_INDEX. Nothing is sent if the adapter has no item at that index or no service
	 * is bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing titleView makes refreshPlayerState rewrite the title, since it
				// overwrites only when titleView is null or the title is empty or no_track.
				titleView = null;
				// If the binding was lost, the same play intent is used to bind again;
				// onServiceConnected then performs the refresh.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerState();
				}
			}
		}
	}

	/**
	 * On connect, an empty service playlist receives this one. If the service already holds this
	 * playlist, the service's instance is adopted so that its current index and state win, and the
	 * adapter is pointed at it. A different playlist in the service is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerState();
			if (audioService != null && isPlaylistInService()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Unlike refreshAdapter, autoplay here does not check whether the service is
				// stopped or paused.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingPlay = false;
				} else if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is reset; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, mergeFromFile is called before switchCache, with two different
			// file names.
			cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.mergeFromFile("audio_cache.dat");
			cacheService.switchCache("Audio505701_cache.dat");
			activeTask = new CacheSyncTask();
			activeTask.activity = Audio505701.this;
			activeTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			metadataLoader = null;
		}
	};

	/**
	 * A named file, unlike getPreferences, which is keyed to this activity's class. Repeat and
	 * shuffle modes live here, while the list position and playback state go to the per-activity
	 * file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev794332.app946720.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service, the local playlist, the icon and preferences; commit writes
	 * synchronously. A null or empty msg, as the menu passes, shows no toast, while the repeat
	 * button passes one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Shuffling reorders the local playlist at once. The service's playlist is shuffled only when
	 * isSameItems reports it does not match this one, so a matching playlist that was just
	 * shuffled above is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String msg) {
		if (playlist != null) {
			playlist.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.playbackOrder = order;
				if (order == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameItems(this.playlist) : true)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(order);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The stored name defaults to OFF, and valueOf throws if an unknown name was stored. The later
	 * fallbacks run only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Mirrors getRepeatMode: the stored name defaults to SEQUENTIAL, and the playlist, then the
	 * service, then SEQUENTIAL are used only without preferences.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffle = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.playbackOrder;
			} else if (audioService != null) {
				shuffle = audioService.getPlaybackOrder();
			} else {
				shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in a very short window, and is stored
			// as 0 so that scrollToPosition gets a valid index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Share is shown as a toolbar action or removed. The refresh item is kept only for playlists
	 * that need it, and a spinner request recorded before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes; a repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem checkItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null)  {
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int repeatItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem checkItem = subMenu.findItem(repeatItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Refresh saves the scroll position first, because the adapter is rebuilt when the
		// expanded playlist arrives.
		case R.id.refresh: {
			savePlaybackState();

			expandPlaylist();

			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();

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

		// Repeat changes from the menu apply only when a playlist exists and otherwise fall
		// through to the base class.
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

		// With a track loaded, the text is the listening_to phrase with the now-playing title, or
		// empty when that title equals no_track, plus the URL when the current item is remote.
		// Otherwise the playlist's current item goes through buildShareText. An empty result falls
		// back to the phrase with the name picked by appLabelRes.
		case R.id.share: {
			String shareBody = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (title.equals(getString(R.string.no_track))) {
						shareBody = "";
					} else {
						shareBody = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					if (shareBody.length() > 0) {
						shareBody += " ";
					}
					shareBody += currentTrack.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareBody = buildShareText(playlist.getCurrentItem());
			}
			if (shareBody.length() == 0) {
				shareBody = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(shareIntent);
			handled = true;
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

		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Gate used by most UI updates: true only when both objects exist and the service holds this
	 * same playlist.
	 */
	private boolean isPlaylistInService() {
		return (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which is how
	 * onContextItemSelected recovers the track. The ringtone entry is offered only on devices with
	 * a phone radio.
	 */
	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int trackIndex) {

		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled) {
			if (isPhoneDevice()) {
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item ids are track indexes here, so -1 marks an item that did not come from
		// populateContextMenu.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		// Groups 1 to 3 share one flow: without write-settings access, the settings screen comes
		// first and onActivityResult resumes; then the storage permission is requested; then
		// setAsSound runs.
		case 1: {
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(1, trackIndex);
				} else {
					requestWriteSettings(1, trackIndex);
				}
			}
			break;
		}
		case 2: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(2, trackIndex);
				} else {
					requestWriteSettings(2, trackIndex);
				}
			}
			break;
		}
		case 3: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(3, trackIndex);
				} else {
					requestWriteSettings(3, trackIndex);
				}
			}
			break;
		}
		case 4: {
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String shareBody = buildShareText(item);
						if (shareBody.length() == 0) {
							shareBody = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}
		// Stores the item and shows the progress dialog; onPrepareDialog starts the actual fetch.
		case 6: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					item.source.isLive();
					pendingItem = item;
					showDialog(DIALOG_FINDING_TRACK_INFO);
				}
			}
			break;
		}
		// Downloads a cacheable track and plays it when done. The play intent carries the track,
		// playlist id, manager prefix, title and a pending load intent for the playlist file, and
		// it is wrapped in a PendingIntent.
		case 11: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isCacheable() && !item.source.isLive()) {
					// Fresh request codes keep the two PendingIntents distinct; PendingIntents
					// that match in request code and intent filter fields share one entry and
					// ignore the newer extras.
					int playIntentCode = IdGenerator.next();
					int loadIntentCode = IdGenerator.next();

					Playlist playlistToLoad = playlist;
					final String name = item.title;
	
					Intent audioServiceIntent = new Intent("com.mivorio.dev794332.app946720.audio.action.PLAY", null, this, AudioService.class);
					audioServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", trackIndex);
					audioServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
					if (playlistToLoad != null) {
						audioServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_ID", playlistToLoad.id);
					}
					audioServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_MANAGER_PREFIX", Audio505701_PlaylistManager.getActionPrefix());
					if (name != null && !name.isEmpty()) {
						audioServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.TITLE", name);
					}
	
					Intent loadIntent = Audio505701_PlaylistManager.createLoadIntent(this, "Audio505701_playlist.json");
					audioServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadIntentCode, loadIntent, 0));
	
					PendingIntent startAutoplayIntent = PendingIntent.getService(this, playIntentCode, audioServiceIntent, 0);
					if (startAutoplayIntent != null) {
						// A bound cache service takes the request directly; otherwise the same
						// request is sent to AudioCacheService as a DOWNLOAD intent with the
						// autoplay extras.
						if (cacheService != null) {
							cacheService.enqueueDownload(item.url, false, true, startAutoplayIntent);
						} else {
							Intent cacheServiceIntent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", item.url);
							cacheServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", true);
							cacheServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY_INTENT", startAutoplayIntent);
							startService(cacheServiceIntent);
						}
						String eventName = getEventName();
						String activityName = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
	
				}
			}
			break;
		}
		// Download without autoplay; invalid items and live streams are skipped.
		case 12: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isCacheable() && !item.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(item.url);
					} else {
						Intent cacheServiceIntent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", item.url);
						cacheServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.AUTOPLAY", false);
						startService(cacheServiceIntent);
					}
				}
			}
			break;
		}
		// Cancelling needs a bound cache service; without one, nothing happens.
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					cacheService.cancelDownload(item.url);
				}
			}
			break;
		}
		case 14: {
			playTrack(trackIndex);
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			break;
		}
		case 15: {
			playTrack(trackIndex);
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			break;
		}
		// Pause, and stop below, act only when the chosen row is the current track of the playlist
		// the service is holding.
		case 16: {
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentTrack(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentTrack(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}
		// For the current track in the service, playback seeks to 0 and the cache value is zeroed;
		// for any other track, only the cache value is zeroed. The list is redrawn only if
		// something changed.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setCacheValue(playlist.getUrl(trackIndex), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setCacheValue(playlist.getUrl(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteFromCache(item.url);
					} else {
						Intent cacheServiceIntent = new Intent("com.mivorio.dev794332.app946720.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", item.url);
						startService(cacheServiceIntent);
					}
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Every handled group returns true, even when its guards skipped the action.
		return true;
	}

	/**
	 * Stores the pending request and checks the storage permission. When it is already granted,
	 * the sound is set at once and the request cleared. Otherwise the request code is the type (1
	 * to 3), which onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void requestSoundPermission(int type, int value) {
		permissionRequestType = type;
		permissionRequestValue = value;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// When Android wants a rationale shown, the request is made only after the positive
			// button; a negative button or cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio505701.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionRequestValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestType = -1;
							permissionRequestValue = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Audio505701.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(value, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(value, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(value, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestType = -1;
			permissionRequestValue = -1;
		}
	}

	/**
	 * The same click listener object is given twice to the builder, so the choice has to be made
	 * inside it from the which argument, as both callers' switch statements do.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * The request code equals the type passed to requestPermissions. For example, ringtone on
	 * track 4 stores value 4 and requests code 1; a grant then calls setAsSound(4, TYPE_RINGTONE).
	 * An empty grantResults, from an interrupted request, is treated as a denial. The pending
	 * request is always cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestType = -1;
		permissionRequestValue = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult matches before moving on to the storage permission.
	 */
	private void requestWriteSettings(int type, int value) {
		permissionRequestType = type;
		permissionRequestValue = value;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app946720"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						permissionRequestValue = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestType = -1;
					permissionRequestValue = -1;
				}
			});
	}

	/**
	 * Before API 23, write-settings access has no runtime step, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog swap to the handler so that
	 * removeDialog and showDialog run on the main thread whatever thread the listener is called
	 * on.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_FINDING_TRACK_INFO);
					setStreamInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatsUrl(item.url);
				}
			});
		}
	}

	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * With stats, the title gains the station name after a blank line, and the Shoutcast block
	 * lists status, listeners, peak, max and bitrate one per line. Artist, album and year are
	 * blanked so that their sections stay hidden.
	 */
	private void setStreamInfo(AudioItem item, ShoutcastStats stats) {
		if (stats != null && stats != ShoutcastStats.empty()) {
			String newLine = System.getProperty("line.separator");
			if (stats.getName().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + stats.getName();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
					(stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
					getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null URL counts as not new, so it never starts a Shoutcast fetch.
	 */
	private boolean isNewStatsUrl(String url) {
		return (url != null && !url.equals(lastBadStatsUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState can
		// read its scroll offset; closing the dialog either way clears showingTrackInfo.
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
		}
		case DIALOG_FINDING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running task and removes the dialog so that the next showDialog
			// builds a fresh one. The progress dialog is removed only when a task is pending.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogIface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_FINDING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * onPrepareDialog runs on every showDialog call. For the result dialog it fills each section
	 * from the saved fields; for the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the new text has been laid
						// out; an immediate scrollTo could be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_FINDING_TRACK_INFO: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live items fetch Shoutcast stats unless their URL equals lastBadStatsUrl, in which
				// case the dialog opens with empty stats straight away.
				if (item.source.isLive()) {
					if (isNewStatsUrl(item.url)) {
						pendingItem = item;
						MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
							@Override
							public void onStatsDownloaded(ShoutcastStats stats) {
								showTrackInfo(item, stats);
							}
							@Override
							public void onUnparsedContent(String streamUrl, int failure) {
								if (failure == MetadataFetchTask.BAD_HTML || failure == MetadataFetchTask.NOT_HTML) {
									lastBadStatsUrl = streamUrl;
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ShoutcastStats.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfoLoaded(final TrackInfo info) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										// fall back to the playlist entry when no tags could be read
										AudioItem source = item;
										// removeDialog runs before showing the result, so a later
										// request builds a new progress dialog that goes through
										// onPrepareDialog again.
										removeDialog(DIALOG_FINDING_TRACK_INFO);
										trackInfoTitle = source.title;
										trackInfoAlbum = (info != null ? info.album : source.album);
										trackInfoArtist = (info != null ? info.artist : source.artist);
										trackInfoYear = (info != null ? info.year : source.year);
										trackInfoShoutcast = "";
										trackInfoDescription = source.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String assetPath = item.url;
							// A playlist folder is put in front of the asset name: folder "music"
							// and URL "a.mp3" open "music/a.mp3". A null or empty folder uses the
							// URL as it is.
							String folder = playlist.folder;
							if (folder == null || "".equals(folder)) {
							} else {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException ex) {
							// If the asset cannot be opened, the dialog still opens, filled from
							// the playlist entry's title and description.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_FINDING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any other non-live item is read by FileInfoTask from its URL.
						FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else {
				// Without a pending item, for example after it was cleared, an empty result dialog
				// replaces the progress dialog so that it is not left spinning.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_FINDING_TRACK_INFO);
							trackInfoTitle = "";
							trackInfoShoutcast = "";
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoDescription = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if access is now granted and a request is
		// pending, it continues to the storage-permission step; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestValue != -1) {
					requestSoundPermission(permissionRequestType, permissionRequestValue);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is excluded.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Needs external storage in the "mounted" state (Environment.MEDIA_MOUNTED) and a valid,
	 * non-live item. A ringtone is refused on devices without a phone radio. The item, playlist
	 * folder and type are then handed to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type) {
		boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (storageMounted) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted, and those are the only ones callers pass;
	 * any other value throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		String ringtoneType = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			ringtoneType = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneType = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}

	/**
	 * The title gets the non-empty artist, album and year in parentheses: title "Song", artist
	 * "A", no album, year "1999" gives "Song (A, 1999)". A playing item gets " " and its URL
	 * appended. With no title, the URL or "" is used. The result is always wrapped in the
	 * listening_to phrase.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					name += " (";
					if (haveArtist) {
						name += artist;
						if (haveAlbum) {
							name += ", " + album;
						}
						if (haveYear) {
							name += ", " + year;
						}
					} else if (haveAlbum) {
						name += album;
						if (haveYear) {
							name += ", " + year;
						}
					} else if (haveYear) {
						name += year;
					}
					name += ")";
				}
				shareText = (item.isRemote() ? (name.length() > 0 ? name + " " : name) + item.url : name);
			} else {
				String url = item.url;
				shareText = (url != null && url.length() > 0 ? item.url : "");
			}
		}
		if (shareText.length() > 0) {
			shareText = getString(R.string.listening_to, shareText);
		}
		return shareText;
	}

	/**
	 * Play sends the playlist's current index. Previous and next go through the service only when
	 * it holds this playlist; otherwise they move the local current item and redraw the list
	 * without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev794332.app946720.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistInService()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistInService()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// showing a toast at each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
			return;
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * applies it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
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
	 * Looks up the seek bar again each time, since onStop nulls it. With this playlist in the
	 * service, the max, position, times and title come from the service, and -1 for position or
	 * duration shows 0:00. A playing service starts the poll. Otherwise every control is reset to
	 * the no_track state.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistInService()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only overwritten when it needs a refresh or is empty or
					// no_track, so an error message or a blanked title is not replaced on every
					// refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only when it holds this playlist; the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistInService()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second case leads the
	 * receiver to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.action.LOAD", null, this, Audio505701_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505701_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev794332.app946720.Audio505701.PlaylistManager.action.SAVE", null, this, Audio505701_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app946720.PlaylistManager.extra.FILENAME", "Audio505701_playlist.json");
		// The playlist is put into the manager's static field before the service starts, so it is
		// there when the SAVE request is handled.
		Audio505701_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


/// MusicControlsUI

	private void setPlayPauseVisible(boolean playing) {
		// Exactly one of play and pause is visible: pause only while playing with this playlist in
		// the service. The buttons are looked up lazily if onCreate did not find them.
		boolean visible = (playing && isPlaylistInService());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the button with the text color, the active look; every other mode resets the
	 * drawable and uses the icon color.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the text color,
	 * and OFF uses the icon color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace the shown text instead of queuing several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the text can still be saved and
	 * restored.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up lazily because onStop nulls it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Stops the blinker and leaves the current time visible; it does nothing until
	 * setCurrentTimeText has found the time view.
	 */
	void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible; the tick rate is up to
	 * BlinkController.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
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

	/**
	 * Polls the position once a second and reposts itself only while the service is playing, so
	 * the loop ends on pause, stop or after onStop nulls the seek bar. A -1 position is passed on,
	 * and ProgressBar clamps it to 0.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playbackPosition = audioService.getPosition();
					if (playbackPosition != -1) {
						seekBar.setProgress(playbackPosition);
						setCurrentTimeText(TimeFormatter.format(playbackPosition));
					} else {
						seekBar.setProgress(playbackPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

}
