package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

// SKELETON: comes with the track info issue.
final class UriTrackInfoTask extends TrackInfoTask<String> {
    UriTrackInfoTask(Callback callback) { super(callback); }

    @Override
    protected StreamMetadata doInBackground(String... params) { return StreamMetadata.empty(); }
}
