/*
 * A track as a parcelable record, with type, uri, title and description set at construction and
 * album, year and artist set afterwards. Two items count as the same track when type, uri and
 * title match, compared null-safely. The Parcel form writes the fields in a fixed order that
 * CREATOR reads back.
 */
package net.mivorio.dev524178.app498884;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. For an asset track the uri is the asset name, relative to the
 * playlist's folder when one is set; for the other types it is an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named in a screen's track types array, by their lower-case names.
     */
    public enum TrackType {
        /** A file in the app's assets. */
        ASSET,
        /** A remote file, which can be cached. */
        REMOTE,
        /** A live (Shoutcast) stream. */
        STREAM,
        /** A podcast feed URL, turned into one REMOTE track per feed item when expanded. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String year;
    public String artist;
    public TrackType type;

    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * An item standing for no track: no real track is the same as it.
     */
    public static AudioItem empty() {
        // All fields are null, so it is neither an asset nor cacheable and has no shareable uri,
        // and two empty items count as the same.
        return new AudioItem(null, null, null, null);
    }

    /**
     * True when both are null or both stand for the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b also covers both being null; areSame(null, empty()) is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Same type, uri and title. Items compared this way may be different instances, e.g. the
     * service's copy of a playlist reloaded from its file.
     */
    public boolean isSameAs(AudioItem other) {
        // Description, album, year and artist are ignored, so an item whose description changed
        // still counts as the same.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * True when the uri is a web address that means something outside this app.
     */
    public boolean hasShareableUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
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
        // A null type is written as null and read back as null. The write order here must match
        // the reads in CREATOR.
        out.writeString(type != null ? type.name() : null);
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(year);
        out.writeString(artist);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written. An unknown type name makes valueOf
            // throw.
            AudioItem item = new AudioItem(type != null ? TrackType.valueOf(type) : null,
                    in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.year = in.readString();
            item.artist = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
