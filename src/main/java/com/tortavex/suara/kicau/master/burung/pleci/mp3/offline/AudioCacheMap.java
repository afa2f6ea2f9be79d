package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

// SKELETON: comes with the offline cache issue.
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCache.Listener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    boolean isCached(String key) { return false; }
    boolean hasItem(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    String getItemPath(String key) { return ""; }
    void setItemPath(String key, String path) { }
    String createItemPath(String key) { return ""; }
    String getDirectory() { return ""; }
    void setStatus(String key, CacheItem.Status status) { }
    CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    void setKept(String key, boolean kept) { }
    void setProgress(String key, int percentage) { }
    void mergeFrom(AudioCacheMap other) { }
}
