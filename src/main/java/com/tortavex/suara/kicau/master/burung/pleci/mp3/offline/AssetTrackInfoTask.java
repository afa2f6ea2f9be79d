package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

// SKELETON: comes with the track info issue.
final class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    AssetTrackInfoTask(Callback callback) { super(callback); }

    @Override
    protected StreamMetadata doInBackground(android.content.res.AssetFileDescriptor... params) { return StreamMetadata.empty(); }
}
