package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * Receives the tags of a track once they are available.
 */
interface TrackInfoCallback {
    /**
     * @param info The tags, or null if there are none.
     */
    void onTrackInfo(TrackInfo info);
}
