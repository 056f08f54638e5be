/*
 * Starts SetRingtoneService with the same intent extras the screens use, waits for its result
 * broadcast, then checks the default-sound settings and the media store rows it leaves. The
 * receiver registered in setUp records each action without its prefix. setAsSound starts the
 * service and runs the host until one more action has arrived, so a test reads the outcome only
 * after the service has reported it. assertDefault follows the default URI for a sound type to its
 * media store row and returns that row's file. Remote items are fetched from a MediaServer that
 * serves stubs/www on port 18089 and is stopped after each test.
 */
package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.stubs.MediaServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SetRingtoneService started as the screens' setAsSound starts it. The media store is Robolectric's own
 * (FakeMediaProvider) and the defaults are its Settings.System.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Every extra key and broadcast action is this prefix plus a short name, and the receiver cuts
	 * the action by this length, so the two must stay in step.
	 */
	private static final String PREFIX = "com.mivorio.dev794332.app946720.SetRingtoneService.";
	/**
	 * The port must match the one given to MediaServer.start in setUp, so REMOTE + "remote1.wav"
	 * is served from stubs/www/audio/remote1.wav.
	 */
	private static final String REMOTE = "http://127.0.0.1:18089/audio/";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Short action names in arrival order, such as "RINGTONE_SET" or "ERROR"; a test compares the
	 * whole list to see how many results came and of which kind.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private AppHost host;
	private MediaServer server;

	@Before
	public void setUp() throws Exception {
		// As on a device, the shared folders are under the external storage, where the media store puts its files
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// The port is fixed, so it must be free; tearDown releases it before the next test binds
		// it again.
		server = MediaServer.start(18089, new File("stubs/www"));
		host = new AppHost();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Every category an intent carries must be listed in the filter, so this lets broadcasts
		// tagged with CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Stopping here frees port 18089 for the next test's setUp.
		server.stop();
	}

	private void setAsSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Counting before the start makes the wait end on this call's own broadcast; in the
		// two-call test the second call waits for the list to pass one entry, not zero.
		int before = broadcasts.size();
		context.startService(intent);
		host.runUntil(() -> broadcasts.size() > before);
	}

	/** Checks the media store row of the default sound of that type; returns its file. */
	private File assertDefault(int type, String directory, String kindColumn, String title) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
			row.moveToFirst();
			assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals("audio/x-wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
			for (String column : new String[] {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}) {
				// Exactly one kind flag must be 1, for example IS_ALARM for an alarm with
				// IS_RINGTONE and IS_NOTIFICATION at 0; the column name is passed as the failure
				// message.
				assertEquals(column, column.equals(kindColumn) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
			}
			File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			// The copy must sit directly in the public folder for its kind, such as
			// Environment.DIRECTORY_RINGTONES for a ringtone.
			assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
			return file;
		}
	}

	@Test
	public void setsAnAssetUnderThePlaylistsFolderAsTheRingtone() throws Exception {
		setAsSound(new AudioItem("Bundled tone", "asset1.wav", "", PlaybackType.ASSET), "Audio505706", RingtoneManager.TYPE_RINGTONE);

		assertEquals(List.of("RINGTONE_SET"), broadcasts);
		File file = assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, "Bundled tone");
		// The test expects the bytes of src/main/assets/Audio505706/asset1.wav, so the folder
		// extra and the item's file name together pick the asset.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio505706/asset1.wav").toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void eachKindOfSoundGoesToItsOwnFolderAndDefault() throws Exception {
		// A remote item is given no folder; its bytes must match the file MediaServer serves from
		// stubs/www/audio.
		setAsSound(new AudioItem("Remote tone", REMOTE + "remote1.wav", "", PlaybackType.FILE), null, RingtoneManager.TYPE_NOTIFICATION);
		setAsSound(new AudioItem("Wake up", "asset1.wav", "", PlaybackType.ASSET), "Audio505701", RingtoneManager.TYPE_ALARM);

		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
		File notification = assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, "Remote tone");
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/remote1.wav").toPath()), Files.readAllBytes(notification.toPath()));
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "Wake up");
		// Setting the notification and alarm sounds must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aMissingRemoteFileIsAnErrorAndChangesNothing() {
		// No such file exists under stubs/www, so MediaServer answers 404.
		setAsSound(new AudioItem("Gone", REMOTE + "missing.wav", "", PlaybackType.FILE), null, RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(List.of("ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		// The failed download must leave no row in the external audio table.
		try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
	}
}
