package com.ixlevan.usaflorida;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote audio file or an asset file. Parcelable, so it
 * can travel in intents and saved instance state.
 */
public class AudioItem
implements Parcelable
{
	/**
	 * The kind of track, named by the strings of the R.array.Radio979xx_track_types arrays:
	 * "stream" is a live stream, any other string is a file.
	 */
	public enum TrackType
	{
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	/**
	 * An http or https URL for a remote track; a path without a scheme for an asset, taken
	 * relative to the playlist folder.
	 */
	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType type;

	AudioItem(String uri, String title, String description, String artist, String album,
			String year, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	private AudioItem(Parcel in)
	{
		this(in.readString(), in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), TrackType.valueOf(in.readString()));
	}

	/**
	 * An item with no uri, which is the same as no other item.
	 */
	public static AudioItem empty()
	{
		return new AudioItem(null, "", "", "", "", "", TrackType.FILE);
	}

	/**
	 * True when both items are there and name the same track. A null first item matches nothing.
	 */
	public static boolean areSame(AudioItem first, AudioItem second)
	{
		return (first != null) && first.isSameAs(second);
	}

	/**
	 * Same track: the same uri (an empty item has none) and the same title.
	 */
	public boolean isSameAs(AudioItem other)
	{
		return (other != null) && (uri != null) && (uri.length() > 0) && uri.equals(other.uri)
				&& ((title == null) ? (other.title == null) : title.equals(other.title));
	}

	/**
	 * A file in the app's assets: a uri with no scheme.
	 */
	public boolean isAsset()
	{
		return (uri != null) && (uri.length() > 0) && (Uri.parse(uri).getScheme() == null);
	}

	/**
	 * A track reached over the network: an http or https uri.
	 */
	public boolean isRemote()
	{
		if (uri == null)
		{
			return false;
		}
		final String scheme = Uri.parse(uri).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
