/*
 * Drives AudioService directly through onStartCommand under Robolectric and records every state
 * and error broadcast it sends through LocalBroadcastManager, then compares that record with the
 * expected sequence. The @Before method builds a fresh AppHost, takes the service from it and
 * registers the receiver, so the receiver is listening before any intent is sent. Playlists are
 * built from stream URIs by a helper. Sending an intent also idles the main looper, so posted work
 * and broadcasts land before the assertions. The last test relies on the launcher screen to supply
 * the playlist that a PLAY intent names.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The service's rules: its state broadcasts, the retries of a failed stream and the hand-over of
 * a playlist a PLAY intent waits for.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Item titles are taken from after the last slash, so this stream is titled "a" and STREAM +
     * "b" is titled "ab".
     */
    private static final String STREAM = "http://127.0.0.1:8765/a";

    private AppHost host;
    private AudioService service;
    /**
     * The STATE extras, and ERROR messages prefixed with "error: ", in the order broadcast.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void listen() {
        host = new AppHost();
        service = host.service(AudioService.class);
        // An intent matches a filter only if every category it carries is listed there, so the
        // default category is added to let broadcasts that carry it through.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // A broadcast without a STATE extra is recorded as an error, so both kinds share
                // one list in arrival order; a missing message would read "error: null".
                reports.add((state != null) ? state : "error: " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    /**
     * Builds a playlist with id "streams"; each item's title is the last path segment of its URI,
     * which is the text that getNowPlayingText and the error message show.
     */
    private Playlist streams(String... uris) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "streams";
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            item.title = uri.substring(uri.lastIndexOf('/') + 1);
            builder.items.add(item.build());
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // onStartCommand is called directly, with flags 0 and start id 1; idling the main looper
        // afterwards runs what the service posted, so reports is complete when send returns.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachStateIsBroadcastAndPlayWithoutATrackStartsTheFirst() {
        Playlist playlist = streams(STREAM, STREAM + "b");
        service.setPlaylist(playlist);

        // Index -1 names no track, and the test expects playback to start at the first item,
        // titled "a".
        send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("a", service.getNowPlayingText());
        send(new Intent(AudioService.ACTION_PAUSE));
        send(new Intent(AudioService.ACTION_STOP));

        // One PLAY gives both Preparing and Playing; pause and stop each give a single report, in
        // call order.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), reports);
        assertEquals(AudioService.State.Stopped, playlist.state);
        // A stopped service reports its position as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aFailedStreamIsRetriedBeforeTheError() {
        // Every attempt to use this data source throws, so each prepare fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        service.setPlaylist(streams(STREAM));

        send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));

        // Counts one initial Preparing plus one per retry, so if MAX_RETRIES were 2 there would be
        // three.
        assertEquals(1 + AudioService.MAX_RETRIES, Collections.frequency(reports, "Preparing"));
        // The last two reports show that Stopped is broadcast before the error, and that the error
        // message names the item's title.
        assertEquals(Arrays.asList("Stopped", "error: Unable to play a."), reports.subList(reports.size() - 2, reports.size()));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistPlaysOnceTheScreenExpandsIt() {
        // The playlist id is the launcher activity's class name; no such playlist has been set
        // yet, so the service stays stopped.
        send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 3)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio456524.class.getName()));
        assertTrue(service.isStopped());

        // Creating the screen supplies that playlist, and the waiting request then plays index 3,
        // the stream titled "Kicau Radio".
        Robolectric.buildActivity(Audio456524.class).setup();

        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertEquals("Kicau Radio", service.getNowPlayingText());
    }
}
