package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.os.AsyncTask;

// SKELETON: comes with the track info issue.
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    interface Callback {
        void onTrackInfoRetrieved(StreamMetadata metadata);
    }

    final Callback callback;

    TrackInfoTask(Callback callback) { this.callback = callback; }

    @Override
    protected void onPostExecute(StreamMetadata metadata) { callback.onTrackInfoRetrieved(metadata); }
}
