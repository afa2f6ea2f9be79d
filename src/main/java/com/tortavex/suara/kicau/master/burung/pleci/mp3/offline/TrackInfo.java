package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

// SKELETON: comes with the track info issue.
final class TrackInfo {
    String artist;
    String album;
    String year;
}
