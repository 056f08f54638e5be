package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.stubs.MediaServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of each audio screen, driven as a user drives it, with the app's services and the stubs/ server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * name = "{0}" labels each run with the screen's class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Audio505701", true},
				{"Audio505706", false},
				{"Audio505716", true},
				{"Audio505721", false},
				{"Audio505725", false},
		});
	}

	private final String screen;
	private final boolean expandable;
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private MediaServer server;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreensTest(String screen, boolean expandable) {
		this.screen = screen;
		this.expandable = expandable;
	}

	@Before
	public void setUp() throws Exception {
		server = MediaServer.start(new URL(app.getString(R.string.media_server)).getPort(), new File("stubs/www"));
		host = new AppHost().bindable(AudioService.class, AudioCacheService.class);
		// the managers' hand-over outlives a test in this JVM, not an app's process
		Audio505701_PlaylistManager.setCurrentPlaylist(null);
		Audio505706_PlaylistManager.setPlaylist(null);
		Audio505716_PlaylistManager.setLastPlaylist(null);
		Audio505721_PlaylistManager.setSharedPlaylist(null);
		Audio505725_PlaylistManager.setCurrentPlaylist(null);
		open();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
		server.stop();
	}

	private void open() throws Exception {
		// Loads the screen class from this package by name, for example Audio505706; asSubclass
		// throws ClassCastException if it is not an Activity, and setup takes it through create,
		// start and resume.
		controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
		activity = controller.get();
		// Waits for more than 3 rows on expandable screens and more than 2 on the rest, so tests
		// see the loaded playlist rather than an empty adapter.
		host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > (expandable ? 3 : 2));
	}

	private void restart() throws Exception {
		controller.pause().stop().destroy();
		// Lets the services handle the screen going away before a new one opens.
		host.run();
		open();
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// RecyclerView makes view holders only in layout, and findViewHolderForAdapterPosition
		// returns null for a row not laid out; the fixed 480 by 2000 px size gives rows further
		// down their holders too.
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 2000);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			// Calls row(i) for each position, so it relies on every row fitting that layout.
			titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private AudioService service() {
		return host.get(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.run();
	}

	/** Long-presses a row and chooses the entry of the given group from its context menu. */
	private void contextMenu(int position, int group) {
		chooseFromContextMenu(position, group);
		host.run();
	}

	private void chooseFromContextMenu(int position, int group) {
		// The row's long-press menu is built into a fresh menu without showing it, and the first
		// entry of the group is passed to the activity as a selection.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no entry of group " + group + " for row " + position);
	}

	private void play(int position) {
		row(position).performClick();
		host.run();
	}

	@Test
	public void showsItsTracksAndKeepsThemAcrossARestart() throws Exception {
		List<String> titles = titles();
		assertEquals("Bundled tone", titles.get(0));
		assertEquals("Remote tone", titles.get(1));
		if (expandable) {
			assertTrue(titles.toString(), titles.contains("Remote One") && titles.contains("Remote Two"));
		}
		restart();
		assertEquals(titles, titles());
	}

	@Test
	public void playsTheTappedTrackAndItsControlsFollowTheService() {
		// Row 1 is the remote track; after 3000 ms the labels read 0:03 of 0:10.
		play(1);
		assertTrue(service().isPlaying());
		assertEquals("Remote tone", service().getNowPlayingText());
		host.pass(3000);
		assertEquals("Remote tone", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The bar may update later than the service, so its progress lies between 3000 and the
		// current position.
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= service().getPosition());

		// fromUser is true, as a drag reports it, so the screen seeks the service to 7000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		host.run();
		assertEquals(7000, service().getPosition());

		click(R.id.pause);
		assertTrue(service().isPaused());
		View time = activity.findViewById(R.id.time_current);
		// While paused, the current-time view's visibility changes within 500 ms.
		int before = time.getVisibility();
		host.pass(500);
		assertNotEquals(before, time.getVisibility());

		click(R.id.play);
		assertTrue(service().isPlaying());
		click(R.id.next);
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, service().getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatChangeTheModeShowItAndKeepIt() throws Exception {
		play(0);
		// Repeat is changed first by its indicator, checked by toast and icon, then by the menu;
		// shuffle is changed the same way.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service().getPlaybackOrder());

		restart();
		// The first click of the test showed repeating_current_song; now one click shows
		// repeat_is_off, so the screen did not come back in its starting mode.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
		menu(R.id.share);
		// With nothing playing, the share text names only the app; with row 1 playing, it holds
		// the track's title and its server URL.
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		play(1);
		menu(R.id.share);
		String shared = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("Remote tone") && shared.contains(app.getString(R.string.media_server) + "audio/"));

		menu(R.id.goto_current_track);
		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithItsProgressShowing() throws Exception {
		if (!expandable) {
			// Screens that are not expandable have no refresh item.
			assertEquals(null, shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
			return;
		}
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// The real server gives way to a socket on the same port. While the accepted request is
		// held open, the refresh item's action view stays expanded, and once it closes the view
		// collapses. With the server back, a second refresh brings in Remote Two.
		int port = server.getPort();
		server.stop();
		// a server that takes the request for the remote playlist and answers when the test lets it
		try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			menu(R.id.refresh);
			try (Socket request = silent.accept()) {
				host.run();
				assertTrue(refresh.isActionViewExpanded());
			}
			host.runUntil(() -> !refresh.isActionViewExpanded());
		}
		server = MediaServer.start(port, new File("stubs/www"));
		menu(R.id.refresh);
		host.runUntil(() -> !refresh.isActionViewExpanded());
		assertTrue(titles().contains("Remote Two"));
	}

	@Test
	public void contextMenuSharesATrack() {
		contextMenu(1, 4);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertNotNull(share);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote tone"));
	}

	/** Long-presses a row, chooses track info and waits for the result; the dialog's visible texts, joined. */
	private String trackInfo(int position) {
		// Reset so the latest dialog can only be one this call showed.
		ShadowDialog.reset();
		contextMenu(position, 6);
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String texts = infoTexts(ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric prepares a managed dialog only when it creates it
		activity.removeDialog(2);
		host.run();
		return texts;
	}

	private static String infoTexts(Dialog dialog) {
		assertTrue(dialog.isShowing());
		// Visible texts joined with " / ", for example "Remote tone / Tone Maker / 1999 / ...", so
		// hidden fields drop out of the result.
		StringBuilder texts = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				texts.append(view.getText()).append(" / ");
			}
		}
		return texts.toString();
	}

	@Test
	public void trackInfoShowsTheTagsOfAFileOrTheStatisticsOfAStation() throws Exception {
		// The URL row 1 plays: remote2.wav on Audio505706 and Audio505721, remote1.wav elsewhere;
		// the metadata shadow returns the artist and year for it.
		String remote = app.getString(R.string.media_server) + "audio/" + (screen.equals("Audio505706") || screen.equals("Audio505721") ? "remote2.wav" : "remote1.wav");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String file = trackInfo(1);
		assertTrue(file, file.startsWith("Remote tone / Tone Maker / 1999") && file.contains("A tone from the web"));

		String asset = trackInfo(0);
		assertTrue(asset, asset.startsWith("Bundled tone") && asset.contains("A tone that ships with the app"));

		String station = trackInfo(2);
		assertTrue(station, station.startsWith("Live station") && station.contains("station"));
		// The station's statistics include the stub server's MAX_LISTENERS, formatted with
		// metadata_max_listeners.
		assertTrue(station, station.contains(app.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS)));

		if (screen.equals("Audio505706")) {
			// a station whose server gives a page without statistics: none shown, then or the next time
			String quiet = trackInfo(3);
			assertFalse(quiet, quiet.contains(app.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS)));
			// A second look at the same station gives the same texts.
			assertEquals(quiet, trackInfo(3));
		}
	}

	@Test
	public void trackInfoCanBeCancelledAndOutlivesARotation() throws Exception {
		int port = server.getPort();
		server.stop();
		// a station that takes the request for its statistics and does not answer
		try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			ShadowDialog.reset();
			// Without host.run, so the progress dialog is caught before any result can replace it.
			chooseFromContextMenu(2, 6);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			try (Socket request = silent.accept()) {
				// Cancelled while the request hangs; the socket then closes, and no info dialog
				// follows.
				progress.cancel();
				host.pass(1000);
			}
			host.pass(1000);
			assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		}
		server = MediaServer.start(port, new File("stubs/www"));

		// With the real server back, row 1's info is shown, then checked again after recreate.
		contextMenu(1, 6);
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String texts = infoTexts(ShadowDialog.getLatestDialog());
		ShadowDialog.reset();
		// recreate imitates a rotation and returns a new activity, so the field is replaced.
		activity = controller.recreate().get();
		host.run();
		// Android shows a managed dialog again after a rotation; Robolectric's activity does not, so the test does
		activity.showDialog(2);
		assertEquals(texts, infoTexts(ShadowDialog.getLatestDialog()));
	}

	private String remoteUrl() {
		// Row 1's URL, the remote track the cache tests work on.
		return ((PlaylistAdapter) list().getAdapter()).getItem(1).url;
	}

	private Uri defaultSound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	/** A device with shared storage, and this app allowed to use it. */
	private void mountStorage() {
		// Public storage points at the external directory and is mounted, and the app holds the
		// write permission.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		mountStorage();
		contextMenu(0, 1);
		// Each step waits until the system default of its type is set. Rows 0 and 1 were used, so
		// the ringtone and notification point at different entries, and the alarm entry is Remote
		// tone flagged IS_ALARM.
		host.runUntil(() -> defaultSound(RingtoneManager.TYPE_RINGTONE) != null);
		contextMenu(1, 2);
		host.runUntil(() -> defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);
		contextMenu(1, 3);
		host.runUntil(() -> defaultSound(RingtoneManager.TYPE_ALARM) != null);
		try (Cursor row = app.getContentResolver().query(defaultSound(RingtoneManager.TYPE_ALARM), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Remote tone", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
		}
		assertNotEquals(defaultSound(RingtoneManager.TYPE_RINGTONE), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void soundStepsAskForWhatTheyNeedAndRefuseWhatCannotBeDone() {
		mountStorage();
		// Row 2 is the live stream, which is refused with a toast.
		contextMenu(2, 2);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

		// without leave to write the settings, a dialog leads to the system's settings screen and back
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED withholds leave to write settings. The loop drains the started activities,
		// keeping the last settings intent; then leave is granted and RESULT_OK is delivered so
		// the pending step finishes.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = null;
		for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
			settings = Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction()) ? started : settings;
		}
		assertNotNull(settings);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.runUntil(() -> defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);

		// the storage permission refused: nothing is set
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(1, 3);
		// The step asks for the storage permission; answering denied leaves the alarm unset a
		// second later.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		host.pass(1000);
		assertEquals(null, defaultSound(RingtoneManager.TYPE_ALARM));

		// a device without a phone radio has no ringtone to set
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(1).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// With PHONE_TYPE_NONE, no menu entry of group 1 is offered.
			assertNotEquals(1, menu.getItem(i).getGroupId());
		}
	}

	@Test
	public void downloadsARemoteTrackDeletesItAndPlaysItWhenDownloaded() {
		AudioCacheService cache = host.get(AudioCacheService.class);
		String url = remoteUrl();
		contextMenu(1, 12);
		// isTracked is checked first, so getCacheItem is only read for a tracked URL.
		host.runUntil(() -> cache.isTracked(url) && cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
		File file = new File(cache.getCachePath(url));
		assertTrue(file.exists());

		contextMenu(1, 19);
		host.runUntil(() -> !file.exists());

		// After the delete, this step both plays the URL and brings its file back.
		contextMenu(1, 11);
		host.runUntil(() -> service().isPlaying() && url.equals(service().getCurrentItem().url));
		assertTrue(file.exists());
	}

	@Test
	public void marksThePlayingTracksCacheState() {
		AudioCacheService cache = host.get(AudioCacheService.class);
		String url = remoteUrl();
		play(1);
		// the screen leaves the front and comes back: it binds the cache service again, which starts its sync
		// (twice: the first time, the cache may still be loading its file, which the sync's marks do not outlive)
		for (int i = 0; i < 2; i++) {
			controller.pause().stop();
			host.run();
			controller.start().resume();
			host.pass(1000);
		}
		host.runUntil(() -> cache.isTracked(url) && cache.getCacheItem(url).state == CacheItem.CacheState.STREAMING);
	}
}
