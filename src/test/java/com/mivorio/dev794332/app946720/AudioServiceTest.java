/*
 * Drives AudioService as screens and controls do: intents with its play, pause, stop, next and
 * previous actions are sent through startService, each followed by host.run so the service has
 * acted before the asserts. setUp takes the service from the host, records its local broadcasts in
 * arrival order and hands it a sequential three-track playlist built from Audio505725's arrays.
 * states() and lastPositionBroadcast() read those broadcasts. host.pass moves playback time on, so
 * positions and track ends are checked in exact milliseconds.
 */
package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private AppHost host;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		host = new AppHost().bindable(AudioService.class);
		service = host.get(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.mivorio.dev794332.app946720.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Kept in a field because the service moves its current index, which the tests read.
		playlist = build(Playlist.PlaybackOrder.SEQUENTIAL);
		service.setPlaylist(playlist);
	}

	/** A playlist built from Audio505725's arrays, as that screen builds it: asset, remote file, live stream. */
	private Playlist build(Playlist.PlaybackOrder order) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio505725/playlist_946720_794332_505725";
		builder.withTracks(context, R.array.Audio505725_track_files, R.array.Audio505725_track_titles,
				R.array.Audio505725_track_descriptions, R.array.Audio505725_track_types);
		builder.playbackOrder = order;
		builder.initialPlaylistId = "com.mivorio.dev794332.app946720.Audio505725";
		return builder.build();
	}

	private void send(String action) {
		context.startService(new Intent(action, null, context, AudioService.class));
		host.run();
	}

	/**
	 * TRACK_INDEX picks the row; sent for the track that is paused, it resumes rather than
	 * restarting, as pausesAndResumesWhereItWas shows.
	 */
	private void play(int index) {
		Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev794332.app946720.extra.TRACK_INDEX", index);
		context.startService(intent);
		host.run();
	}

	/**
	 * The STATE extra of each STATE_CHANGED in order, for example [Preparing, Playing] after one
	 * play.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra("com.mivorio.dev794332.app946720.extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * The position of the last POSITION_CHANGED, or -1 when none was sent.
	 */
	private int lastPositionBroadcast() {
		int position = -1;
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("POSITION_CHANGED")) {
				position = intent.getIntExtra("com.mivorio.dev794332.app946720.extra.SEEK_POSITION", -1);
			}
		}
		return position;
	}

	@Test
	public void playsTheChosenTrackAndReportsIt() {
		play(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Remote tone", service.getNowPlayingText());
		assertTrue(service.isStreaming());
		assertEquals(AppHost.TRACK_DURATION_MS, service.getDuration());
		assertEquals(List.of("Preparing", "Playing"), states());
		// The second broadcast recorded after play carries the now-playing text.
		assertEquals("Remote tone", broadcasts.get(1).getStringExtra("com.mivorio.dev794332.app946720.extra.NOW_PLAYING_TEXT"));

		host.pass(3000);
		// After host.pass(3000) both the service and its last position broadcast report 3000 ms.
		assertEquals(3000, service.getPosition());
		assertEquals(3000, lastPositionBroadcast());
	}

	@Test
	public void playsABundledAssetFromThePlaylistsFolder() {
		play(0);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertFalse(service.isStreaming());
	}

	@Test
	public void aLiveStreamHasNoDuration() {
		play(2);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void pausesAndResumesWhereItWas() {
		play(1);
		// Worked through: 2000 ms played, then 3000 ms paused keeps 2000; resumed for 1000 ms
		// gives 3000.
		host.pass(2000);
		send(service.getPauseAction());
		assertTrue(service.isPaused());
		host.pass(3000);
		assertEquals(2000, service.getPosition());
		play(1);
		assertTrue(service.isPlaying());
		host.pass(1000);
		assertEquals(3000, service.getPosition());
	}

	@Test
	public void stopsAndForgetsThePosition() {
		play(1);
		send(service.getStopAction());
		assertTrue(service.isStopped());
		// -1 marks no position once stopped, and no track is loaded.
		assertEquals(-1, service.getPosition());
		assertFalse(service.isTrackLoaded());
	}

	@Test
	public void seeksWithinTheTrack() {
		play(1);
		service.seekTo(7000);
		host.run();
		assertEquals(7000, service.getPosition());
		assertEquals(7000, lastPositionBroadcast());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// With OFF, next on the last index 2 stays at 2 and previous goes to 1; with ALL_TRACKS,
		// next from 2 wraps to 0 and previous from 0 wraps back to 2.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		send(service.getNextAction());
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getPrevAction());
		assertEquals(1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		send(service.getNextAction());
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getPrevAction());
		assertEquals(2, playlist.getCurrentIndex());

		// a track chosen by hand moves on even when one track repeats
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		send(service.getNextAction());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlaylistHandedOverBringsItsRepeatMode() {
		playlist = build(Playlist.PlaybackOrder.SEQUENTIAL);
		// Set on the playlist before the hand-over, with no setRepeatMode call, yet next from 2
		// wraps to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		play(2);
		send(service.getNextAction());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledOrderIsWalkedInItsOwnOrder() {
		playlist = build(Playlist.PlaybackOrder.SHUFFLE);
		service.setPlaylist(playlist);
		play(0);
		// Read before next: the test expects getItem(1) to be what follows index 0 in the shuffled
		// order.
		AudioItem second = playlist.getItem(1);
		send(service.getNextAction());
		assertEquals(second, service.getCurrentItem());
	}

	@Test
	public void movesOnAtTheEndOfATrackByTheRepeatMode() {
		play(0);
		// Ten ms past the track's length: sequential order moves from 0 to 1, ONE_TRACK replays 1,
		// and OFF on the last track 2 ends in Stopped.
		host.pass(AppHost.TRACK_DURATION_MS + 10);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.pass(AppHost.TRACK_DURATION_MS + 10);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		host.pass(AppHost.TRACK_DURATION_MS + 10);
		assertTrue(service.isStopped());
		assertEquals("Stopped", states().get(states().size() - 1));
	}
}
