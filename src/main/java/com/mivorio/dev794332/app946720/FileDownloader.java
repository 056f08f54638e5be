/*
 * Downloads one file per queued intent on the service's worker thread. It works out the target
 * path, holds a Wi-Fi lock while FileFetcher runs, and reports each stage (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) as a local broadcast that carries the request's original extras. A
 * cancel arrives on the main thread through onStartCommand or onDestroy, which raise both the
 * service flag and the current listener's flag. The listener hands its flag back to the fetcher on
 * each progress callback, and onHandleIntent checks the service flag after the fetch returns.
 */
package com.mivorio.dev794332.app946720;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files in the background from given URI.
 */
public class FileDownloader extends IntentService {

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
	 * thread, hence volatile; they identify the request being handled, so a cancel can be matched
	 * against it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

    /**
     * Only ever set to true, so once raised it stays raised for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /** Set when onStartCommand takes a cancel, which it broadcasts itself, so the worker does not again. */
    private volatile boolean cancelReported;
    /**
     * Listener for the current fetch, replaced on each download; its flag is raised directly so
     * the fetcher sees a cancel without waiting for onHandleIntent.
     */
    volatile DownloadProgressListener listener;

	/**
	 * Created in onCreate, so every broadcast below stays inside this app's process.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Raising both flags lets a fetch still running on the worker thread learn that the
		// service is going away.
		cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev794332.app946720.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.mivorio.dev794332.app946720.extra.TIMESTAMP",0);
				// A cancel matches only a request started at or before its own timestamp, and a
				// zero on either side skips the check. Example: with a running timestamp of 100, a
				// cancel with 90 is ignored, while one with 120 or 0 stops it.
				boolean goodTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A null URI cancels whatever is running, and an empty URI never matches.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && goodTimestamp)) {
					// raised first, so a worker that sees the cancel also sees that it is reported here
					cancelReported = true;
					cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
					// Reports the running URI, not the one named in the cancel intent.
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, a cancel included, still goes on to the normal IntentService handling.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand: it is no download request.
		if ("com.mivorio.dev794332.app946720.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev794332.app946720.extra.TIMESTAMP",0);
		String toDir = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev794332.app946720.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev794332.app946720.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app946720.extra.OVERWRITE",true);
		// Both source and target are required; otherwise ERROR carries a localized
		// invalid-parameters message.
		if (fromUri == null || toDir == null) {
			sendError(fromUri,getString(R.string.error_invalid_parameters),intent);
			return;
		}
		File downloadedFile = downloadFile(fromUri, toDir, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled mid-fetch reports CANCELLED (here, unless
        // onStartCommand did already) even when a file was returned.
        if (cancelled) {
            if (!cancelReported) {
                sendCancelled(fromUri, intent);
            }
            return;
        }
        // A null result here means downloadFile has already broadcast ERROR.
        if (downloadedFile != null) {
            String toPath = downloadedFile.getAbsolutePath();
			Intent broadcastDownloaded = new Intent();
			broadcastDownloaded.setAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.DOWNLOADED");
			broadcastDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				// Original extras are copied first so that the FROM_URI and TO_PATH put after them
				// take precedence.
				broadcastDownloaded.putExtras(intent.getExtras());
			}
			broadcastDownloaded.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
			broadcastDownloaded.putExtra("com.mivorio.dev794332.app946720.extra.TO_PATH", toPath);
			broadcastManager.sendBroadcast(broadcastDownloaded);
        }
	}

	private File downloadFile(String fromUri, String toDir, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toDir == null) {
			return null;
		}
		File toFile = new File(toDir);
		// A directory target gets a file name guessed from the URI, and any other path is used as
		// the file itself.
		if (toFile.isDirectory()) {
			// Name the file after the URI being downloaded
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}
		// With overwrite off, an existing file is returned untouched, and onHandleIntent still
		// reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager.WifiLock wifiLock = null;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
			    // Because the lock is not reference counted, the single release in finally frees
			    // it no matter how many times it was acquired.
			    wifiLock.setReferenceCounted(false);
				try {
				    wifiLock.acquire();
				} catch (java.lang.UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String toPath = toFile.getAbsolutePath();
			Intent broadcastDownloading = new Intent();
			broadcastDownloading.setAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.DOWNLOADING");
			broadcastDownloading.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				broadcastDownloading.putExtras(originalIntent.getExtras());
			}
			broadcastDownloading.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
			broadcastDownloading.putExtra("com.mivorio.dev794332.app946720.extra.TO_PATH", toPath);
			broadcastManager.sendBroadcast(broadcastDownloading);
            // The listener gets its own copy of the request intent for its progress broadcasts.
            listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), originalIntent);
			return null;
		} finally {
			// Released only if held, since the acquire above may have failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastCancelled = new Intent();
		broadcastCancelled.setAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.CANCELLED");
		broadcastCancelled.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastCancelled.putExtras(originalIntent.getExtras());
		}
		broadcastCancelled.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastCancelled);
	}

	private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastError.putExtras(originalIntent.getExtras());
		}
		broadcastError.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
		broadcastError.putExtra("com.mivorio.dev794332.app946720.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastError);
	}

	/**
	 * Turns FileFetcher callbacks into PROGRESS broadcasts and reports cancellation back through
	 * the return value of onProgress.
	 */
	private final class DownloadProgressListener implements FileFetcher.FetchListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
        volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Example: a total of 100 MB gives 5 MB. A total of 10 MB gives 0.5 MB, so 2 MB is
			// used, as it also is before setTotalBytes while totalBytes is 0.
			return (int) Math.max(totalBytes * 0.05, (1024 * 1024 * 2)); // 5% of total or 2 MB whichever is larger
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// After a cancel, no more progress is broadcast and every later call returns true.
			if (!cancelled) {
				Intent broadcastProgress = new Intent();
				broadcastProgress.setAction("com.mivorio.dev794332.app946720.FileDownloader.broadcast.PROGRESS");
				broadcastProgress.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcastProgress.putExtras(originalIntent.getExtras());
				}
				broadcastProgress.putExtra("com.mivorio.dev794332.app946720.extra.FROM_URI", fromUri);
				broadcastProgress.putExtra("com.mivorio.dev794332.app946720.extra.PROGRESS_BYTES", progressBytes);
				broadcastProgress.putExtra("com.mivorio.dev794332.app946720.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(broadcastProgress);
			}
			return cancelled;
		}
	}
}
