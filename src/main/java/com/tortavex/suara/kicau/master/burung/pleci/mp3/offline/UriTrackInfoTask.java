package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at its URI.
 */
final class UriTrackInfoTask extends TrackInfoTask<String> {

    UriTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // the form with headers also takes web addresses
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a track it can't read
            return StreamMetadata.empty();
        }
    }
}
