package com.mivorio.dev614087.app1003296;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP.
 */
final class Downloader {
	/** Told the size and the progress of a download; onProgress returning true stops it. */
	interface DownloadCallback {
		int getBufferSize();
		void setTotalBytes(long total);
		boolean onProgress(long bytes);
	}

	private Downloader() {
	}

	/**
	 * GETs uri into toFile. An HTTP error or a content type listed in unacceptableMimeTypes throws an IOException; the
	 * callback (may be null) is told the progress after every buffer. A failed or stopped download leaves no file.
	 */
	static void download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type + ": " + uri);
			}
			if (callback != null) {
				callback.setTotalBytes(connection.getContentLength());
			}
			byte[] buffer = new byte[callback != null ? callback.getBufferSize() : 65536];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				long total = 0;
				int length;
				do {
					length = 0;
					int read;
					while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
						length += read;
					}
					out.write(buffer, 0, length);
					total += length;
				} while (length == buffer.length && (callback == null || !callback.onProgress(total)));
				complete = length < buffer.length;
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
			if (!complete) {
				toFile.delete();
			}
		}
	}
}
