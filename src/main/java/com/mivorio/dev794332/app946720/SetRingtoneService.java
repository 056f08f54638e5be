/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras and passes them to addSound, which picks the public folder for the type and opens
 * the track through openTrack. It then streams the track into the media store or a file with copy
 * and returns the new media-store entry. Only when an entry comes back is it made the default, and
 * one local broadcast reports either outcome.
 */
package com.mivorio.dev794332.app946720;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist's folder, or a remote file) to the shared ringtones,
 * notifications or alarms folder, adds it to the media store as that kind of sound and makes it the
 * default for that type. The screens hear RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev794332.app946720.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev794332.app946720.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app946720.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR, so any path that does not reach the success assignment reports failure.
		String action = BROADCAST_ERROR;
		AudioItem item = (intent != null) ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		if (item != null) {
			// A missing type reads as 0, which matches none of the three RingtoneManager types.
			// addSound then throws IllegalArgumentException, which is caught below as a
			// RuntimeException, and ERROR is broadcast.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
			try {
				Uri uri = addSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					action = BROADCAST_RINGTONE_SET;
				}
			} catch (IOException | RuntimeException e) {
				// the track could not be read, or the media store or the settings refused the sound
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast is local, so only receivers registered with LocalBroadcastManager in this
		// process hear it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		// The file name is the URL's last path segment; for example, "tracks/bell.mp3" gives
		// "bell.mp3".
		String name = Uri.parse(item.url).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// When the extension maps to no known type, the sound is registered as audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// Only the chosen kind's flag is true, and IS_MUSIC is false, so the sound is listed as
		// that kind of sound and not as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// The stream is opened before the branch so that the finally block closes it on every
		// path, including one that throws.
		InputStream in = openTrack(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file in the shared folder and hands it out
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// Places the file under the shared folder for its kind, such as Ringtones.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
			// throws an IOException, which ends in ERROR.
			directoryFile.mkdirs();
			File file = new File(directoryFile, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Any existing row for the same path is removed first, so setting the same track again
			// replaces its entry rather than adding a second one.
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() });
			return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} finally {
			in.close();
		}
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A non-empty folder is prefixed to the asset path; for example, folder "tracks" and
			// url "a.mp3" open "tracks/a.mp3".
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		// A connect or read that takes longer than 15 seconds fails with an IOException, which is
		// reported as ERROR.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		int code = connection.getResponseCode();
		// Any response other than 200 releases the connection and fails the request.
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.url);
		}
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Only the bytes actually read are written, and the loop ends when read returns -1 at
			// end of stream.
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
		} finally {
			// copy closes only the output; the caller owns the input and closes it.
			out.close();
		}
	}
}
