package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * One entry of a cache map: the state of a URI in the cache and the file that holds it.
 */
final class CacheItem {
    enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * True while the downloaded file is kept for offline use.
     */
    boolean kept;
    Status status = Status.NONE;
    /**
     * The name of the item's file in the cache directory; null or "" while it has none.
     */
    String localFilename;
    /**
     * The playback progress stored for the item, in percent; 0 plays it from the start.
     */
    int progress;

    /**
     * @return A new item that is not in any cache.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.kept = kept;
        item.status = status;
        item.localFilename = localFilename;
        item.progress = progress;
        return item;
    }
}
