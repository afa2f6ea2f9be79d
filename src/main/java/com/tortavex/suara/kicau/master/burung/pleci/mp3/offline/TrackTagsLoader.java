package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

// SKELETON: comes with the track info issue.
final class TrackTagsLoader {
    interface Listener {
        void onTagsLoaded(TrackTags tags);
        void onTagsFailed(String tagsHtml, int icyMetaInt);
    }
}
