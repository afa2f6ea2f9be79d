/*
 * Checks three rules of the offline cache, each on its own. The first serves 200000 bytes from a
 * JDK HttpServer on a loopback port and records the callbacks that HttpFileFetcher.download makes.
 * It stores the total negated, so the total can be told apart from progress values in one list.
 * The second merges one AudioCacheMap into another and checks which entries survive. The third
 * asks for item paths for URLs that share a file name and checks that each gets a distinct path,
 * whether the earlier name is taken on disk or only in the map.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the offline cache rests on: how the fetcher reports progress, how cache maps merge and
 * how new item files are named.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    @Test
    public void fetcherReportsTheTotalFirstThenProgressAboutEveryBufferSize() throws IOException {
        byte[] body = new byte[200000];
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The response declares its full length, which is what lets the fetcher report a total
            // before any progress.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<Long> calls = new ArrayList<>();
        File file = File.createTempFile("track", ".ogg");
        try {
            HttpFileFetcher.download("http://127.0.0.1:" + server.getAddress().getPort() + "/t.ogg", file,
                    "audio/*", null, new HttpFileFetcher.ProgressCallback() {
                        @Override
                        public int getBufferSize() {
                            // Sets the byte step between progress reports that the assertions
                            // below check against.
                            return 50000;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            calls.add(progressBytes);
                            // Returns false on every call, and the test still expects the whole
                            // body on disk.
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                            // Negated so that the total and the progress values can share one
                            // list: the total appears as -200000.
                            calls.add(-totalBytes);
                        }
                    });
        } finally {
            // Stopped in finally, so the server is shut down even when download throws.
            server.stop(0);
        }

        assertEquals(-body.length, (long) calls.get(0));
        for (int i = 1; i < calls.size(); i++) {
            // Each step is the growth since the previous report, with the first measured from 0;
            // it must be at least 50000 and less than 58192, so a report comes once a buffer's
            // worth has arrived, overshooting by less than 8192 bytes.
            long step = calls.get(i) - ((i > 1) ? calls.get(i - 1) : 0);
            assertTrue(step >= 50000 && step < 50000 + 8192);
        }
        // Needs the total plus at least three progress reports; with steps of 50000 or more over
        // 200000 bytes, there can be at most four.
        assertTrue(calls.size() > 3);
        assertEquals(body.length, file.length());
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesButKeepsAKeptFile() {
        // Both maps are built with a null argument and are only used in memory here.
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setItemPath("kept.ogg", "kept.ogg");
        loaded.setKept("kept.ogg", true);
        loaded.setStatus("kept.ogg", CacheItem.Status.DOWNLOADED);
        loaded.setStatus("old.ogg", CacheItem.Status.ERROR);
        AudioCacheMap meanwhile = new AudioCacheMap(null);
        meanwhile.setStatus("kept.ogg", CacheItem.Status.PLAYING);
        meanwhile.setStatus("old.ogg", CacheItem.Status.QUEUED);
        meanwhile.setStatus("new.ogg", CacheItem.Status.QUEUED);

        loaded.mergeFrom(meanwhile);

        // The kept entry keeps its path and DOWNLOADED status against the other map's PLAYING,
        // while old.ogg, which is not kept, takes QUEUED; new.ogg is added with a status but no
        // path, so it is not cached.
        assertTrue(loaded.isCached("kept.ogg"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("kept.ogg"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("old.ogg"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("new.ogg"));
        assertFalse(loaded.isCached("new.ogg"));
    }

    @Test
    public void tracksOfTheSameNameGetTheirOwnFiles() throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        // The directory must exist for createNewFile below to succeed.
        new File(cache.getDirectory()).mkdirs();
        String first = cache.createItemPath("http://a.example/song.ogg");
        // The first name now exists on disk, so the next request for song.ogg must get a different
        // one.
        assertTrue(new File(first).createNewFile());
        String second = cache.createItemPath("http://b.example/song.ogg");
        // The second path is only recorded in the map, with no file, yet the third request must
        // still avoid it.
        cache.setItemPath("http://b.example/song.ogg", second);
        String third = cache.createItemPath("http://c.example/x/song.ogg");

        // The first request gets the plain file name inside the cache directory.
        assertEquals(new File(cache.getDirectory(), "song.ogg").getPath(), first);
        assertNotEquals(first, second);
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }
}
