/*
 * A plain mutable track record passed between components as a Parcelable. Two items count as the
 * same track when they have the same address and title, not when they are the same object. The
 * parcel holds the seven fields in a fixed order that createFromParcel reads back in the same
 * order. TrackType decides how AudioService opens the track, and whether it can be downloaded or
 * has a length.
 */
package net.mivorio.dev715649.app1008431;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its texts, its address and the kind of track it is.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track that the track-type arrays name, in any case. */
    public enum TrackType {
        /** A file shipped in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** Audio fetched over HTTP. */
        HTTP,
        /** A live stream, which has no end and can't be downloaded. */
        STREAM,
        /** A feed whose tracks replace it when the playlist is expanded. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            // Trims and upper-cases with Locale.US, so " http " maps to HTTP on any device locale.
            // An unknown name throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared object with public fields, so a caller that writes to it changes what every later
     * empty() returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are missing or both name the same track. */
    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.matches(b));
    }

    /** Whether the other item is the same track: the same address and title. */
    public boolean matches(AudioItem other) {
        // uri is compared with equals, so this item's uri must be non-null, while titles are
        // compared null-safely. Example: the same uri with titles "A" and null gives false.
        return other != null && uri.equals(other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the track is a file on a web server that can be downloaded. */
    public boolean isDownloadable() {
        // Both checks are needed: an HTTP item with a non-web address is not downloadable, and
        // neither is a STREAM with an http address.
        return type == TrackType.HTTP && hasWebUrl();
    }

    public boolean hasWebUrl() {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by enum name and must be non-null here.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings match the constructor's order. The type is read last, as it
            // was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
