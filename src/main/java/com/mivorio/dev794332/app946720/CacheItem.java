package com.mivorio.dev794332.app946720;

/**
 * One track's entry in the offline cache (AudioCacheMap): its state, whether its file is kept in the cache, where
 * that file is, and a per-track value (the playback position, zeroed on rewind).
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean cached;
	public String path = "";
	public int value;

	/** A fresh entry for a track the cache does not track. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.cached = cached;
		item.path = path;
		item.value = value;
		return item;
	}
}
