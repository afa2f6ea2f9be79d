package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are always streamed: from the bundled assets or from their URI.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
