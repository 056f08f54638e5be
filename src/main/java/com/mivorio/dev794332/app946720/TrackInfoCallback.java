package com.mivorio.dev794332.app946720;

/** Receives the tags AssetInfoTask or FileInfoTask read, on the main thread; null when the file could not be read. */
public interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo info);
}
