package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Queued downloads may always be passed to the downloader.
     */
    static boolean isDownloadAllowed() {
        return true;
    }
}
