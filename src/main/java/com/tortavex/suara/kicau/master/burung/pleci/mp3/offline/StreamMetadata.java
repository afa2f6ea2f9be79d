package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * The figures the track info dialog shows for a stream: its status, listener counts, bitrate
 * and the song now playing. {@link #empty()} stands for "nothing to show".
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * Non-zero when the stream is online.
     */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbit/s.
     */
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }

    /**
     * @return The one shared instance that means no metadata; callers compare it by identity.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return The song now playing; "" when there is none, never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
