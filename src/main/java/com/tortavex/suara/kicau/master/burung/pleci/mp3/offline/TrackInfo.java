package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * The tags of a track that the track info dialog shows in its artist, album and year rows.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
