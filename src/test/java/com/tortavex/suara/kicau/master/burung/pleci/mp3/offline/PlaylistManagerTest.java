/*
 * Tests the playlist manager service by starting it with action intents built from PREFIX, each
 * carrying a filename extra. The test records the STATUS extra of every ERROR or
 * PLAYLIST_NOT_LOADED local broadcast the service sends. listen registers the receiver on the
 * AppHost application before each test, so statuses fills in arrival order. assertStatuses waits
 * for the last expected status, then compares the whole list, so any extra, missing or reordered
 * status fails. Some tests also read the stored status through readStatus.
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
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's status and error paths, driven by the intents it is started with.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus "action." or "broadcast." and a name, and extras are EXTRA plus a
     * name. If these drift from the manager's own strings, intents go unhandled and broadcasts
     * unheard.
     */
    private static final String PREFIX = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.";
    private static final String EXTRA = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.";

    private AppHost host;
    /**
     * The statuses of the manager's ERROR and PLAYLIST_NOT_LOADED broadcasts, in order.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void listen() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // Broadcasts sent with CATEGORY_DEFAULT still match this filter; an intent carrying a
        // category the filter lacks would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void missingFileIsNotFound() {
        // No file has been written, so a load must broadcast NOT_FOUND and also store it as the
        // status.
        start("LOAD", PlaylistFileTest.FILE);
        assertStatuses("NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, Audio456524_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void fileOlderThanADayIsStaleUnlessAnyAgeIsAsked() throws IOException {
        try (OutputStream out = host.app.openFileOutput(PlaylistFileTest.FILE, Context.MODE_PRIVATE)) {
            out.write(PlaylistFileTest.stale());
        }
        // A LOAD sent by action string rejects the 25-hour-old file as STALE.
        start("LOAD", PlaylistFileTest.FILE);
        assertStatuses("STALE");
        // The intent from createLoadIntent is expected to accept the same file, so the status
        // moves to FRESH.
        host.app.startService(Audio456524_PlaylistManager.createLoadIntent(host.app, PlaylistFileTest.FILE));
        // FRESH is not among the recorded broadcasts, so the stored status is polled instead.
        assertTrue(host.runUntil(() -> Audio456524_PlaylistManager.readStatus(host.app) == PlaylistStatus.FRESH));
    }

    @Test
    public void cancelEndsTheExpansionAndTheLoadThatFollow() {
        Audio456524_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        // CANCEL is sent first, yet the expansion and the load started after it must both report
        // cancelled, and in that order.
        start("CANCEL", null);
        start("EXPAND", PlaylistFileTest.FILE);
        start("LOAD", PlaylistFileTest.FILE);
        assertStatuses("CANCELLED_EXPANDING", "CANCELLED_LOADING");
    }

    @Test
    public void emptyFileNameIsAnError() {
        // An empty filename fails both load and save, each with its own error status, in the order
        // the two were started.
        start("LOAD", "");
        start("SAVE", "");
        assertStatuses("ERROR_LOADING", "ERROR_SAVING");
    }

    private void start(String action, String filename) {
        // The filename extra is added even when null, as in the CANCEL request.
        host.app.startService(new Intent(PREFIX + "action." + action, null, host.app, Audio456524_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    /**
     * Waits for the last of the expected statuses, then checks that they all came, and no other.
     */
    private void assertStatuses(String... expected) {
        // Waiting only on the last status relies on them arriving in order; if an earlier one came
        // late, the equality check would fail. expected must hold at least one status, or the
        // index here is -1.
        assertTrue(host.runUntil(() -> statuses.contains(expected[expected.length - 1])));
        assertEquals(Arrays.asList(expected), statuses);
    }
}
