package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Retrieves the metadata of a track in the background and hands it to its callback on the main
 * thread. A cancelled task delivers nothing.
 *
 * @param <P> What the task reads the metadata from.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface Callback {
        /**
         * @param metadata The metadata; null or {@link StreamMetadata#empty()} when there is none.
         */
        void onTrackInfoRetrieved(StreamMetadata metadata);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onTrackInfoRetrieved(metadata);
    }

    /**
     * Reads the tags of the track the retriever has opened. A track file has no listeners; it
     * counts as an online stream of its own bitrate, and its title tag is the song title.
     *
     * @return {@link StreamMetadata#empty()} when the track has no title tag.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if ((title == null) || title.isEmpty()) {
            return StreamMetadata.empty();
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        return new StreamMetadata(0, 1, 0, 0, 0, (bitrate == null) ? 0 : Integer.parseInt(bitrate) / 1000, title);
    }
}
