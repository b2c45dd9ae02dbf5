/*
 * Downloads one HTTP response body into a file. download checks the status and the content type
 * before any byte is written, then copies the stream in 8192-byte reads. It asks the listener for
 * its report interval, and any progress report can stop the copy. The listener gets setTotalBytes
 * once, before any onProgress call.
 */
package com.mivorio.dev614087.app999467;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file over HTTP, reporting progress to a listener that can stop it. */
public class HttpDownloader {
	public interface DownloadListener {
		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);

		/** The response's length in bytes, -1 when the server does not tell it. */
		void setTotalBytes(long totalBytes);

		/** Bytes to receive between two progress reports. */
		int getBufferSize();
	}

	/**
	 * A GET with the given Accept header. An HTTP error status, a content type in
	 * unacceptableMimeTypes or a failed transfer throws IOException. A stopped or failed download
	 * leaves no file behind.
	 */
	public static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Any status outside 2xx, such as 304 or 404, ends the download before a file is
			// created.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null) {
				// Only the media type is compared: "Text/HTML; charset=utf-8" becomes "text/html",
				// so the set must hold lower-case entries.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				try {
					byte[] buffer = new byte[8192];
					long received = 0;
					long reported = 0;
					int count;
					while (!stopped && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						received += count;
						// A report comes once at least getBufferSize bytes have arrived since the
						// last one. With 8192-byte reads and a size of 20000, the reports fall at
						// 24576, then 49152, and so on.
						if (received - reported >= listener.getBufferSize()) {
							reported = received;
							stopped = listener.onProgress(received);
						}
					}
					// A final report with the full count follows unless the copy was stopped;
					// returning true here still deletes the finished file.
					if (!stopped) {
						stopped = listener.onProgress(received);
					}
				} finally {
					out.close();
					in.close();
				}
			} catch (IOException e) {
				// A failed read or write removes the partial file before the exception is
				// rethrown.
				target.delete();
				throw e;
			}
			if (stopped) {
				target.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
