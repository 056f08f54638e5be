package com.mivorio.dev794332.app946720;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The url of an ASSET track is an asset name (put under the playlist's
 * folder), that of a FILE or STREAM track an address on the web.
 */
public class AudioItem implements Parcelable {
	public String title;
	public String url;
	public String description;
	public String artist;
	public String album;
	public String year;
	public PlaybackType source;

	public AudioItem(String title, String url, String description, PlaybackType source) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.source = source;
	}

	private AudioItem(Parcel in) {
		title = in.readString();
		url = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		source = PlaybackType.valueOf(in.readString());
	}

	/** An item that is the same as no track of a playlist. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", PlaybackType.FILE);
	}

	/** Null-safe isSameAs: two nulls are the same. */
	public static boolean isSameTrack(AudioItem item, AudioItem other) {
		return (item == other) || ((item != null) && item.isSameAs(other));
	}

	/** The same entry: same address and same title. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && equal(url, other.url) && equal(title, other.title);
	}

	public boolean isAsset() {
		return source == PlaybackType.ASSET;
	}

	/** A remote file, which the offline cache can download. */
	public boolean isCacheable() {
		return source == PlaybackType.FILE;
	}

	/** The url is an address on the web, worth adding to a shared "listening to" text. */
	public boolean isRemote() {
		return source != PlaybackType.ASSET;
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(url);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
