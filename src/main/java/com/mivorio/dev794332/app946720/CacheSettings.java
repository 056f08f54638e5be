package com.mivorio.dev794332.app946720;

/**
 * The offline cache's settings. The app has no screen that changes them: caching is on, and tracks left queued
 * for download are downloaded when a screen next syncs its cache.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownload() {
		return true;
	}
}
