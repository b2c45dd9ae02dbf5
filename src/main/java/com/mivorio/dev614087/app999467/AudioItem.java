/*
 * Describes a playlist track and carries it between components as a Parcelable. The type decides
 * where the track is read from (isAsset, isRemote, isCacheable). isSameItem and areSame decide
 * when two items count as the same track, and they compare only type, uri and title. writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.mivorio.dev614087.app999467;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a file name inside the playlist's audioFolder
 * in the app's assets; the other kinds hold a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as written in a screen's track types array ("asset", "file", "stream",
     * "playlist"). A "playlist" entry is an M3U sub-playlist that expansion replaces by its entries.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE_FILE("file"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist");

        /**
         * The spelling used in a track types array, not the constant name.
         */
        private final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The track type named by an entry of a track types array.
         */
        public static TrackType fromValue(String value) {
            // A linear search; an unknown or null value throws rather than falling back to a
            // default.
            for (TrackType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + value);
        }
    }

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that stands for no track: it matches no playlist item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same, but one null and one item do not.
        return first == second || (first != null && first.isSameItem(second));
    }

    /**
     * True when both items play the same track under the same title.
     */
    public boolean isSameItem(AudioItem other) {
        // description, album, artist and year are ignored, so an item with different metadata
        // still counts as the same track.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the track is held outside the app (a URL), so its address means something to others.
     */
    public boolean isRemote() {
        // PLAYLIST entries count as remote too.
        return type != TrackType.ASSET;
    }

    /**
     * True when the track is a remote file that can be downloaded to the offline cache.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel, so changing one
        // means changing the other.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // Written as the constant name, for example REMOTE_FILE rather than the array spelling
        // file, so it is read back with valueOf and not fromValue.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri, title and description in that order, matching the first
            // three strings written; type is set last, from the seventh string.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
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
