/*
 * Tests how the audio screen and its playlist manager create, save and reload the playlist file
 * named by FILE, driving the real activity under Robolectric and reading the file back on its own.
 * Tests reach a known state through start or leaveOnThirdTrack, which wait on an AppHost until the
 * list shows four tracks and the stored status reads SAVED. saved then loads the file through
 * Playlist.FileTask, so each assertion sees only what reached storage. stale builds a file stamped
 * 25 hours ago, which these tests and PlaylistManagerTest write over FILE.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

/**
 * The playlist file as the audio screen uses it through the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    /**
     * The name the screen's manager is expected to use for its file; PlaylistManagerTest passes
     * this same name in its intents, and the direct reads and writes here go to it.
     */
    static final String FILE = "Audio456524_playlist.json";

    /**
     * Used only to read or write the file directly, apart from the screen.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * On a first start with no file, the manager expands the tracks and reaches SAVED. The file
     * then holds four items; the fourth takes its description from the resource array and has type
     * LIVE_STREAM.
     */
    @Test
    public void firstStartExpandsShowsAndSavesThePlaylist() {
        AppHost host = new AppHost();
        start(host);
        assertEquals(PlaylistStatus.SAVED, Audio456524_PlaylistManager.readStatus(host.app));
        Playlist file = saved(app);
        assertEquals(4, file.size());
        // Index 3 is the fourth and last track, so expansion must keep the resource array's order
        // for the descriptions to line up.
        assertEquals(app.getResources().getStringArray(R.array.Audio456524_track_descriptions)[3],
                file.getItem(3).description);
        assertEquals(AudioItem.Type.LIVE_STREAM, file.getItem(3).type);
    }

    @Test
    public void leavingTheScreenSavesTheCurrentTrackAndModes() {
        // Passing true also switches repeat to all tracks and shuffle on before leaving, so the
        // file must carry both modes besides the current index 2 that leaveOnThirdTrack waits for.
        leaveOnThirdTrack(new AppHost(), true);
        Playlist file = saved(app);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, file.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, file.shuffleMode);
    }

    @Test
    public void laterStartWithinADayLoadsTheSavedFile() {
        // The first screen is destroyed inside leaveOnThirdTrack only after index 2 is known to be
        // in the file.
        leaveOnThirdTrack(new AppHost(), false);
        // a new process: fresh services, nothing in memory but the file
        Audio456524_PlaylistManager.setCurrentPlaylist(null);
        AppHost host = new AppHost();
        // The condition checks the adapter before its playlist, since the playlist can only be
        // read once an adapter is attached.
        RecyclerView list = Robolectric.buildActivity(Audio456524.class).setup().get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> (list.getAdapter() != null) && (adapter(list).playlist != null)));
        // The in-memory playlist was cleared above, so index 2 can only have come from the saved
        // file.
        assertEquals(2, adapter(list).playlist.getCurrentIndex());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void staleOrCorruptFileIsExpandedAgain() throws IOException {
        // There are two bad files: one saved 25 hours ago, and a JSON object whose tracks array is
        // empty. Each is written over FILE before a fresh start.
        byte[][] files = {stale(), "{\"tracks\": []}".getBytes(StandardCharsets.UTF_8)};
        for (byte[] bytes : files) {
            // MODE_PRIVATE replaces rather than appends, so the bytes written are the whole file
            // even on the second pass.
            try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            AppHost host = new AppHost();
            start(host);
            // Neither bad file holds any track, so four items prove that it was replaced by a new
            // expansion.
            assertTrue(host.runUntil(() -> savedHas(file -> file.size() == 4)));
        }
    }

    @Test
    public void refreshShowsTheSpinnerWhileItExpandsAgain() {
        AppHost host = new AppHost();
        Audio456524 activity = start(host).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        Playlist before = adapter(list).playlist;
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // This is checked right after the click and before any waiting, so the spinner must be set
        // during the click itself.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        assertTrue(host.runUntil(() -> MenuItemCompat.getActionView(refresh) == null));
        // assertNotSame compares identity: an equal but newly built playlist passes, while the old
        // object does not.
        assertNotSame(before, adapter(list).playlist);
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(host.runUntil(() -> Audio456524_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED));
    }

    /**
     * Starts the screen and waits until it shows four tracks and the manager has saved them.
     */
    private static ActivityController<Audio456524> start(AppHost host) {
        // setup takes the activity from create through to visible before the list is looked up.
        ActivityController<Audio456524> controller = Robolectric.buildActivity(Audio456524.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // SAVED is part of the condition so callers can read the file straight afterwards; four is
        // the track count every test here expects.
        assertTrue(host.runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 4) &&
                (Audio456524_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED)));
        return controller;
    }

    /**
     * Starts the screen, taps the third track, maybe sets the modes, leaves the screen and waits
     * for the file to hold the third track as the current one.
     */
    private void leaveOnThirdTrack(AppHost host, boolean setModes) {
        ActivityController<Audio456524> controller = start(host);
        Audio456524 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out on a 480 by 800 area so it creates child views;
        // without this, getChildAt(2) would have no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Child 2 is the third track, which matches the index 2 that is waited for in the file
        // below.
        list.getChildAt(2).performClick();
        if (setModes) {
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        }
        // Leaving the screen is what is expected to save the file. The wait then polls it until
        // the current index 2 shows up.
        controller.pause().stop().destroy();
        assertTrue(host.runUntil(() -> savedHas(file -> file.getCurrentIndex() == 2)));
    }

    private static TrackListAdapter adapter(RecyclerView list) {
        return (TrackListAdapter) list.getAdapter();
    }

    /**
     * Reads the file once, as the manager may be writing it on its own thread.
     *
     * @return True if the file loads and its playlist passes the test.
     */
    private boolean savedHas(Predicate<Playlist> test) {
        Playlist file = saved(app);
        // A null from saved, as for a failed or half-written load, counts as not passing, so
        // runUntil keeps polling.
        return (file != null) && test.test(file);
    }

    /**
     * @return The playlist in the file, or null if it can't be loaded.
     */
    static Playlist saved(Context context) {
        // The task reads the raw file and the Playlist constructor builds from it; an IOException
        // from either step gives null.
        Playlist.FileTask task = new Playlist.FileTask();
        try {
            task.load(context, FILE);
            return new Playlist(task, context);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return A playlist file, without items, saved a little over a day ago.
     */
    static byte[] stale() throws IOException {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // 25 hours in milliseconds is 25 * 3,600,000 = 90,000,000, one hour past a day. The L
        // keeps the product a long.
        builder.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes come from Playlist.FileTask's own writer, so only the timestamp sets this file
        // apart from a fresh one.
        new Playlist.FileTask(builder.build()).write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
