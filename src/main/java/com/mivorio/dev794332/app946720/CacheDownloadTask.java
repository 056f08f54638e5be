package com.mivorio.dev794332.app946720;

/** The CacheTask the cache services hand to AudioCacheMap.load and save; cancel() comes from the main thread. */
public class CacheDownloadTask implements CacheTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
