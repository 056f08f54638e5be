package com.mivorio.dev794332.app946720;

import android.media.MediaMetadataRetriever;

/** A track's tags; a tag the file does not have is null. */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
