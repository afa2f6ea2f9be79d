package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * Holds the cache state of the track list while the cache service is connected.
 */
final class TrackListHelper {
}
