/*
 * Reads the tags on a worker thread through MediaMetadataRetriever, then hands a TrackInfo to the
 * callback on the main thread, or null when the address could not be read.
 */
package com.mivorio.dev794332.app946720;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its address. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first address is read, with no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// A source the retriever cannot open or parse reaches onTrackInfoLoaded as null, so
			// callbacks must accept null.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoLoaded(info);
	}
}
