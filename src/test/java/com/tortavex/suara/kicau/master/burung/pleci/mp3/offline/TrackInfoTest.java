/*
 * Checks the Track info dialog that the audio screen opens from its track context menu, for a
 * bundled track, for the live stream and for a tagged remote track. For the stream, serve starts a
 * loopback HTTP server whose handler counts each request and then blocks on the answer latch. A
 * test can release the latch at once through trackInfo, or hold the reply back to cancel the task
 * mid-request. Each test selects the menu item, polls runUntil until an AlertDialog appears, and
 * reads its rows, with a hidden row read as null.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the track context menu, with the live stream's status page served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Track position passed as the menu item id in the live-stream tests; the bundled-track test
     * passes 0 and gets an asset task instead.
     */
    private static final int STREAM = 3;

    /**
     * Read by the failing-page test to prove a second Track info makes no new request, and by the
     * cancel test to know the request has arrived.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Starts at 1 and gates every reply; once counted down it stays open, so later requests answer
     * at once and further countDown calls have no effect.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private Audio456524 activity;

    @Before
    public void startScreen() {
        host = new AppHost();
        activity = host.startAudioScreen();
    }

    @After
    public void stopServer() {
        // Released before stopping so a handler still waiting in await can return; stop(0) does
        // not wait for open exchanges.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(int code, String body) throws IOException {
        // Port 8765 is fixed, so a server from one test must be stopped before the next binds it;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before waiting, so a request held by the latch is already visible to the
            // cancel test's runUntil.
            requests.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Content length is the UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private void selectTrackInfo(int track) {
        // The item's id carries the track position and group id 6 is the group these tests use for
        // Track info.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** @return The info dialog that selecting Track info for the track shows. */
    private Dialog trackInfo(int track) {
        // Opens the latch first so the status reply comes back without delay and the dialog can
        // appear.
        answer.countDown();
        selectTrackInfo(track);
        // Fails the test if no AlertDialog shows before runUntil gives up.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** @return The row's text, or null if the row is hidden. */
    private static String row(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden rows read as null, so assertNull checks that a row is hidden rather than empty.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * Dialog expected when the status page yields nothing usable: title and description only, with
     * the status row hidden.
     */
    private static void assertPlainStreamDialog(Dialog dialog) {
        assertEquals("Kicau Radio", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals("A live stream of bird songs.", row(dialog, R.id.description_text));
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() {
        selectTrackInfo(0);
        // Position 0 is read by an asset task, so this test needs no server.
        assertTrue(activity.pendingTask instanceof AssetTrackInfoTask);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pleci", row(dialog, R.id.title_text));
        assertEquals("White-eye song for training.", row(dialog, R.id.description_text));
        // A bundled track has no artist, album, year or status row.
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertNull(row(dialog, id));
        }
    }

    @Test
    public void liveStreamShowsStatusPageFigures() throws IOException {
        // Fields by position, as the asserts read them: 12 listeners, 1 for online, peak 30,
        // maximum 100, 9 unique, 128 kbps, then the song title, which keeps its own comma.
        serve(200, "<html><body>12,1,30,100,9,128,Pagi, Kenari</body></html>");
        Dialog dialog = trackInfo(STREAM);
        // The expected lines join with the platform line separator, whatever the variable's name
        // says.
        String crlf = System.lineSeparator();
        // The song title follows the station name after one blank line.
        assertEquals("Kicau Radio" + crlf + crlf + "Pagi, Kenari", row(dialog, R.id.title_text));
        assertEquals(String.join(crlf, "The stream is online.", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void offlineStreamShowsOffline() throws IOException {
        // A 0 in the second field reports offline, and the empty song title leaves the title row
        // as the station name alone.
        serve(200, "<html><body>0,0,30,100,0,128,</body></html>");
        Dialog dialog = trackInfo(STREAM);
        assertEquals("Kicau Radio", row(dialog, R.id.title_text));
        assertTrue(row(dialog, R.id.shoutcast_text).startsWith("The stream is offline."));
    }

    @Test
    public void failingStatusPageShowsPlainDialogAndIsNotQueriedAgain() throws IOException {
        serve(404, "Not found");
        assertPlainStreamDialog(trackInfo(STREAM));
        // Closes the first dialog before the second Track info.
        ShadowDialog.getLatestDialog().cancel();
        assertPlainStreamDialog(trackInfo(STREAM));
        // One request in total across two Track infos: after a failed status page the stream is
        // not queried again.
        assertEquals(1, requests.get());
    }

    @Test
    public void shortStatusPageShowsPlainDialog() throws IOException {
        // Only four fields, fewer than the seven the live test reads.
        serve(200, "<html><body>12,1,30,100</body></html>");
        assertPlainStreamDialog(trackInfo(STREAM));
    }

    @Test
    public void malformedStatusPageShowsPlainDialog() throws IOException {
        // A non-number in the second field must also fall back to the plain dialog.
        serve(200, "<html><body>12,on,30,100,9,128,Pagi</body></html>");
        assertPlainStreamDialog(trackInfo(STREAM));
    }

    @Test
    public void taggedTrackDeliversItsTitleTagAndBitrate() {
        // Runs UriTrackInfoTask directly; its metadata comes from ShadowMediaMetadataRetriever, so
        // no server answers this URI.
        String uri = "http://127.0.0.1:8765/pagi.ogg";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pagi");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        // One-element array lets the callback lambda store the result.
        StreamMetadata[] delivered = new StreamMetadata[1];
        new UriTrackInfoTask(metadata -> delivered[0] = metadata).execute(uri);
        assertTrue(host.runUntil(() -> delivered[0] != null));
        assertEquals("Pagi", delivered[0].getSongTitle());
        // The tag's 96000 is delivered as 96, in kbps.
        assertEquals(96, delivered[0].bitrate);
    }

    @Test
    public void cancellingProgressDialogCancelsTask() throws IOException {
        serve(200, "12,1,30,100,9,128,Pagi");
        selectTrackInfo(STREAM);
        TrackInfoTask task = activity.pendingTask;
        // Waits until the handler holds the request, so the cancel lands while the task is still
        // waiting on the server.
        assertTrue(host.runUntil(() -> requests.get() == 1));
        // The latest dialog here is the progress dialog shown while the task runs.
        ShadowDialog.getLatestDialog().cancel();
        // Releases the reply so the background work returns and the task can reach FINISHED.
        answer.countDown();
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertTrue(task.isCancelled());
        // A cancelled task must leave no track info showing and no AlertDialog behind.
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
