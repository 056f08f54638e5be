package com.mivorio.dev794332.app946720;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) into a new cache map, registers it with AudioCacheService under the file's
 * name and reports LOADED; or FILE_NOT_FOUND, CANCELLED or ERROR. MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev794332.app946720.";

	private volatile CacheTask cacheTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		CacheTask task = cacheTask;
		if (task != null) {
			task.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		CacheTask task = new CacheDownloadTask();
		cacheTask = task;
		String result;
		try {
			map.load(this, fileName, task);
			if (task.isCancelled()) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		cacheTask = null;
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
