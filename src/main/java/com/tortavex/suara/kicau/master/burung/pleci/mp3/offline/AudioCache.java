package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.PendingIntent;

/**
 * The offline cache of audio files, by URI, as AudioCacheService offers it.
 */
interface AudioCache {
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri);
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteItem(String key);
    CacheItem getItemInfo(String fromUri);
    boolean hasItem(String fromUri);
    boolean isCached(String fromUri);
    String getItemPath(String fromUri);
    void updateProgress(String fromUri, int percentage);
    void setItemStatus(String fromUri, CacheItem.Status status);
    void setItemKept(String fromUri, boolean keep);
}
