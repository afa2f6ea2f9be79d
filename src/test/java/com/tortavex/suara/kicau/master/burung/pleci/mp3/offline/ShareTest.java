/*
 * Tests the audio screen's two share paths, each of which must start an ACTION_SEND activity
 * carrying plain text that names a track. The options menu shares the track that was tapped, while
 * context-menu group 4 shares the chosen track.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * Share from the options menu and from the track context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private AppHost host;
    private Audio456524 activity;
    private RecyclerView list;

    @Before
    public void start() {
        host = new AppHost();
        activity = host.startAudioScreen();
        list = activity.findViewById(R.id.recycler);
    }

    private void assertShared(String text) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesTheCurrentTrack() {
        // Layout gives the list child views to click. Tapping child 1 starts services that the
        // host then runs, and idling the looper runs their posted work before share is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).performClick();
        host.runStartedServices();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared("Listening to Kenari");
    }

    @Test
    public void contextMenuSharesTheChosenTrack() {
        // Item id 2 is the third track, and group 4 is the share command in the context menu.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertShared("Listening to Murai Batu");
    }
}
