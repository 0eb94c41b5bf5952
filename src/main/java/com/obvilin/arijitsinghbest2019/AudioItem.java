package com.obvilin.arijitsinghbest2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET uri is a file name under the playlist's asset folder; a
 * REMOTE or LIVE_STREAM uri is a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The constant names are the values of the track-types array resource.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public final AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public final AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem();

    AudioItem() {
    }

    /**
     * A shared item with no fields set. Callers compare against it and must not change it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when their uris match ignoring case and surrounding blanks.
     * Two nulls are the same; a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.album = album;
            item.artist = artist;
            item.year = year;
            item.type = type;
            return item;
        }
    }
}
