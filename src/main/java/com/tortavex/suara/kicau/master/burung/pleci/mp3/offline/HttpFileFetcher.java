package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file with an HTTP GET request.
 */
final class HttpFileFetcher {
    interface ProgressCallback {
        /**
         * @return The number of bytes to read between two onProgress calls.
         */
        int getBufferSize();

        /**
         * @return True to stop the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called before any progress, with 0 when the length is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpFileFetcher() {
    }

    /**
     * Writes the response to fromUri into toFile. A download that fails or is stopped through the
     * callback leaves no file.
     *
     * @throws IOException If the request fails, the response is no success or has one of the
     * unacceptable types, or the file can't be written.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if ((code / 100) != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }

            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int bufferSize = callback.getBufferSize();
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if ((progressBytes - reportedBytes) >= bufferSize) {
                        reportedBytes = progressBytes;
                        if (callback.onProgress(progressBytes)) {
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
