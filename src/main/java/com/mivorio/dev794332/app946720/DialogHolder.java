package com.mivorio.dev794332.app946720;

/**
 * What the screens hold while the cache service is bound (AudioCacheService is one). Its StatusListener hears of
 * each change to a cache entry: the entry's key and its state after the change.
 */
public interface DialogHolder {
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.CacheState state);
	}
}
