package com.mivorio.dev614087.app1003296;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public final class AudioItem implements Parcelable {
	/** The kind of a track, as the pages' *_track_types arrays name it. */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type named by a *_track_types entry; empty or unknown: FILE for http(s) uris, else ASSET. */
		static TrackType parse(String name, String uri) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return isHttp(uri) ? FILE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public final TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isHttp(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Both items exist and name the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri.equals(b.uri);
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote audio file that can be downloaded for offline play. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && isHttp(uri);
	}

	/** The share text ends with the uri: every track that is not a bundled asset. */
	public boolean showsUri() {
		return type != TrackType.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
				&& artist.equals(other.artist) && album.equals(other.album) && year.equals(other.year) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, artist, album, year, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
