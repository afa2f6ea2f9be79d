package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

// SKELETON: comes with the offline cache issue.
final class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean kept;
    Status status = Status.NONE;
    String localFilename;

    static CacheItem empty() { return new CacheItem(); }
}
