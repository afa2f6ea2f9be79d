/*
 * Checks that a freshly started audio screen lists Pleci first, shows no current track and has
 * both times at 0:00.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start screen. The web page screen's start is WebPageScreenTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void audioScreenListsTheTracksWithNoTrackPlaying() {
        AppHost host = new AppHost();
        Audio456524 activity = host.startAudioScreen();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Layout on a 480 by 800 area is needed before getChildAt can return the first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Pleci", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
