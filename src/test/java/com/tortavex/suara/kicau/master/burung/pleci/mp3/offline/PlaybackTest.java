/*
 * Runs the launcher screen, Audio456524, through AppHost as a user would: tapping rows, buttons
 * and menu items. Each action is checked against both the views and AudioService. The @Before
 * method starts the screen, takes the service, and measures and lays out the list so that its rows
 * exist as children to tap. Each action helper then hands control to host.runUntil before anything
 * is asserted; tapTrack goes further and waits until the service reports playing. The chosen
 * shuffle and repeat modes are also read back from the SharedPreferences file named after
 * AudioActivity.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback, run from the launcher screen as a user runs them. Row 3 is the stream; rows
 * 0 to 2 are bundled tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio456524 activity;
    private AudioService service;

    @Before
    public void startScreen() {
        host = new AppHost();
        activity = host.startAudioScreen();
        service = host.service(AudioService.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Specs of 0 are UNSPECIFIED with size 0, and the layout at 480x800 is what creates the
        // child rows that tapTrack clicks.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /**
     * Redrawing views moves the host's clock on a little, so times are compared in whole seconds.
     */
    private void idle(long millis) {
        // Moves the main looper's clock on by the given time and runs every task that falls due in
        // it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Taps the track's row and lets the service prepare it.
     */
    private void tapTrack(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // Fails the test if the service never reaches playing.
        assertTrue(host.runUntil(() -> service.isPlaying()));
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        // The condition is already true, but the tests assert right after this, relying on
        // runUntil to process what the click queued.
        host.runUntil(() -> true);
    }

    private void selectOption(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        host.runUntil(() -> true);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private int visibility(int viewId) {
        return activity.findViewById(viewId).getVisibility();
    }

    @Test
    public void tappingATrackPlaysItAndItsNotificationReopensTheScreen() throws Exception {
        tapTrack(3);

        assertEquals("Kicau Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The seek bar's maximum is the track length in milliseconds, and that length shows as
        // 0:10.
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:10", text(R.id.time_total));
        idle(3500);
        // 3500 ms is shown in whole seconds as 0:03.
        assertEquals("0:03", text(R.id.time_current));

        // Firing the foreground notification's content intent must start this screen again,
        // flagged as coming from the notification.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent reopen = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio456524.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausePlayAndStop() {
        tapTrack(3);
        // Plays for 2 s so that the resumed time can be checked below.
        idle(2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: it is hidden 600 ms after pausing and shown again
        // 500 ms later.
        idle(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Resuming continues from the paused position, 0:02.
        assertEquals("0:02", text(R.id.time_current));

        selectOption(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping resets the shown time to 0:00 and takes the service out of the foreground.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextPlayTheNeighbouringBundledTracks() {
        // Starts on row 1; next moves to row 2, "Murai Batu", and two taps on previous move back
        // to row 0, "Pleci".
        tapTrack(1);

        click(R.id.next);
        assertEquals("Murai Batu", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Pleci", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapTrack(3);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // Calls the listener as a user drag (fromUser true) to 6000 ms, without moving the bar
        // itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.runUntil(() -> true);

        assertEquals("0:06", text(R.id.time_current));
        // Compared in whole seconds, because redrawing moves the clock on a little.
        assertEquals(6, service.getCurrentPosition() / 1000);
        assertEquals(6, seekBar.getProgress() / 1000);
    }

    /**
     * @return The checked state of the item once the options menu is prepared.
     */
    private boolean checkedInMenu(int itemId) {
        // A PopupMenu only supplies an empty Menu on which the activity's create and prepare
        // callbacks can run.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isChecked();
    }

    private String storedMode(String key) {
        // Mode 0 is MODE_PRIVATE; the file is named after AudioActivity rather than after this
        // screen.
        return activity.getSharedPreferences(
                "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void shuffleIconAndSubmenuSetTheMode() {
        ImageView icon = activity.findViewById(R.id.indicator_shuffle);
        // The tint before any tap is the "off" tint that later checks compare against.
        ColorFilter offTint = icon.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, icon.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order covers all four rows.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        assertEquals("SHUFFLE", storedMode("PLAYLIST_MODE"));
        assertTrue(checkedInMenu(R.id.shuffle_mode_on));

        selectOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Turning shuffle off from the submenu restores the original tint.
        assertEquals(offTint, icon.getColorFilter());
        assertEquals("SEQUENTIAL", storedMode("PLAYLIST_MODE"));
        assertTrue(checkedInMenu(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatIconAndSubmenuSetTheMode() {
        ImageView icon = activity.findViewById(R.id.indicator_repeat);
        ColorFilter offTint = icon.getColorFilter();

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // From OFF, the icon moves to ONE_TRACK and shows the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNotEquals(offTint, icon.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", storedMode("REPEAT_MODE"));
        assertTrue(checkedInMenu(R.id.repeat_mode_single));

        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The submenu sets ALL_TRACKS and swaps in the plain repeat drawable.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(checkedInMenu(R.id.repeat_mode_all));

        click(R.id.indicator_repeat);
        // From ALL_TRACKS, a tap on the icon turns repeat off and restores the original tint.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, icon.getColorFilter());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackEndReplaysWithRepeatOneAndStopsWithRepeatOff() {
        // Repeat is set to ONE_TRACK before the track starts.
        click(R.id.indicator_repeat);
        tapTrack(3);
        // Running 500 ms past the end must restart the same stream, so its position is back under
        // 1 s.
        idle(AppHost.TRACK_MILLIS + 500);
        assertTrue(service.isPlaying());
        assertEquals("Kicau Radio", text(R.id.track_title));
        assertTrue(service.getCurrentPosition() < 1000);

        click(R.id.indicator_repeat);
        // Two more taps bring repeat from ONE_TRACK to OFF.
        click(R.id.indicator_repeat);
        idle(AppHost.TRACK_MILLIS);
        // With repeat off, running a full track length ends playback and stops the service.
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
