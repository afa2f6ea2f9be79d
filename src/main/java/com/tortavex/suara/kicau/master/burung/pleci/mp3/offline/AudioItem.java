package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a track file at its URI, or a live stream.
 */
final class AudioItem implements Parcelable {

    enum Type {
        /**
         * A file in the app's assets; its URI is the path in the playlist's audio folder.
         */
        ASSET,
        /**
         * A track file at its URI.
         */
        URL,
        /**
         * A live stream at its URI.
         */
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.URL);

    final String uri;
    final String title;
    final String description;
    String album;
    String artist;
    String year;
    final Type type;

    private AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return The shared item without a URI.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return The URI without surrounding blanks; "" for null.
     */
    static String normalizeUri(String uri) {
        return (uri == null) ? "" : uri.trim();
    }

    /**
     * @return True if both items are given and their URIs are the same, ignoring case.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.uri != null) && (b.uri != null) &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return True if the URI is a web address, so the track can be downloaded.
     */
    boolean isDownloadable() {
        String normalized = normalizeUri(uri).toLowerCase();
        return !isAsset() && (normalized.startsWith("http://") || normalized.startsWith("https://"));
    }

    /**
     * @return True if the URI may be given to others: only web addresses mean anything to them.
     */
    boolean isShareable() {
        return isDownloadable();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title) &&
                ObjectUtils.equal(description, item.description) && ObjectUtils.equal(album, item.album) &&
                ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(year, item.year) &&
                (type == item.type);
    }

    @Override
    public int hashCode() {
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(album);
        parcel.writeString(artist);
        parcel.writeString(year);
        parcel.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            Builder builder = new Builder();
            builder.uri = parcel.readString();
            builder.title = parcel.readString();
            builder.description = parcel.readString();
            builder.album = parcel.readString();
            builder.artist = parcel.readString();
            builder.year = parcel.readString();
            builder.type = Type.valueOf(parcel.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static final class Builder {
        String uri;
        String title;
        String description;
        String album;
        String artist;
        String year;
        Type type = Type.URL;

        Builder() {
        }

        AudioItem build() {
            AudioItem item = new AudioItem(uri, title, description, type);
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }
    }
}
