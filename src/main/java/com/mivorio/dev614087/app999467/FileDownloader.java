/*
 * Downloads a URL to a file on the service's worker thread and reports each stage as a local
 * broadcast carrying the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. onStartCommand runs on the main thread and handles CANCEL at once by setting the volatile
 * cancelled flags on the service and its current ProgressListener. onHandleIntent resets those
 * flags for each request, calls startDownload, and picks the final broadcast from the flags and
 * the returned file.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Kept as a field so onStartCommand and onDestroy, which run on another thread, can flag the
	 * running download; startDownload replaces it for each request.
	 */
	ProgressListener listener;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	// set once a CANCEL has broadcast CANCELLED for the running download
	private volatile boolean cancelReported;
	private volatile String downloadUrl;
	private volatile long timestamp;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, left untouched if it exists and overwrite is false, or null after
	 * an IOException has been broadcast as ERROR; a directory toPath gets a file name guessed from
	 * the URL.
	 */
	private File startDownload(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimes, boolean overwrite, Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			if (file.isDirectory()) {
				// the target is a directory, so name the file after the URL
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, filename);
			}
			// Returns before the Wi-Fi lock and the DOWNLOADING broadcast, so no transfer happens
			// for an existing file.
			if (!overwrite && file.exists())
				return file;

			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock;
					// isHeld is checked there because acquire may have failed.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e1) {
						e1.printStackTrace();
					}
				}
				String saveLocation = file.getAbsolutePath();
				Intent intentStart = new Intent();
				intentStart.setAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADING");
				intentStart.addCategory(Intent.CATEGORY_DEFAULT);
				// The request's extras go in first so the FROM_URI and TO_PATH put next replace
				// any same-named ones; the other broadcasts keep this order too.
				if (originalIntent != null)
					intentStart.putExtras(originalIntent.getExtras());
				intentStart.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", fromUri);
				intentStart.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", saveLocation);
				broadcastManager.sendBroadcast(intentStart);
				// The listener gets its own copy of the request for the extras of its PROGRESS
				// broadcasts.
				listener = new ProgressListener(fromUri, new Intent(originalIntent));
				HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimes, listener);
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				if (wifiLock != null)
					if (wifiLock.isHeld())
						wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intentCancelled = new Intent();
		intentCancelled.setAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.CANCELLED");
		intentCancelled.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intentCancelled.putExtras(originalIntent.getExtras());
		intentCancelled.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intentCancelled);
	}
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intentError = new Intent();
		intentError.setAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intentError.putExtras(originalIntent.getExtras());
		intentError.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", fromUri);
		intentError.putExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intentError);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Sets both flags so the worker's next onProgress returns true for a download still
		// running when the service is destroyed.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents were handled in onStartCommand; they are queued only to keep the stop count.
		if ("com.mivorio.dev614087.app999467.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// A cancel of the previous download does not carry over to this one.
		cancelled = cancelReported = false;
		downloadUrl = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
		// 0 when absent, which lets any CANCEL for this URL match regardless of its own stamp.
		timestamp = intent.getLongExtra("com.mivorio.dev614087.app999467.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra("com.mivorio.dev614087.app999467.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra means true, so an existing file is fetched again.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app999467.extra.OVERWRITE", true);
		if (downloadUrl != null && toPath != null) {
			File file = startDownload(downloadUrl, toPath, acceptHeader, unacceptableMimes, overwrite, intent);
			// Cancellation wins: a returned file is reported as CANCELLED, not DOWNLOADED, and only
			// here when no CANCEL has reported it already (onDestroy stopped it).
			if (cancelled && !cancelReported)
				broadcastCancelled(downloadUrl, intent);
			else if (!cancelled && file != null) {
				// Reached only when no cancel was flagged and startDownload returned a file,
				// including an existing one it skipped.
				String fromUri = downloadUrl;
				String saveLocation = file.getAbsolutePath();
				Intent intentDownloaded = new Intent();
				intentDownloaded.setAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.DOWNLOADED");
				intentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					intentDownloaded.putExtras(intent.getExtras());
				intentDownloaded.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", fromUri);
				intentDownloaded.putExtra("com.mivorio.dev614087.app999467.extra.TO_PATH", saveLocation);
				broadcastManager.sendBroadcast(intentDownloaded);
			}
		}
		else
			broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null)
				if (action.equals("com.mivorio.dev614087.app999467.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.FROM_URI");
					long theStamp = intent.getLongExtra("com.mivorio.dev614087.app999467.extra.TIMESTAMP", 0);
					// a cancel request older than the current download is ignored
					boolean matchesTime = theStamp == 0 || timestamp == 0 || theStamp >= timestamp;
					// && binds tighter than ||, so a CANCEL without FROM_URI cancels whatever is
					// running and ignores timestamps, while an empty FROM_URI never matches.
					// Example: with the running download stamped 1000, a stamp of 900 is ignored,
					// while 0, 1000 or 1200 cancel it.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(downloadUrl) && matchesTime) {
						cancelled = true;
						if (listener != null)
							listener.cancelled = true;
						// CANCELLED goes out at once from the main thread, and cancelReported
						// keeps onHandleIntent from sending it a second time.
						broadcastCancelled(downloadUrl, intent);
						cancelReported = true;
					}
				}
		}
		// Every intent, CANCEL included, is still passed on and queued; onHandleIntent skips CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Forwards byte progress as PROGRESS broadcasts and sizes the download buffer; its cancelled
	 * flag is set from other threads and returned by onProgress.
	 */
	final class ProgressListener implements HttpDownloader.DownloadListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent intentProgress = new Intent();
				intentProgress.setAction("com.mivorio.dev614087.app999467.FileDownloader.broadcast.PROGRESS");
				intentProgress.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intentProgress.putExtras(originalIntent.getExtras());
				intentProgress.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", fromUri);
				intentProgress.putExtra("com.mivorio.dev614087.app999467.extra.PROGRESS_BYTES", progressBytes);
				intentProgress.putExtra("com.mivorio.dev614087.app999467.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intentProgress);
			}
			// Returns the cancel flag to the caller; once it is set, no further PROGRESS broadcast
			// is sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until this is called, totalBytes is 0, so PROGRESS reports a total of 0 and
			// getBufferSize yields its 2 MiB floor.
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total, at least 2 MiB (2,097,152 bytes): a 10,000,000-byte file
			// gives 500,000, so 2,097,152 is used; a 100,000,000-byte file gives 5,000,000.
			return Math.max((int) (totalBytes * .05), 2048 * 1024);
		}
	}
}
