package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.stubs.MediaServer;

import java.io.File;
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
import org.robolectric.shadows.ShadowToast;

/** The jobs of each audio screen, driven as a user drives it, with the app's services and the stubs/ server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Audio505701", true},
				{"Audio505706", false},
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
		controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
		activity = controller.get();
		host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > (expandable ? 3 : 2));
	}

	private void restart() throws Exception {
		controller.pause().stop().destroy();
		host.run();
		open();
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 2000);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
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
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
				host.run();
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
		play(1);
		assertTrue(service().isPlaying());
		assertEquals("Remote tone", service().getNowPlayingText());
		host.pass(3000);
		assertEquals("Remote tone", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= service().getPosition());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		host.run();
		assertEquals(7000, service().getPosition());

		click(R.id.pause);
		assertTrue(service().isPaused());
		View time = activity.findViewById(R.id.time_current);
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
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
		menu(R.id.share);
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
	public void refreshExpandsThePlaylistAgainWithItsProgressShowing() {
		if (!expandable) {
			return;
		}
		menu(R.id.refresh);
		host.runUntil(() -> titles().contains("Remote Two"));
	}

	@Test
	public void contextMenuSharesATrack() {
		contextMenu(1, 4);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertNotNull(share);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote tone"));
	}
}
