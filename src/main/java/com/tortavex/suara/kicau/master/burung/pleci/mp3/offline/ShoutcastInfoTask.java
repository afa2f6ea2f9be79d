package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a live stream from its server's SHOUTCAST v1 status page, /7.html. The
 * page's body holds currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle; the song title may hold commas. Delivers {@link StreamMetadata#empty()}
 * when the page can't be read or doesn't hold those figures.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUris) {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUris[0]), "/7.html").openConnection();
            // the server sends the page to browsers only; others get the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, count);
                }
                return parseStatusPage(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }

    /**
     * @return The figures of the status page, or {@link StreamMetadata#empty()} if it has fewer
     *         than seven fields or a figure is not a number.
     */
    private static StreamMetadata parseStatusPage(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        return new StreamMetadata(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6]);
    }
}
