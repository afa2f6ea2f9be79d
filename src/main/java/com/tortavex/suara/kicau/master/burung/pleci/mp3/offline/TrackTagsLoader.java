package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * The loader of a track's tags. The app uses only its listener, so it holds nothing else.
 */
final class TrackTagsLoader {

    interface Listener {
        void onTagsLoaded(TrackTags tags);

        /**
         * @param tagsHtml The text the source returned instead of tags.
         * @param icyMetaInt The failure code.
         */
        void onTagsFailed(String tagsHtml, int icyMetaInt);
    }

    private TrackTagsLoader() {
    }
}
