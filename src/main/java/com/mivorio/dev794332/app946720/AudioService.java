/*
 * Drives a single MediaPlayer from action intents and reports through local broadcasts. A PLAY
 * naming a playlist it does not hold registers a receiver for that manager's broadcasts and fires
 * the load intent; once the manager hands the playlist over through handedPlaylist, the service
 * takes it and posts a deferred PLAY for trackIndex. play builds a fresh player and prepares it
 * asynchronously; onPrepared starts it, and a main-thread loop broadcasts the position each second
 * while Playing. onCompletion advances through the playlist or stops, and every state change goes
 * through setState, which also copies the state into the playlist.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist in the background with MediaPlayer. Screens bind to it (action START) and send it
 * the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports through local broadcasts. A PLAY for a playlist it
 * does not hold has that playlist's manager load it first. Commands that run later go through processCommand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Broadcast by name in EXTRA_STATE and copied into the playlist's playbackState by setState.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev794332.app946720.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/**
	 * Keys of the extras in the manager's failure broadcasts, read in onManagerBroadcast.
	 */
	private static final String EXTRA_MANAGER_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * The same id is used on each call, so every startForeground replaces the notification instead
	 * of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The playlist a manager finished last, handed over from its worker thread. */
	private static volatile Playlist handedPlaylist;

	/** Position to start the next track at, in milliseconds. */
	public int startIndex;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean playOnLoad;
	/**
	 * The index from the last PLAY intent; processCommand's PLAY, including the deferred one after
	 * a load, plays it.
	 */
	private int trackIndex;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; seekTo, getDuration and getPosition act on the
	 * player only while it is set.
	 */
	private boolean prepared;
	/**
	 * Records that startForeground was called, so stop removes the notification only then.
	 */
	private boolean foreground;

	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	/**
	 * Id of the playlist being loaded; manager broadcasts naming another id are ignored.
	 */
	private String pendingPlaylistId;
	private BroadcastReceiver managerReceiver;

	/**
	 * Reschedules itself every second only while Playing, so pausing or stopping ends the loop at
	 * its next run; releasePlayer also removes it.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				sendPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * Called from a manager's worker thread; the field is volatile so that onManagerBroadcast on
	 * the main thread sees the playlist.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Main-looper handler, so the position loop and deferred commands run on the same thread
		// as the commands that touch the player and state.
		handler = new Handler(Looper.getMainLooper());
		// The channel must exist on Android O and later before a notification can be posted on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder holds the service only through a WeakReference.
		return new AudioBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				// With no extra, the playlist's current index is used, or 0 when no playlist is
				// held.
				trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
				String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// A load happens only when both the id and the load intent are given and the id
				// differs from the held playlist's; trackIndex is already stored for the PLAY that
				// follows the load.
				if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
					loadPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
					return START_NOT_STICKY;
				}
			}
			// Every other action, and a PLAY for the playlist already held, runs at once.
			processCommand(action);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopManagerListening();
		// Drops pending position updates and deferred commands so that none runs on the destroyed
		// service.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	/** Runs one of the actions; PLAY plays the track at the last index given. */
	void processCommand(String command) {
		if (ACTION_PLAY.equals(command)) {
			play(trackIndex);
		} else if (ACTION_PAUSE.equals(command)) {
			pause();
		} else if (ACTION_STOP.equals(command)) {
			stop();
		} else if (ACTION_PREV.equals(command)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(command)) {
			// NEXT plays only when advance reports that there is a track to move to.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
	}

	/** Has the playlist's manager load it, then plays trackIndex of it. */
	private void loadPlaylist(String playlistId, String managerPrefix, PendingIntent loadIntent) {
		// Replaces the receiver of any earlier pending load, so only the latest load is listened
		// for.
		stopManagerListening();
		pendingPlaylistId = playlistId;
		// Action names come from the manager's prefix: a prefix "p." gives
		// "p.broadcast.PLAYLIST_LOADED".
		final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onManagerBroadcast(loaded.equals(intent.getAction()), intent);
			}
		};
		IntentFilter filter = new IntentFilter(loaded);
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(managerReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent will never be answered, so listening ends and an error is
			// reported.
			stopManagerListening();
			sendError(getString(R.string.error_loading_playlist));
		}
	}

	private void onManagerBroadcast(boolean loaded, Intent intent) {
		Playlist.prepare();
		Playlist handed = handedPlaylist;
		// A LOADED broadcast is accepted only when the handed playlist has the pending id; any
		// other LOADED is ignored and listening goes on.
		if (loaded && handed != null && pendingPlaylistId.equals(handed.id)) {
			stopManagerListening();
			setPlaylist(handed);
			// PLAY is posted rather than run, so it runs after the receiver returns.
			handler.post(new DeferredCommand(this, ACTION_PLAY));
		} else if (loaded) {
			return;
		} else {
			String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
			String playlistId = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
			// Broadcasts that name another playlist are ignored; ones with no id count as being
			// about this load.
			if (playlistId != null && !playlistId.equals(pendingPlaylistId)) {
				return;
			}
			// A missing status counts as UNKNOWN, which falls to the default branch and fails the
			// load.
			switch (status == null ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(status)) {
			case ERROR_SAVING:
				// a save of the manager's failed, not this load
				return;
			case ERROR_LOADING:
			case ERROR_EXPANDING:
			default:
				stopManagerListening();
				sendError(getString(R.string.error_loading_playlist));
				break;
			}
		}
	}

	private void stopManagerListening() {
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// An out-of-range index falls back to the first track: index 7 of a 5-track playlist plays
		// track 0.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// Resumes a paused track in place: with the same index and a live player, playback
		// continues from the paused position without preparing again.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && player != null) {
			player.start();
			startForegroundNotification();
			setState(PlaybackState.Playing);
			handler.post(positionUpdater);
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released before the new one is made, and the listeners route its
		// callbacks to this service.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// An asset path is joined to the playlist's folder: folder "rock" and url "a.mp3"
				// give "rock/a.mp3"; an empty or null folder uses the url alone.
				String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(item.url);
			}
			// Returns at once; onPrepared starts the playback.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// On failure the new player is dropped and the state is set to Stopped; TRACK_CHANGED
			// is not sent.
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_playing_track, item.title));
			return;
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(text);
		setState(PlaybackState.Preparing);
		// The service goes foreground while still Preparing, not only once playing.
		startForegroundNotification();
	}

	private void pause() {
		// Pause acts only while Playing; the position loop then ends by itself, and the
		// notification stays up.
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		stopSelf();
	}

	private void releasePlayer() {
		// The position loop is removed first, so that it never reads a released player.
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// startIndex is applied once and zeroed, so later tracks start at their beginning.
		if (startIndex > 0) {
			mediaPlayer.seekTo(startIndex);
			startIndex = 0;
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		handler.post(positionUpdater);
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		sendPosition();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// At the end of a track the playlist advances with TRACK_END; when it reports no next
		// track, the service stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = getCurrentItem();
		stop();
		sendError(getString(R.string.error_playing_track, (item != null) ? item.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// This service always reports player type 0.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPosition() {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	/** The ongoing notification while a track is loaded; it opens the app. */
	private void startForegroundNotification() {
		// When the package has no launch intent, the notification is built without a content
		// intent.
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setContentIntent((launch != null) ? PendingIntent.getActivity(this, 0, launch, 0) : null)
				.build();
		startForeground(NOTIFICATION_ID, notification);
		foreground = true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the current track comes from the web rather than from the app. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// False while Stopped or with no current item; otherwise true for any non-asset source.
		return state != PlaybackState.Stopped && item != null && !item.isAsset();
	}

	public boolean isTrackLoaded() {
		return state != PlaybackState.Stopped && getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return (item != null && item.title != null) ? item.title : "";
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public void seekTo(int position) {
		// Seeks before prepare are ignored; a seek that completes broadcasts the new position
		// through onSeekComplete.
		if (player != null && prepared) {
			player.seekTo(position);
		}
	}

	/** The current track's length in milliseconds; -1 while unknown or for a live stream. */
	public int getDuration() {
		AudioItem item = getCurrentItem();
		// Live sources report -1 even once prepared.
		return (player != null && prepared && item != null && !item.source.isLive()) ? player.getDuration() : -1;
	}

	/** The position in the current track in milliseconds; -1 while none is loaded. */
	public int getPosition() {
		return (player != null && prepared) ? player.getCurrentPosition() : -1;
	}

	/**
	 * These getters return the same action strings onStartCommand matches, for screens to send
	 * back.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Runs a command through processCommand later, on the service's handler. */
	private static final class DeferredCommand implements Runnable {
		/**
		 * Holds the service strongly until the posted command has run.
		 */
		final AudioService service;
		final String argument;

		DeferredCommand(AudioService service, String argument) {
			this.service = service;
			this.argument = argument;
		}

		@Override
		public final void run() {
			service.processCommand(argument);
		}
	}
}
