package com.mivorio.dev794332.app946720;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The tracks a screen plays. A screen describes them in four string arrays of one length: files,
 * titles, descriptions and types. The types are:
 * <ul>
 * <li>"asset": the file is an asset name, opened under the playlist's folder (PlaybackType.ASSET);</li>
 * <li>"file": the file is the address of a remote audio file (PlaybackType.FILE);</li>
 * <li>"stream": the file is the address of a live stream (PlaybackType.STREAM);</li>
 * <li>"playlist": the file is the address of a remote M3U or PLS playlist. Such an entry needs
 * expansion: PlaylistExpander replaces it with the playlist's entries, titled from the playlist
 * (else from the title array) and described from the description array. An entry with a length
 * of -1 or none is a live stream, any other a remote file.</li>
 * </ul>
 * Any other type reads as "file". A web address may be relative: it is read against the
 * media_server setting (a string resource). The folder is the part of the builder's path before its last
 * '/'; an expanded playlist has none, so the asset files of an expandable screen name the whole
 * asset path. Shuffled order is the order of the tracks after shuffle(); advance walks it.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaybackOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSaveMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL, TRACK_END
	}

	private static final String TYPE_ASSET = "asset";
	private static final String TYPE_STREAM = "stream";
	private static final String TYPE_PLAYLIST = "playlist";

	/** The media_server setting, read each time a screen's arrays are read. */
	private static volatile String server;

	/** Held while a worker thread hands out a finished playlist; see prepare(). */
	private static final Object lock = new Object();

	public String id;
	public String name;
	public String path;
	public String folder;
	public PlaylistSaveMode saveMode;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Whether any entry of a screen's arrays needs expansion (type "playlist"). */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		server = resources.getString(R.string.media_server);
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (needsExpansion(types[i], files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the playlists that managers finished on their worker threads, with all they hold,
	 * visible to the calling thread.
	 */
	public static void prepare() {
		synchronized (lock) {
			// taking the lock after the worker released it is all that is needed
		}
	}

	/** The same playlist, by id. */
	public boolean isSameAs(Playlist other) {
		return (other == this) || ((other != null) && (id != null) && id.equals(other.id));
	}

	/** Equal to the other playlist: same id, same tracks in the same order, same current track. */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		return isSameAs(playlist) && (currentIndex == playlist.currentIndex) && isSameItems(playlist);
	}

	/** The same tracks in the same order. */
	public boolean isSameItems(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/** One track back; before the first one only ALL_TRACKS goes round to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		if (currentIndex > 0) {
			currentIndex = Math.min(currentIndex, items.size()) - 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the track to play next: at a track's end ONE_TRACK keeps it, otherwise the next
	 * one; after the last only ALL_TRACKS goes round to the first.
	 *
	 * @return false when there is no track to play next; the current index is then unchanged
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex = Math.max(currentIndex + 1, 0);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	private static boolean needsExpansion(String type, String file) {
		return TYPE_PLAYLIST.equals(normalized(type)) && (file != null) && (file.trim().length() > 0);
	}

	private static String normalized(String type) {
		return (type == null) ? "" : type.trim().toLowerCase(Locale.US);
	}

	private static PlaybackType playbackTypeOf(String type) {
		String name = normalized(type);
		if (TYPE_ASSET.equals(name)) {
			return PlaybackType.ASSET;
		} else if (TYPE_STREAM.equals(name)) {
			return PlaybackType.STREAM;
		}
		return PlaybackType.FILE;
	}

	/** A web address read against the media_server setting; an asset name stays as it is. */
	private static String addressOf(String type, String file) {
		if (playbackTypeOf(type) == PlaybackType.ASSET || server == null) {
			return file;
		}
		try {
			return new URL(new URL(server), file.trim()).toString();
		} catch (MalformedURLException e) {
			return file;
		}
	}

	private static String at(String[] array, int index) {
		return (array != null && index < array.length) ? array[index] : null;
	}

	private static String folderOf(String path) {
		int slash = (path != null) ? path.lastIndexOf('/') : -1;
		return (slash > 0) ? path.substring(0, slash) : null;
	}

	/** Builds a screen's playlist from its resource arrays, for screens with no entry to expand. */
	public static class PlaylistBuilder {
		public String path;
		public PlaylistSaveMode saveMode;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String initialPlaylistId;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/** Adds a track for each entry of the arrays; an entry to expand is left out. */
		public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			server = resources.getString(R.string.media_server);
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				if (!needsExpansion(at(types, i), files[i])) {
					items.add(new AudioItem(at(titles, i), addressOf(at(types, i), files[i]), at(descriptions, i), playbackTypeOf(at(types, i))));
				}
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(initialPlaylistId, null);
			playlist.path = path;
			playlist.folder = folderOf(path);
			playlist.saveMode = saveMode;
			playlist.repeatMode = repeatMode;
			playlist.playbackOrder = playbackOrder;
			playlist.items.addAll(items);
			if (playbackOrder == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a screen's arrays on a manager's worker thread, reading the remote
	 * playlists of the entries to expand. cancel() may come from any thread.
	 */
	public static class PlaylistExpander {
		public String description;
		public String imageUrl;
		public String author;
		public String link;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Adds the tracks of the arrays, in their order; build() gives null if a playlist could not be read. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					String type = at(types, i);
					if (needsExpansion(type, files[i])) {
						try {
							readPlaylist(addressOf(type, files[i]), at(titles, i), at(descriptions, i));
						} catch (IOException e) {
							e.printStackTrace();
							failed = true;
						}
					} else {
						items.add(new AudioItem(at(titles, i), addressOf(type, files[i]), at(descriptions, i), playbackTypeOf(type)));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(id, name);
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			synchronized (lock) {
				playlist.items.addAll(items);
			}
			return playlist;
		}

		private void readPlaylist(String address, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<String> lines = new ArrayList<String>();
				try {
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
						if (line.trim().length() > 0) {
							lines.add(line.trim());
						}
					}
				} finally {
					reader.close();
				}
				URL base = connection.getURL();
				if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
					readPls(base, lines, title, description);
				} else {
					readM3u(base, lines, title, description);
				}
			} finally {
				connection.disconnect();
			}
		}

		/** PLS: FileN, TitleN and LengthN keys, in the order of N. */
		private void readPls(URL base, List<String> lines, String title, String description) throws IOException {
			TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			for (String line : lines) {
				int equals = line.indexOf('=');
				String key = (equals > 0) ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
				int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
				String number = (field == -1) ? "" : key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
				if (field != -1 && number.matches("\\d+")) {
					Integer n = Integer.valueOf(number);
					if (!entries.containsKey(n)) {
						entries.put(n, new String[3]);
					}
					entries.get(n)[field] = line.substring(equals + 1).trim();
				}
			}
			for (String[] entry : entries.values()) {
				if (entry[0] != null) {
					addEntry(base, entry[0], entry[1], entry[2], title, description);
				}
			}
		}

		/** M3U: one address a line, with an optional "#EXTINF:length,title" line before it. */
		private void readM3u(URL base, List<String> lines, String title, String description) throws IOException {
			String length = null;
			String entryTitle = null;
			for (String line : lines) {
				if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
					int comma = line.indexOf(',');
					length = ((comma > 8) ? line.substring(8, comma) : line.substring(8)).trim().split("\\s+")[0];
					entryTitle = (comma > 8) ? line.substring(comma + 1).trim() : null;
				} else if (!line.startsWith("#")) {
					addEntry(base, line, entryTitle, length, title, description);
					length = null;
					entryTitle = null;
				}
			}
		}

		private void addEntry(URL base, String address, String entryTitle, String length, String title, String description) throws IOException {
			boolean live;
			try {
				live = (length == null) || (Long.parseLong(length) < 0);
			} catch (NumberFormatException e) {
				live = true;
			}
			String url = new URL(base, address).toString();
			String itemTitle = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : title;
			items.add(new AudioItem(itemTitle, url, description, live ? PlaybackType.STREAM : PlaybackType.FILE));
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a file under the app's files folder; the name may
	 * hold sub-folders. The file is JSON and records when it was saved. Setting cancelMode from
	 * another thread stops a load or save that has not finished.
	 */
	public static class PlaylistLoader {
		public enum CancelMode {
			CANCEL
		}

		public volatile CancelMode cancelMode;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		private boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		/** Whether the loaded file could not be read as a playlist. */
		public boolean isFailed() {
			return failed;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String fileName) throws IOException {
			loading = true;
			try {
				byte[] bytes = readFile(new File(context.getFilesDir(), fileName));
				if (isCancelled()) {
					return;
				}
				try {
					JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
					timestamp = json.getLong("savedAt");
					playlist = fromJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
					failed = true;
				}
			} finally {
				loading = false;
			}
		}

		/** The loaded playlist; null if none was loaded. */
		public Playlist createPlaylist(Context context) {
			synchronized (lock) {
				return (failed || isCancelled()) ? null : playlist;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			saving = true;
			try {
				File file = new File(context.getFilesDir(), fileName);
				File parent = file.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Cannot create " + parent);
				}
				byte[] bytes;
				try {
					bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
				} catch (JSONException e) {
					throw new IOException(e.getMessage());
				}
				File temp = new File(file.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				if (isCancelled()) {
					temp.delete();
					throw new InterruptedIOException("Saving " + fileName + " cancelled");
				}
				if (!temp.renameTo(file)) {
					temp.delete();
					throw new IOException("Cannot write " + file);
				}
			} finally {
				saving = false;
			}
		}

		private byte[] readFile(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
					out.write(buffer, 0, count);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("savedAt", savedAt);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("path", playlist.path);
			json.put("folder", playlist.folder);
			json.put("saveMode", playlist.saveMode != null ? playlist.saveMode.name() : null);
			json.put("description", playlist.description);
			json.put("imageUrl", playlist.imageUrl);
			json.put("author", playlist.author);
			json.put("link", playlist.link);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playbackOrder", playlist.playbackOrder.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("title", item.title);
				entry.put("url", item.url);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("source", item.source.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
			playlist.path = json.optString("path", null);
			playlist.folder = json.optString("folder", null);
			String saveMode = json.optString("saveMode", null);
			playlist.saveMode = (saveMode != null) ? PlaylistSaveMode.valueOf(saveMode) : null;
			playlist.description = json.optString("description", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.author = json.optString("author", null);
			playlist.link = json.optString("link", null);
			try {
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("title", null), entry.getString("url"),
							entry.optString("description", null), PlaybackType.valueOf(entry.getString("source")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					playlist.items.add(item);
				}
			} catch (IllegalArgumentException e) {
				throw new JSONException(e.getMessage());
			}
			playlist.currentIndex = json.optInt("currentIndex", -1);
			return playlist;
		}
	}
}
