package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: comes with the offline cache issue.
final class HttpFileFetcher {
    interface ProgressCallback {
        int getBufferSize();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        throw new IOException("not yet");
    }
}
