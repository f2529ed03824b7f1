/*
 * A Parcelable value object for one track. Its constructor turns null text into empty strings, and
 * the parcel writes and reads the same fields in the same order. Helper checks classify a track by
 * its TrackType or by the form of its uri, and isSameAs compares tracks by uri alone.
 */
package com.mivorio.dev341420.app413745;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a live stream, or a remote file such as a podcast
 * episode. The text fields are never null.
 */
public class AudioItem implements Parcelable
{
    /** The kind of a track, as named in the R.array.*_track_types resources. */
    public enum TrackType
    {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET,
        /** A live stream. */
        STREAM,
        /** A podcast feed; the playlist builder expands it into its episodes. */
        PODCAST,
        /** A remote file that can be streamed or downloaded. */
        REMOTE;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    /** Asset name (relative to the playlist's folder), local file path or remote URL. */
    public String uri;
    public TrackType type;
    /**
     * These start empty and are set after construction, as the parcel creator does.
     */
    public String album = "";
    public String artist = "";
    public String date = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem(String title, String description, String uri, TrackType type)
    {
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.uri = uri != null ? uri : "";
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /** Null-safe: two items are the same track when both exist and have the same uri. */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other)
    {
        // An empty uri never matches, so two empty() placeholders are not the same track.
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** A stream or remote file, as opposed to a bundled asset. */
    public boolean isRemote()
    {
        // PODCAST counts as neither remote nor asset here.
        return type == TrackType.STREAM || type == TrackType.REMOTE;
    }

    /** A file on this device, given by a path or a file: URI. */
    public boolean isLocalFile()
    {
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isStream()
    {
        return type.isLiveStream();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The type goes out as its enum name and comes back through valueOf. CREATOR must read the
        // fields in exactly this order.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the three readString calls take title,
            // description and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
