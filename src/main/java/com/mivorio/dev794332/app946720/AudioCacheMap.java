package com.mivorio.dev794332.app946720;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache: a map from a track's URL to its CacheItem, saved to and loaded from a file in the app's files
 * folder. The service changes it on the main thread while AudioCacheSaver writes it on a worker, so each access holds
 * the map's lock; the listeners are called outside it. Each change is told to the status listener.
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** The folder of the cached files; AudioCacheService sets it from its Context when it is created. */
	static String directory;

	interface MapListener {
		void onDeleted(String uriStr, String path, boolean result);
	}

	DialogHolder.StatusListener statusListener;
	MapListener mapListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap() {
	}

	AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	synchronized boolean tracks(String url) {
		return items.containsKey(url);
	}

	/** The track's file is kept in the cache. */
	synchronized boolean contains(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.copy() : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The file path of a tracked URL; anything else is taken as a path already (the screens pass items' paths). */
	synchronized String getPath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.path : url;
	}

	String getDirectory() {
		return directory;
	}

	/** A file in the cache folder for the URL: its file name, made unique by the URL's hash. */
	String generatePath(String url) {
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null)).getPath();
	}

	void setState(String url, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = items.get(url);
			if (item != null && item.state == state) {
				return;
			}
			obtain(url).state = state;
		}
		changed(url);
	}

	void setFlag(String url, boolean flag) {
		synchronized (this) {
			CacheItem item = items.get(url);
			if (item != null && item.cached == flag) {
				return;
			}
			obtain(url).cached = flag;
		}
		changed(url);
	}

	void setValue(String url, int value) {
		synchronized (this) {
			CacheItem item = items.get(url);
			if (item != null && item.value == value) {
				return;
			}
			obtain(url).value = value;
		}
		changed(url);
	}

	/** A new path frees the file at the old one, if that is another file. */
	void setPath(String url, String path) {
		String oldPath;
		synchronized (this) {
			CacheItem item = obtain(url);
			oldPath = item.path;
			if (oldPath.equals(path)) {
				return;
			}
			item.path = path;
		}
		File oldFile = new File(oldPath);
		if (oldPath.length() > 0 && oldFile.exists() && !oldFile.getAbsoluteFile().equals(new File(path).getAbsoluteFile())) {
			boolean result = oldFile.delete();
			MapListener listener = mapListener;
			if (listener != null) {
				listener.onDeleted(url, oldPath, result);
			}
		}
		changed(url);
	}

	/** Takes over src's entries: src holds the newer ones. */
	void mergeFrom(AudioCacheMap src) {
		Map<String, CacheItem> copies = src.snapshot();
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/** Adds the entries of the cache file; a missing file throws FileNotFoundException. */
	void load(Context context, String fileName, CacheTask task) throws IOException {
		Map<String, CacheItem> loaded = new LinkedHashMap<>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.path = in.readUTF();
				item.value = in.readInt();
				loaded.put(url, item);
			}
		}
		if (!task.isCancelled()) {
			synchronized (this) {
				items.putAll(loaded);
			}
		}
	}

	/** Writes the entries to a temporary file that replaces the cache file when it is whole. */
	void save(Context context, String fileName, CacheTask task) throws IOException {
		Map<String, CacheItem> copies = snapshot();
		String tempName = fileName + ".tmp";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
			out.writeInt(copies.size());
			for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
				if (task.isCancelled()) {
					break;
				}
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeUTF(item.path);
				out.writeInt(item.value);
			}
		}
		if (task.isCancelled()) {
			context.deleteFile(tempName);
		} else if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("Unable to write " + fileName);
		}
	}

	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copies.put(entry.getKey(), entry.getValue().copy());
		}
		return copies;
	}

	private void changed(String url) {
		DialogHolder.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, getState(url));
		}
	}
}
