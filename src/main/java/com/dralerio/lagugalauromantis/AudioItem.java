/*
 * Holds one playlist entry and how it is played. The uri together with trackType decides the
 * source: an asset path, an http(s) URL, or a stream. isRemote, isCacheable and isAsset let the
 * player and cache pick between them. Tracks count as the same by uri alone, through isSameTrack
 * and areSame. The Parcelable methods write and read all seven fields in one fixed order, the type
 * by its enum name.
 */
package com.dralerio.lagugalauromantis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset bundled under the playlist's media folder, a remote
 * file, a live stream, or (before expansion) an M3U playlist of further tracks.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Maps the track type strings of the resource arrays ("asset", "file", "stream",
		 * "playlist", any case) to a type; anything else is an asset.
		 */
		public static TrackType fromString(String s) {
			if ("file".equalsIgnoreCase(s))
				return REMOTE_FILE;
			if ("stream".equalsIgnoreCase(s))
				return LIVE_STREAM;
			if ("playlist".equalsIgnoreCase(s))
				return PLAYLIST;
			return ASSET;
		}
	}

	/**
	 * Shared by every caller of empty(), so its public fields must not be changed.
	 */
	private static final AudioItem EMPTY = new AudioItem("", TrackType.ASSET, "", "");

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, TrackType trackType, String title, String description) {
		this.uri = uri;
		this.trackType = trackType;
		this.title = title;
		this.description = description;
	}

	/**
	 * Must read the fields in the same order writeToParcel writes them.
	 */
	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// The type travels by enum name, so renaming a constant breaks parcels written before the
		// rename.
		trackType = TrackType.valueOf(in.readString());
	}

	/** True for a track bundled in the assets under the playlist's media folder. */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** True when the uri is an http(s) URL, which can be shared. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** True for a remote track that may be downloaded; live streams never end, so they may not. */
	public boolean isCacheable() {
		// An https live stream is remote but not cacheable; an https file is both.
		return isRemote() && !trackType.isLiveStream();
	}

	public boolean isSameTrack(AudioItem other) {
		// Only the uri counts. Two items with different titles but the same uri are the same
		// track, and two null uris match.
		return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	/** The one placeholder item (uri ""), compared by identity or uri. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same. A null and a non-null item are not, whichever comes first.
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// trackType must be non-null here, as name() is called on it.
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
