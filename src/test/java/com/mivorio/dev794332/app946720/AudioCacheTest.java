package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.stubs.MediaServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline cache as a screen uses it: bound AudioCacheService, remote files from the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of every action and extra name, so APP + "AudioCache.broadcast.SAVED" is the full
	 * action the service sends.
	 */
	private static final String APP = "com.mivorio.dev794332.app946720.";
	private static final String FILE = "Audio505706_cache.dat";
	private static final String OTHER_FILE = "Audio505716_cache.dat";

	private final Application context = RuntimeEnvironment.getApplication();
	private final String server = context.getString(R.string.media_server);
	/**
	 * Filled by the receiver in arrival order and never cleared within a test; last() compares
	 * indices in it to tell which broadcast came later.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private MediaServer mediaServer;
	private AppHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// tearDown stops this server, so each test can start its own on the same port.
		mediaServer = MediaServer.start(18089, new File("stubs/www"));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED"}) {
			filter.addAction(APP + "AudioCache.broadcast." + action);
		}
		filter.addAction(APP + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(APP + "FileDownloader.broadcast.ERROR");
		// Broadcasts that carry the default category match only a filter that lists it; intents
		// with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// the registry of loaded cache maps lives as long as the process
		AudioCacheService.registerCache(FILE, null);
		AudioCacheService.registerCache(OTHER_FILE, null);
		start();
	}

	@After
	public void tearDown() {
		mediaServer.stop();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// cache stays null when the binding never connected, and tearDown must not throw then.
		if (cache != null) {
			cache.onDestroy();
		}
	}

	/** Runs the services and binds to the cache service as a screen does (Robolectric also starts it with the intent). */
	private void start() {
		// cache is assigned only inside onServiceConnected, which runs while host.run drives the
		// bind, so nothing may use cache before host.run returns.
		host = new AppHost().bindable(AudioService.class, AudioCacheService.class);
		Intent intent = new Intent(APP + "AudioCache.action.START", null, context, AudioCacheService.class);
		context.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				cache = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
				cache.mergeFromFile("audio_cache.dat");
				cache.switchCache(FILE);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.run();
	}

	private CacheItem.CacheState state(String url) {
		return cache.getCacheItem(url).state;
	}

	/** The index of the last broadcast of the action (for the URL, if given), or -1. */
	private int last(String action, String url) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			Intent intent = broadcasts.get(i);
			if (intent.getAction().equals(APP + action)
					&& (url == null || url.equals(intent.getStringExtra(APP + "extra.FROM_URI")))) {
				return i;
			}
		}
		return -1;
	}

	private File folder() {
		return new File(context.getFilesDir(), "audio");
	}

	@Test
	public void downloadsARemoteTrackIntoTheCacheAndKeepsItAcrossARestart() {
		String url = server + "audio/remote1.wav";
		assertTrue(cache.download(url));
		// SAVED must come after this URL's DOWNLOADED, so the cache file holds the finished item
		// before the restart below reads it back.
		host.runUntil(() -> last("AudioCache.broadcast.DOWNLOADED", url) >= 0
				&& last("AudioCache.broadcast.SAVED", null) > last("AudioCache.broadcast.DOWNLOADED", url));

		CacheItem item = cache.getCacheItem(url);
		File file = new File(item.path);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals(folder(), file.getParentFile());
		// Compared with the served source file, so a partial write fails here.
		assertEquals(new File("stubs/www/audio/remote1.wav").length(), file.length());
		assertTrue(last("AudioCache.broadcast.DOWNLOADING", url) >= 0);
		// The last PROGRESS for the URL has bytes equal to total and to the file's length, that
		// is, the final report.
		Intent progress = broadcasts.get(last("FileDownloader.broadcast.PROGRESS", url));
		assertEquals(file.length(), progress.getLongExtra(APP + "extra.PROGRESS_BYTES", 0));
		assertEquals(file.length(), progress.getLongExtra(APP + "extra.TOTAL_BYTES", 0));
		assertEquals(file.getPath(), broadcasts.get(last("AudioCache.broadcast.DOWNLOADED", url)).getStringExtra(APP + "extra.TO_PATH"));

		// the service and the process go; a new one reads the cache file
		cache.onDestroy();
		AudioCacheService.registerCache(FILE, null);
		start();
		// The new service fills its items after binding, so the state is awaited rather than read
		// at once.
		host.runUntil(() -> state(url) == CacheItem.CacheState.DOWNLOADED);
		assertEquals(file.getPath(), cache.getCacheItem(url).path);
		assertTrue(cache.isInCache(url));
		// asked again, it is there already: no download, and no download notification
		assertTrue(cache.download(url));
		// No foreground notification shows that the second request started no download.
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void cancelsARunningDownloadAndLeavesNoFile() {
		// a cancel that matches no running download is no download request
		context.startService(new Intent(APP + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
				.putExtra(APP + "extra.FROM_URI", server + "audio/remote2.wav"));
		// Waiting for the first PROGRESS while the state is still DOWNLOADING makes the cancel
		// below hit a running transfer.
		String url = server + "live";
		cache.download(url);
		host.runUntil(() -> last("FileDownloader.broadcast.PROGRESS", url) >= 0);
		// No ERROR at all, so the unmatched cancel sent first reported none either.
		assertEquals(-1, last("FileDownloader.broadcast.ERROR", null));
		assertEquals(CacheItem.CacheState.DOWNLOADING, state(url));

		cache.cancelDownload(url);
		// Both the CANCELLED state and an empty audio folder are awaited: the partial file has to
		// go too.
		host.runUntil(() -> state(url) == CacheItem.CacheState.CANCELLED && folder().list().length == 0);
		assertFalse(cache.isInCache(url));
	}

	@Test
	public void aRefusedPageOrAMissingFileEndsInError() {
		String page = server + "7.html";
		String missing = server + "audio/missing.wav";
		// Both requests run together; the page fails on its text/html content type, the missing
		// file on a 404, and neither leaves a file in the folder.
		cache.download(page);
		cache.download(missing);
		host.runUntil(() -> state(page) == CacheItem.CacheState.ERROR && state(missing) == CacheItem.CacheState.ERROR);
		assertTrue(broadcasts.get(last("FileDownloader.broadcast.ERROR", page)).getStringExtra(APP + "extra.ERROR_MESSAGE").contains("text/html"));
		assertTrue(broadcasts.get(last("FileDownloader.broadcast.ERROR", missing)).getStringExtra(APP + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(0, folder().list().length);
	}

	@Test
	public void marksADownloadDoneInACacheFileThatIsNoLongerCurrent() {
		String url = server + "audio/remote2.wav";
		cache.download(url);
		// the screen moves to another cache file before the download ends
		cache.switchCache(OTHER_FILE);
		host.runUntil(() -> last("AudioCache.broadcast.DOWNLOADED", url) >= 0);
		// The item is not tracked in OTHER_FILE, though its DOWNLOADED broadcast came.
		assertFalse(cache.isTracked(url));

		// the first file, as a later start of the app reads it
		AudioCacheService.registerCache(FILE, null);
		// With FILE's entry set to null, switching back reads FILE again, where the download is
		// recorded as done.
		cache.switchCache(FILE);
		host.runUntil(() -> state(url) == CacheItem.CacheState.DOWNLOADED);
		assertTrue(cache.isInCache(url));
		assertTrue(new File(cache.getCacheItem(url).path).exists());
	}
}
