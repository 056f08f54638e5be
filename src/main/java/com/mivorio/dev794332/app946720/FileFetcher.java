package com.mivorio.dev794332.app946720;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP. The body goes to a temporary file beside the target, which takes the
 * target's name only when the whole body has arrived; a failed or cancelled fetch leaves no file behind.
 */
public final class FileFetcher {

	public interface FetchListener {
		/** Bytes read at a time; progress is reported after each read. */
		int getBufferSize();

		/** The body's length, 0 when the server does not tell it. */
		void setTotalBytes(long totalBytes);

		/** Bytes so far; returns true to cancel the fetch. */
		boolean onProgress(long progressBytes);
	}

	private FileFetcher() {
	}

	/**
	 * Fetches fromUri into toFile, asking for acceptHeader. A response that is not 2xx, or whose MIME type is one of
	 * unacceptableMimeTypes (an HTML error page in place of the file), throws IOException. A cancel returns normally.
	 */
	public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			FetchListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File tempFile = new File(toFile.getPath() + ".part");
		boolean done = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String type = connection.getContentType();
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
			byte[] buffer = new byte[listener.getBufferSize()];
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					progressBytes += n;
					if (listener.onProgress(progressBytes)) {
						return;
					}
				}
			}
			if (toFile.exists() && !toFile.delete() || !tempFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
			done = true;
		} finally {
			connection.disconnect();
			if (!done) {
				tempFile.delete();
			}
		}
	}
}
