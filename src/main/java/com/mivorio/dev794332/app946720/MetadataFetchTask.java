package com.mivorio.dev794332.app946720;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's statistics from the 7.html page beside the stream: the stream's address
 * with its last path segment replaced by "7.html" (http://host:port/;stream.mp3 and
 * http://host:port/live give http://host:port/7.html, http://host:port/bad/live gives
 * http://host:port/bad/7.html). A page that is not the statistics line is reported with the
 * stream's address; the screen then gets ShoutcastStats.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastStats> {

	public interface DownloadCallback {
		void onStatsDownloaded(ShoutcastStats stats);

		/** streamUrl: the stream's address; failure: NOT_HTML, UNREACHABLE or BAD_HTML. */
		void onUnparsedContent(String streamUrl, int failure);
	}

	/** The page is not an HTML page (a station that answers with its stream, for one). */
	static final int NOT_HTML = -1;
	/** No page came: no connection, or an HTTP error; it may come another time. */
	static final int UNREACHABLE = -2;
	/** An HTML page without the statistics line. */
	static final int BAD_HTML = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	private final DownloadCallback callback;
	private String streamUrl;
	private int failure;

	public MetadataFetchTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastStats doInBackground(String... urls) {
		streamUrl = urls[0];
		ShoutcastStats stats = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// a Shoutcast server sends the page, not the stream, to a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				String type = connection.getContentType();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failure = UNREACHABLE;
				} else if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("text/html")) {
					failure = NOT_HTML;
				} else {
					stats = ShoutcastStats.parse(read(connection.getInputStream()));
					failure = (stats == null ? BAD_HTML : 0);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			failure = UNREACHABLE;
		}
		return (stats != null ? stats : ShoutcastStats.empty());
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				page.write(buffer, 0, n);
			}
			return page.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats) {
		if (failure != 0) {
			callback.onUnparsedContent(streamUrl, failure);
		}
		callback.onStatsDownloaded(stats);
	}
}
