/*
 * Describes one track with text fields that default to "" and a Type, and classifies its location.
 * An http or https address is remote and cacheable; a non-empty location without "://" is an
 * asset. equals compares every field, while hashCode and isSameTrack look only at the normalised
 * location. Two entries for one address therefore count as the same track even when their titles
 * differ. Items cross components as Parcelables, written and read in one fixed field order.
 */
package com.galtetro.kamela;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The location is a file name in the playlist's asset folder, or the
 * address of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            // Only STREAM counts as live; a PLAYLIST is not live.
            return this == STREAM;
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String location = "";
    public String description = "";
    public Type type = Type.FILE;

    public AudioItem() {
    }

    /**
     * Artist, album and year keep their "" defaults.
     */
    public AudioItem(String location, String title, String description, Type type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isRemote() {
        String lower = location != null ? location.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return location != null && location.length() > 0 && !location.contains("://");
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) return false;
        AudioItem item = (AudioItem) other;
        return type == item.type
                && ObjectHelper.equal(location, item.location)
                && ObjectHelper.equal(title, item.title)
                && ObjectHelper.equal(artist, item.artist)
                && ObjectHelper.equal(album, item.album)
                && ObjectHelper.equal(year, item.year)
                && ObjectHelper.equal(description, item.description);
    }

    @Override
    public int hashCode() {
        // Equal items have equal locations and so hash alike. Items that differ only in title
        // share a hash but stay unequal. The hash is case-sensitive, while isSameTrack ignores
        // case.
        return normalizeLocation(location).hashCode();
    }

    /**
     * Whether both items stand for the same track: their normalised locations match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeLocation(a.location).equalsIgnoreCase(normalizeLocation(b.location));
    }

    /**
     * A new item with no location.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * The location trimmed and without a trailing '/'; "" for null.
     */
    public static String normalizeLocation(String location) {
        if (location == null) return "";
        String result = location.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(location);
        out.writeString(description);
        // The type is written by name and read back with valueOf. These writes must stay in the
        // same order as the reads in createFromParcel.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.location = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
