/*
 * Stand-in for the remote web server and the Shoutcast radio station the app talks to. One small
 * HTTP server (JDK only) on 127.0.0.1 serves a folder: its files (remote audio, remote playlist
 * files) with ranges, /live as a Shoutcast stream that loops the folder's live/ source file paced
 * at its bitrate, and /7.html, Shoutcast's statistics line, computed from the /live connections
 * the server really serves. Any folder's /live (/bad/live) is that same stream, and the 7.html
 * beside it is that folder's file: bad/7.html, a station page without the statistics line. Tests
 * may start it in-process; main() runs it on its own.
 */
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServer {

	/** Listener limit of the station: /live beyond it is refused with 503. */
	public static final int MAX_LISTENERS = 32;

	/** Bitrate (kbps) when the live source's own can't be read from its header. */
	private static final int DEFAULT_BITRATE = 128;

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

	private static final int[] MP3_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	private final HttpServer server;
	private final ExecutorService executor;
	private final File root;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;

	private MediaServer(int port, File folder) throws IOException {
		root = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static MediaServer start(int port, File folder) throws IOException {
		MediaServer ms = new MediaServer(port, folder);
		ms.server.start();
		return ms;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		MediaServer ms = start(port, new File(args.length > 1 ? args[1] : "stubs/www"));
		System.out.println("MediaServer serving " + ms.root + " at http://127.0.0.1:" + ms.getPort() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			if (!method.equals("GET") && !method.equals("HEAD")) {
				sendText(ex, 405, "text/plain", "Method not allowed\n");
				return;
			}
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/live") || path.startsWith("/live/") || path.startsWith("/live;")) {
				serveLive(ex);
			} else if (path.equals("/7.html")) {
				sendText(ex, 200, "text/html", "<html><body>" + stats() + "</body></html>");
			} else {
				serveFile(ex, path);
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		File file;
		try {
			file = new File(root, path).getCanonicalFile();
		} catch (IOException e) {
			file = root;
		}
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
			sendText(ex, 404, "text/plain", "Not found\n");
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range != null ? range.trim() : "");
		boolean partial = m.matches();
		if (partial) {
			start = Long.parseLong(m.group(1));
			end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		long count = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (!sendHeaders(ex, partial ? 206 : 200, count)) {
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	private void serveLive(HttpExchange ex) throws IOException {
		File source = liveSource();
		if (source == null) {
			sendText(ex, 404, "text/plain", "Stream offline\n");
			return;
		}
		byte[] data = Files.readAllBytes(source.toPath());
		int bitrate = bitrate(data);
		InetAddress client = ex.getRemoteAddress().getAddress();
		boolean head = ex.getRequestMethod().equals("HEAD");
		boolean full;
		synchronized (listeners) {
			full = listeners.size() >= MAX_LISTENERS;
			if (!full && !head) {
				listeners.add(client);
				peakListeners = Math.max(peakListeners, listeners.size());
			}
		}
		if (full) {
			sendText(ex, 503, "text/plain", "Server full\n");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-name", title(source));
		ex.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
		if (head) {
			ex.sendResponseHeaders(200, -1);
			return;
		}
		try {
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10); // a tenth of a second
			int pos = 0;
			while (!Thread.currentThread().isInterrupted()) {
				int n = Math.min(chunk, data.length - pos);
				out.write(data, pos, n);
				out.flush();
				pos = (pos + n) % data.length;
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away, or the server is stopping
		} finally {
			synchronized (listeners) {
				listeners.remove(client);
			}
		}
	}

	/** Shoutcast's 7.html line: current,status,peak,max,unique,bitrate,title. */
	private String stats() throws IOException {
		File source = liveSource();
		int bitrate = source != null ? bitrate(Files.readAllBytes(source.toPath())) : 0;
		synchronized (listeners) {
			return listeners.size() + "," + (source != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
					+ new HashSet<>(listeners).size() + "," + bitrate + "," + (source != null ? title(source) : "");
		}
	}

	/** The first *.mp3 or *.wav under live/, or null when the station has no source. */
	private File liveSource() {
		File[] files = new File(root, "live").listFiles((dir, name) -> {
			String n = name.toLowerCase(Locale.ROOT);
			return (n.endsWith(".mp3") || n.endsWith(".wav")) && new File(dir, name).length() > 0;
		});
		if (files == null || files.length == 0) {
			return null;
		}
		Arrays.sort(files);
		return files[0];
	}

	/** The song title: the live source's name without extension. */
	private static String title(File source) {
		String name = source.getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	/** kbps from a WAV header's byte rate or an MPEG-1 Layer III frame header. */
	private static int bitrate(byte[] d) {
		if (d.length >= 44 && new String(d, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
			int byteRate = (d[28] & 0xff) | (d[29] & 0xff) << 8 | (d[30] & 0xff) << 16 | (d[31] & 0xff) << 24;
			return Math.max(1, byteRate * 8 / 1000);
		}
		int i = 0;
		if (d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
			i = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f));
		}
		if (i + 2 < d.length && (d[i] & 0xff) == 0xff && (d[i + 1] & 0xfe) == 0xfa) {
			int index = (d[i + 2] >> 4) & 0x0f;
			if (index > 0 && index < MP3_BITRATES.length) {
				return MP3_BITRATES[index];
			}
		}
		return DEFAULT_BITRATE;
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return switch (ext) {
			case "mp3" -> "audio/mpeg";
			case "wav" -> "audio/x-wav";
			case "ogg" -> "audio/ogg";
			case "m3u" -> "audio/x-mpegurl";
			case "pls" -> "audio/x-scpls";
			case "html" -> "text/html";
			case "txt" -> "text/plain";
			case "jpg", "jpeg" -> "image/jpeg";
			case "png" -> "image/png";
			default -> "application/octet-stream";
		};
	}

	private static void sendText(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if (sendHeaders(ex, code, body.length)) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Sends the status and Content-Length; true when a body follows (not for HEAD or an empty one). */
	private static boolean sendHeaders(HttpExchange ex, int code, long length) throws IOException {
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(length));
			ex.sendResponseHeaders(code, -1);
			return false;
		}
		ex.sendResponseHeaders(code, length == 0 ? -1 : length);
		return length > 0;
	}
}
