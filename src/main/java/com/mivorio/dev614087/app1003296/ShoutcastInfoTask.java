/*
 * Fetches a Shoutcast status page on a worker thread, reads at most MAX_BYTES, and parses the
 * seven comma-separated fields of its body into a PlaybackItem. Each failure calls onLoadError on
 * the worker thread and returns an empty item, so onLoadFinished still follows on the main thread.
 */
package com.mivorio.dev614087.app1003296;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a Shoutcast v1 stream's status page (7.html) in the background. Result codes given to onLoadError:
 * -1 the reply is not a status line, -2 any other I/O failure (transient), -3 malformed URL.
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, PlaybackItem> implements InfoLoadTask {
	private static final int MAX_BYTES = 16384;

	private final PlaybackItemDownloader.DownloadListener2 listener;

	ShoutcastInfoTask(PlaybackItemDownloader.DownloadListener2 listener) {
		this.listener = listener;
	}

	@Override
	protected PlaybackItem doInBackground(String... params) {
		final String url = params[0];
		final String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		final String html;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(20000);
				// Shoutcast v1 serves the status page, not the stream, only to browsers
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				final InputStream in = connection.getInputStream();
				final byte[] buffer = new byte[MAX_BYTES];
				int length = 0;
				int count;
				// Stops when the buffer is full or read returns -1 or 0, so a longer reply is cut
				// off rather than failing.
				while (length < MAX_BYTES && (count = in.read(buffer, length, MAX_BYTES - length)) > 0) {
					length += count;
				}
				html = new String(buffer, 0, length, "UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			listener.onLoadError(url, -3);
			return PlaybackItem.empty();
		} catch (IOException e) {
			listener.onLoadError(url, -2);
			return PlaybackItem.empty();
		}
		final int start = html.indexOf("<body>");
		final int end = html.indexOf("</body>", start);
		// start + 6 skips "<body>". The limit of 7 keeps commas inside the title, so
		// "3,1,12,100,2,128,A, B" gives the title "A, B".
		final String[] fields = start < 0 || end < 0 ? new String[0] : html.substring(start + 6, end).split(",", 7);
		try {
			// Fewer than seven fields, or a non-integer among the first six, falls through to code
			// -1.
			if (fields.length == 7) {
				return new PlaybackItem(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
						Integer.parseInt(fields[5].trim()), fields[6]);
			}
		} catch (NumberFormatException e) {
			// not a status line
		}
		listener.onLoadError(url, -1);
		return PlaybackItem.empty();
	}

	@Override
	protected void onPostExecute(PlaybackItem result) {
		listener.onLoadFinished(result);
	}
}
