/*
 * Drives the offline cache end to end under Robolectric. Tracks are served by a JDK HttpServer on
 * a loopback port, and intents go to AudioCacheService or FileDownloader. AppHost pumps the
 * started services and the main looper until a condition holds. A local receiver records each
 * cache result broadcast by its last name segment. Tests then check the files in the cache
 * directory, the service's in-memory items and the cache files saved through AudioCacheSaver and
 * read back through AudioCacheLoader.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache, driven through AudioCacheService's intents and the audio screen, with
 * tracks served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix the action and extra names are built from, as the app spells them.
     */
    private static final String P = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.";
    /**
     * The body every served track returns; downloaded files are compared with it byte for byte.
     */
    private static final byte[] TRACK = "OggS a short bird song".getBytes();

    private HttpServer server;
    private AppHost host;
    private AudioCacheService service;
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Written on the server's handler threads and read on the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        // Set first, before AppHost creates and binds the services.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; serve reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default dispatcher thread, so a handler that blocks, as the
        // cancel test's does, doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new AppHost();
        // The same instance AppHost hands to bindService, so the test reads the state the screen
        // sees.
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these five results are recorded; any other broadcast never reaches the list.
        for (String result : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + result);
        }
        // A broadcast that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the last dotted segment, so "...AudioCache.broadcast.SAVED" is recorded as
                // "SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Registers a handler that records the request's Accept header and answers with the given
     * status, content type and fixed-length body; returns the full loopback URL of the path.
     */
    private String serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The intent is only recorded here; AppHost hands it to the service on its next runUntil or
     * runStartedServices.
     */
    private void send(String action, String uri) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    /**
     * Fails the test if DOWNLOADED doesn't arrive within AppHost's ten seconds; returns the cache
     * path the service now gives for the URL.
     */
    private String download(String uri) {
        send("DOWNLOAD", uri);
        assertTrue(host.runUntil(() -> broadcasts.contains("DOWNLOADED")));
        return service.getItemPath(uri);
    }

    /**
     * A one-entry map for the given key; the null constructor argument is what the tests pass when
     * building maps to save.
     */
    private static AudioCacheMap map(String key, CacheItem.Status status, boolean kept, String localFilename) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, status);
        map.setKept(key, kept);
        map.setItemPath(key, localFilename);
        return map;
    }

    @Test
    public void downloadKeepsTheTrackAndTheSavedCacheFileHoldsIt() throws IOException {
        Robolectric.buildActivity(Audio456524.class).setup();
        String url = serve("/pleci.ogg", 200, "audio/ogg", TRACK);

        // Waits for SAVED as well: the download is written to the cache file after DOWNLOADED.
        String path = download(url);
        assertTrue(host.runUntil(() -> broadcasts.contains("SAVED")));

        // The file is named after the URL's last path segment inside the cache directory.
        assertEquals(new File(service.cache.getDirectory(), "pleci.ogg").getPath(), path);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItemInfo(url).status);
        // Reading the file back from storage shows the saved map, not just the in-memory one,
        // holds the track.
        AudioCacheMap saved = AudioCacheLoader.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getItemPath(url));
        // The save ran as a foreground service.
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        String url = serve("/kenari.ogg", 200, "audio/ogg", TRACK);
        String path = download(url);

        // The same URL again, now already in the cache.
        send("DOWNLOAD", url);
        assertTrue(host.runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE")));
        // One DOWNLOADED only, so the second request fetched nothing.
        assertEquals(1, broadcasts.stream().filter("DOWNLOADED"::equals).count());
        assertEquals(path, service.getItemPath(url));
        // Answering an already cached item leaves it READY rather than DOWNLOADED.
        assertEquals(CacheItem.Status.READY, service.getItemInfo(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIntoAFolderNamesTheFileAfterTheAddress() throws IOException {
        String url = serve("/cucak.ogg", 200, "audio/ogg", TRACK);
        // The folder may not exist yet on a fresh run; the downloader is given it as TO_PATH.
        File folder = new File(service.cache.getDirectory());
        folder.mkdirs();
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        File file = new File(folder, "cucak.ogg");
        // No result broadcast is waited for here, so the file is polled until it has the whole
        // body.
        assertTrue(host.runUntil(() -> file.length() == TRACK.length));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlPageOrServerErrorEndsInErrorWithNoFile() {
        // Two rejections: a 200 answer typed as HTML, and a 500 answer typed as audio; both bodies
        // are the track bytes.
        for (String url : new String[]{serve("/page.ogg", 200, "text/html; charset=utf-8", TRACK),
                serve("/broken.ogg", 500, "audio/ogg", TRACK)}) {
            send("DOWNLOAD", url);
            assertTrue(host.runUntil(() -> service.getItemInfo(url).status == CacheItem.Status.ERROR));
            // getItemPath still gives a path for an item in ERROR; no file is left there.
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void cancelMidDownloadEndsInCancelled() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        // 3 << 20 is 3 MiB; the response announces 6 MiB, sends the first half, then waits up to 5
        // seconds on the latch before the second.
        byte[] half = new byte[3 << 20];
        server.createContext("/long.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 2 * half.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(half);
                body.flush();
                cancelSent.await(5, TimeUnit.SECONDS);
                body.write(half);
            } catch (InterruptedException | IOException e) {
                // the client has gone
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.ogg";
        send("DOWNLOAD", url);
        File file = new File(service.cache.getDirectory(), "long.ogg");
        // Waits until the first half is on disk and the item is still DOWNLOADING, so the cancel
        // lands mid-download.
        assertTrue(host.runUntil(() -> (file.length() >= half.length)
                && (service.getItemInfo(url).status == CacheItem.Status.DOWNLOADING)));

        // as the screen's cancel entry sends it
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFilename));
        // The cancel is handed to the downloader while the server still holds back the second
        // half.
        host.runStartedServices();
        // Lets the handler finish.
        cancelSent.countDown();
        // The downloader's worker looper is read by reflection and idled, then the main looper, so
        // the cancel and its result are handled before the asserts.
        Looper downloaderLooper = ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper");
        shadowOf(downloaderLooper).idle();
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.Status.CANCELLED, service.getItemInfo(url).status);
        // The partly written file is removed.
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String url = serve("/murai.ogg", 200, "audio/ogg", TRACK);
        String path = download(url);

        send("DELETE", url);
        assertTrue(host.runUntil(() -> broadcasts.contains("DELETED")));
        assertFalse(new File(path).exists());
        CacheItem item = service.getItemInfo(url);
        assertFalse(item.kept);
        // Delete resets the item to READY and no longer kept.
        assertEquals(CacheItem.Status.READY, item.status);
    }

    @Test
    public void loadCacheBringsTheSavedCacheFileBack() throws IOException {
        Robolectric.buildActivity(Audio456524.class).setup();
        // Waits, without asserting, until the screen's own cache file counts as not found; the
        // shared file is written only after that.
        host.runUntil(() -> AudioCacheService.isNotFound(host.app, "Audio456524_cache.dat"));
        // A kept DOWNLOADED entry whose local file is saved.ogg.
        AudioCacheSaver.save(host.app, "audio_cache.dat", map("http://x/saved.ogg", CacheItem.Status.DOWNLOADED, true, "saved.ogg"));

        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        assertTrue(host.runUntil(() -> broadcasts.contains("LOADED")));
        assertTrue(service.isCached("http://x/saved.ogg"));
    }

    @Test
    public void openingTheScreenAttachesTheCacheFileAndMergesAndDeletesItsOwn() throws IOException {
        // Two saved files: the shared one and the screen's own, each with a different track.
        AudioCacheSaver.save(host.app, "audio_cache.dat", map("http://x/a.ogg", CacheItem.Status.DOWNLOADED, true, "a.ogg"));
        AudioCacheSaver.save(host.app, "Audio456524_cache.dat", map("http://x/b.ogg", CacheItem.Status.DOWNLOADED, true, "b.ogg"));

        Robolectric.buildActivity(Audio456524.class).setup();
        File ownFile = host.app.getFileStreamPath("Audio456524_cache.dat");
        // b.ogg came only from the screen's own file, so this shows it was merged in before that
        // file was deleted.
        assertTrue(host.runUntil(() -> service.isCached("http://x/b.ogg") && !ownFile.exists()));
        // The shared file becomes the current cache file.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertTrue(service.isCached("http://x/a.ogg"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio456524_cache.dat"));
    }

    @Test
    public void screenUnbindsOnStopAndSyncsTheCacheStatesWhenBoundAgain() throws IOException {
        // pleci.ogg points at gone.ogg, which is never created; kenari.ogg points at k1.ogg,
        // created empty below.
        AudioCacheMap saved = map("pleci.ogg", CacheItem.Status.DOWNLOADED, true, "gone.ogg");
        saved.mergeFrom(map("kenari.ogg", CacheItem.Status.DOWNLOADED, false, "k1.ogg"));
        AudioCacheSaver.save(host.app, "audio_cache.dat", saved);
        new File(service.cache.getDirectory()).mkdirs();
        new FileOutputStream(new File(service.cache.getDirectory(), "k1.ogg")).close();

        ActivityController<Audio456524> screen = Robolectric.buildActivity(Audio456524.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> service.hasItem("pleci.ogg") && (list.getAdapter() != null)
                && AudioCacheService.isNotFound(host.app, "Audio456524_cache.dat")));
        screen.stop();
        // Two unbound connections, matching the two services AppHost hands binders for.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());

        screen.start();
        // After binding again, the states follow the files on disk: pleci.ogg, whose file is
        // missing, is no longer cached; kenari.ogg, whose file exists, is cached though not kept.
        assertTrue(host.runUntil(() -> !service.isCached("pleci.ogg") && service.isCached("kenari.ogg")));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        Robolectric.buildActivity(Audio456524.class).setup();
        String url = serve("/late.ogg", 200, "audio/ogg", TRACK);
        send("DOWNLOAD", url);
        // Hands the DOWNLOAD intent over now, while audio_cache.dat is still the current file.
        host.runStartedServices();
        // Switches the service to another file while the download runs.
        service.switchCache("other.dat", false);

        assertTrue(host.runUntil(() -> broadcasts.contains("DOWNLOADED")));
        AudioCacheMap saved = AudioCacheLoader.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        // The finished download is recorded in audio_cache.dat by AudioCacheUpdater, running in
        // the foreground, and not in the now current map.
        assertFalse(service.hasItem(url));
        assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
    }
}
