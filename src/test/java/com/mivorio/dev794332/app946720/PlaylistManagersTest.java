/*
 * Tests the five per-screen playlist manager services through the channels their screens use:
 * action intents sent with startService, local broadcasts collected into received, and each
 * manager's static playlist setter, getter and status. Screen bundles one manager's class, number
 * and those static accessors, and derives its action prefix and file name from the number, so one
 * loop covers S01 to S25. Requests carry the file name; await runs the host until that screen's
 * named broadcast has arrived and returns the first one. A MediaServer on the port of
 * R.string.media_server serves stubs/www for expansions; some tests stop it or listen on its port
 * with a socket that never answers.
 */
package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.stubs.MediaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five playlist managers, driven as their screens drive them: intents, local broadcasts, static hand-over, status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	private static final String APP = "com.mivorio.dev794332.app946720.";
	/**
	 * Every extra key starts with this, for example EXTRA + "FILENAME"; BROADCASTS are the five
	 * actions each screen's receiver listens for.
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

	/** A screen's side of its manager: the manager and its static playlist hand-over and status. */
	private static final class Screen {
		final String number;
		final Class<?> manager;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Function<ContextWrapper, PlaylistStatus> status;

		Screen(String number, Class<?> manager, Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
			this.number = number;
			this.manager = manager;
			this.set = set;
			this.get = get;
			this.status = status;
		}

		/**
		 * For number 505725 this is APP + "Audio505725.PlaylistManager.", which request and find
		 * extend with action. or broadcast. and a name; file() gives Audio505725_playlist.json.
		 */
		String prefix() {
			return APP + "Audio" + number + ".PlaylistManager.";
		}

		String file() {
			return "Audio" + number + "_playlist.json";
		}
	}

	/**
	 * The managers name their static accessors differently, so the method references here let
	 * every test call set, get and status alike.
	 */
	private static final Screen S01 = new Screen("505701", Audio505701_PlaylistManager.class, Audio505701_PlaylistManager::setCurrentPlaylist, Audio505701_PlaylistManager::getCurrentPlaylist, Audio505701_PlaylistManager::getStatus);
	private static final Screen S06 = new Screen("505706", Audio505706_PlaylistManager.class, Audio505706_PlaylistManager::setPlaylist, Audio505706_PlaylistManager::getPlaylist, Audio505706_PlaylistManager::getStatus);
	private static final Screen S16 = new Screen("505716", Audio505716_PlaylistManager.class, Audio505716_PlaylistManager::setLastPlaylist, Audio505716_PlaylistManager::getLastPlaylist, Audio505716_PlaylistManager::getStatus);
	private static final Screen S21 = new Screen("505721", Audio505721_PlaylistManager.class, Audio505721_PlaylistManager::setSharedPlaylist, Audio505721_PlaylistManager::getSharedPlaylist, Audio505721_PlaylistManager::getStatus);
	private static final Screen S25 = new Screen("505725", Audio505725_PlaylistManager.class, Audio505725_PlaylistManager::setCurrentPlaylist, Audio505725_PlaylistManager::getCurrentPlaylist, Audio505725_PlaylistManager::getStatus);

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private final List<Intent> received = new ArrayList<>();
	private final String mediaServer = app.getString(R.string.media_server);
	private MediaServer server;

	@Before
	public void setUp() throws Exception {
		// The port comes from R.string.media_server, so the URLs in the screens' arrays reach this
		// server.
		server = MediaServer.start(new URL(mediaServer).getPort(), new File("stubs/www"));
		for (Screen screen : new Screen[] {S01, S06, S16, S21, S25}) {
			IntentFilter filter = new IntentFilter();
			for (String broadcast : BROADCASTS) {
				filter.addAction(screen.prefix() + "broadcast." + broadcast);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// One receiver per screen, all adding to the same list, so find must match the
			// screen's full action.
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			}, filter);
		}
	}

	@After
	public void tearDown() {
		stopServer();
	}

	private void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private Intent request(Screen screen, String action) {
		return new Intent(screen.prefix() + "action." + action, null, app, screen.manager).putExtra(EXTRA + "FILENAME", screen.file());
	}

	/**
	 * Returns the first match, so a test that reuses a screen's broadcast name clears received
	 * first.
	 */
	private Intent find(Screen screen, String broadcast) {
		for (Intent intent : received) {
			if ((screen.prefix() + "broadcast." + broadcast).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(Screen screen, String broadcast) {
		host.runUntil(() -> find(screen, broadcast) != null);
		return find(screen, broadcast);
	}

	/**
	 * For screen 505701 and "files" this looks up Audio505701_track_files; getIdentifier gives 0
	 * when no such array exists.
	 */
	private int array(Screen screen, String name) {
		return app.getResources().getIdentifier("Audio" + screen.number + "_track_" + name, "array", app.getPackageName());
	}

	/** The playlist a screen builds from its arrays (or, with no tracks, the one it hands over to be expanded). */
	private Playlist screenPlaylist(Screen screen, boolean withTracks) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio" + screen.number + "/playlist_946720_794332_" + screen.number;
		if (withTracks) {
			builder.withTracks(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types"));
		}
		builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		builder.initialPlaylistId = APP + "Audio" + screen.number;
		return builder.build();
	}

	private Intent expandRequest(Screen screen) {
		// Fails before anything is sent when the screen's arrays are not expandable.
		assertTrue(Playlist.isExpandable(app, array(screen, "types"), array(screen, "files")));
		// The request names only resource arrays; the empty playlist to expand is handed over
		// through the static setter first.
		screen.set.accept(screenPlaylist(screen, false));
		return request(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void eachManagerSavesAPlaylistAndLoadsItBackWhileFresh() {
		for (Screen screen : new Screen[] {S01, S06, S16, S21, S25}) {
			Playlist playlist = screenPlaylist(screen, true);
			screen.set.accept(playlist);
			app.startService(request(screen, "SAVE"));
			// Sent right after SAVE, so the load depends on the manager handling the two in order;
			// one day is 86,400,000 ms, far above the file's age.
			app.startService(request(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L));

			Intent loaded = await(screen, "PLAYLIST_LOADED");
			assertEquals(screen.file(), find(screen, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
			assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist.prepare();
			Playlist back = screen.get.get();
			// A new object, compared by content with isSameAs, isSameItems and size, so it was
			// read back rather than handed on.
			assertNotSame(playlist, back);
			assertTrue(screen.number, back.isSameAs(playlist) && back.isSameItems(playlist) && back.size() == playlist.size());
			assertEquals(PlaylistStatus.FRESH, screen.status.apply(app));
		}
	}

	@Test
	public void loadOfAMissingStaleOrUnreadableFileSaysWhyNothingWasLoaded() throws Exception {
		// No save for S06 comes first in this test, so its file is not found.
		app.startService(request(S06, "LOAD"));
		assertEquals("NOT_FOUND", await(S06, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		S21.set.accept(screenPlaylist(S21, true));
		app.startService(request(S21, "SAVE"));
		await(S21, "PLAYLIST_SAVED");
		// After 20 ms the file is older than the 10 ms limit given to the load, so it reports
		// STALE.
		Thread.sleep(20);
		app.startService(request(S21, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await(S21, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, S21.status.apply(app));

		for (Screen screen : new Screen[] {S01, S06, S16, S21, S25}) {
			// Cleared each time because S06 and S21 already have a PLAYLIST_NOT_LOADED from above,
			// and find would return that older one.
			received.clear();
			try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), screen.file()))) {
				// Text that is not a playlist, so each manager's parse ends in ERROR_LOADING.
				out.write("no playlist".getBytes("UTF-8"));
			}
			app.startService(request(screen, "LOAD"));
			assertEquals(screen.number, "ERROR_LOADING", await(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.ERROR_LOADING, screen.status.apply(app));
		}
	}

	@Test
	public void cancelStopsALoadUnderWay() throws Exception {
		// a named pipe holds the manager in its read of the file until the test lets it go
		File pipe = new File(app.getFilesDir(), S25.file());
		// mkfifo must exit with 0. Opening a FIFO for reading blocks until a writer opens it, so
		// the manager's read waits until the write end is opened and closed below, after CANCEL
		// has been handled.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		app.startService(request(S25, "LOAD"));
		// Waiting for LOADING makes the cancel land while the read is blocked.
		host.runUntil(() -> S25.status.apply(app) == PlaylistStatus.LOADING);
		app.startService(new Intent(S25.prefix() + "action.CANCEL", null, app, S25.manager));
		host.run();
		// Opening and closing the write end gives the read end-of-file, so the manager goes on and
		// reports its cancel.
		new FileOutputStream(pipe).close();

		assertEquals("CANCELLED_LOADING", await(S25, "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(find(S25, "PLAYLIST_LOADED"));
	}

	@Test
	public void expandReadsTheRemotePlaylistIntoTracksAndSavesTheResult() {
		app.startService(expandRequest(S16));

		// The expanded playlist has five tracks; index 4 is a FILE track at remote3.wav titled
		// Remote Two.
		assertEquals(APP + "Audio505716", await(S16, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist.prepare();
		Playlist expanded = S16.get.get();
		assertEquals(5, expanded.size());
		assertEquals(mediaServer + "audio/remote1.wav", expanded.getUrl(1));
		AudioItem remote = expanded.getItem(4);
		assertEquals("Remote Two", remote.title);
		assertEquals(mediaServer + "audio/remote3.wav", remote.url);
		assertEquals(PlaybackType.FILE, remote.source);
		// SAVE_AFTER_EXPANDING makes a save follow, leaving the status SAVED.
		assertEquals(S16.file(), await(S16, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, S16.status.apply(app));
	}

	@Test
	public void expandWithTheServerDownIsAnError() {
		// With nothing listening, fetching the remote playlist fails, and the error carries the
		// playlist's id.
		stopServer();
		app.startService(expandRequest(S01));

		Intent error = await(S01, "ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(APP + "Audio505701", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertNull(find(S01, "PLAYLIST_EXPANDED"));
	}

	@Test
	public void cancelStopsAnExpansionUnderWay() throws Exception {
		stopServer();
		Socket request;
		// a server that takes the request for the remote playlist and does not answer
		try (ServerSocket silent = new ServerSocket(new URL(mediaServer).getPort(), 1, InetAddress.getLoopbackAddress())) {
			// Backlog 1 on loopback; accept waits at most 10 s, so the test fails with a timeout
			// if the manager never connects. CANCEL is sent while the request hangs unanswered,
			// and the socket closes once the block ends.
			silent.setSoTimeout(10_000);
			app.startService(expandRequest(S01));
			host.run();
			request = silent.accept();
			app.startService(new Intent(S01.prefix() + "action.CANCEL", null, app, S01.manager));
			host.run();
		}
		request.close();

		assertEquals("CANCELLED_EXPANDING", await(S01, "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(find(S01, "PLAYLIST_EXPANDED"));
		assertNull(find(S01, "PLAYLIST_SAVED"));
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() {
		// A null hand-over makes SAVE fail, and the error still names the file.
		S06.set.accept(null);
		app.startService(request(S06, "SAVE"));

		Intent error = await(S06, "ERROR");
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(S06.file(), error.getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void audioServiceHasTheManagerLoadAPlaylistItDoesNotHoldThenPlaysTheTrack() {
		// The service gets no playlist directly; the play intent names the playlist's id, the
		// manager's prefix and a PendingIntent that loads the saved file.
		AudioService service = host.bindable(AudioService.class).get(AudioService.class);
		Playlist playlist = screenPlaylist(S25, true);
		S25.set.accept(playlist);
		app.startService(request(S25, "SAVE"));
		await(S25, "PLAYLIST_SAVED");

		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(APP + "extra.TRACK_INDEX", 1);
		play.putExtra(APP + "extra.PLAYLIST_ID", playlist.id);
		play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio505725_PlaylistManager.getActionPrefix());
		play.putExtra(APP + "extra.TITLE", playlist.getItem(1).title);
		play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, Audio505725_PlaylistManager.createLoadIntent(app, S25.file()), 0));
		app.startService(play);

		// A playlist equal to the saved one but not the same object shows the service got it
		// through the load, and index 1 was played.
		host.runUntil(service::isPlaying);
		assertTrue(service.getPlaylist().isSameAs(playlist));
		assertNotSame(playlist, service.getPlaylist());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}
}
