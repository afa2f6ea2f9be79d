package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

// SKELETON: comes with the track info issue.
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static StreamMetadata empty() { return EMPTY; }
    String getSongTitle() { return songTitle; }
}
