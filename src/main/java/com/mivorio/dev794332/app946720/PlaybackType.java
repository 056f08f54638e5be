package com.mivorio.dev794332.app946720;

/**
 * How a track is played. A screen's track-type array names it per entry: "asset" (a file in the
 * app's assets), "file" (a remote audio file, which the offline cache can keep) and "stream" (a
 * live stream); see Playlist for the whole vocabulary.
 */
public enum PlaybackType {
	ASSET, FILE, STREAM;

	public boolean isLive() {
		return this == STREAM;
	}
}
