package com.mivorio.dev614087.app1003296;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of an audio file; "" for each one unknown.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of an asset (fd, closed afterwards) or else of a URL; the artist falls back to the album artist.
	 * Any failure gives an empty TrackInfo.
	 */
	static TrackInfo read(AssetFileDescriptor fd, String url) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (fd != null) {
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} else {
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (artist.length() == 0) {
				artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			}
			return new TrackInfo(artist, tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			e.printStackTrace();
			return new TrackInfo("", "", "");
		} finally {
			try {
				retriever.release();
				if (fd != null) {
					fd.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		final String value = retriever.extractMetadata(key);
		return value == null ? "" : value.trim();
	}
}
