package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its opened asset, which it closes.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... assets) {
        try (AssetFileDescriptor asset = assets[0];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a file it can't read
            return StreamMetadata.empty();
        }
    }
}
