package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * How tracks are played.
 */
enum PlaybackMode {
    STREAM
}
