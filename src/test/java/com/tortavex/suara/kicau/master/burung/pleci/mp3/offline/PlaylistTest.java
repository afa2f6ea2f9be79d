/*
 * Tests Playlist's index stepping, repeat and shuffle rules and bounds checks, and AudioItem's
 * type rules, URI comparison and parceling, all on plain objects with no screen started. The
 * playlist helper builds a playlist with id "id" and the given name, holding size ASSET items
 * named t0.ogg, t1.ogg and so on.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a playlist's play order and indexes, and of its items.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String name, int size) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "id";
        builder.name = name;
        builder.items = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "t" + index + ".ogg";
            item.type = AudioItem.Type.ASSET;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void trackEndsAdvanceByTheRepeatModeAndStepsAlwaysWrap() {
        Playlist playlist = playlist("p", 3);
        playlist.setCurrentIndex(2);

        // The repeat mode is still its default here. An automatic advance at the end returns false
        // and leaves the index where it was.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflingPlaysEveryTrackOnceInTheDrawnOrder() {
        Playlist playlist = playlist("p", 5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The drawn order is copied into a new list so the comparison uses it exactly as drawn.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);

        List<Integer> played = new ArrayList<>();
        // The loop starts with no current track and stops when an automatic advance returns false.
        // For five tracks it must record five indexes, matching the drawn order.
        while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(order, played);
        // Stepping back from the first shuffled track wraps to the last one drawn, order.get(4).
        playlist.setCurrentIndex(order.get(0));
        playlist.previous();
        assertEquals(order.get(4), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void badIndexesGiveNoItemAndAnEmptyPlaylistDoesNotMove() {
        Playlist playlist = playlist("p", 3);
        // Indexes below zero or equal to the size give null rather than throwing. A new playlist
        // has no current item either.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getCurrentItem());
        assertNull(playlist.getUri(3));

        Playlist empty = playlist("p", 0);
        // items is set to null, not just left empty. next must then return false, and previous
        // must leave the index at -1 and the state Stopped.
        empty.items = null;
        assertFalse(empty.next(Playlist.AdvanceMode.MANUAL));
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, empty.state);
    }

    @Test
    public void theSamePlaylistIsTheSameIdAndName() {
        // Sameness rests on id and name only: three items still match none, a different name does
        // not match, and null never matches.
        assertTrue(playlist("p", 3).isSame(playlist("p", 0)));
        assertFalse(playlist("p", 3).isSame(playlist("q", 3)));
        assertFalse(playlist("p", 3).isSame(null));
    }

    @Test
    public void itemsFollowTheirTypeAndUri() {
        AudioItem.Builder builder = new AudioItem.Builder();
        // The URI has mixed case and surrounding spaces. web and asset share it but differ in
        // type, and isSameItem still holds, so the type takes no part in the comparison.
        builder.uri = " HTTPS://127.0.0.1/Song.mp3 ";
        builder.title = "Song";
        // Built with no type set; the checks below expect such an item to be downloadable and
        // shareable and not an asset.
        AudioItem web = builder.build();
        builder.type = AudioItem.Type.ASSET;
        AudioItem asset = builder.build();
        builder.uri = "song.ogg";
        builder.type = AudioItem.Type.LIVE_STREAM;
        // Despite the variable's name, this is a relative file name with type LIVE_STREAM, and it
        // is checked as a live stream that can't be downloaded.
        AudioItem local = builder.build();

        assertTrue(web.isDownloadable() && web.isShareable() && !web.isAsset());
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.isShareable());
        assertTrue(local.type.isLiveStream() && !local.isDownloadable());
        assertTrue(AudioItem.isSameItem(web, asset));
        assertFalse(AudioItem.isSameItem(null, web));
        // A null URI normalizes to an empty string rather than null.
        assertEquals("", AudioItem.normalizeUri(null));

        Parcel parcel = Parcel.obtain();
        web.writeToParcel(parcel, 0);
        // The position is reset so the reader starts at the first written byte. The equality below
        // then needs AudioItem.equals to cover the parceled fields.
        parcel.setDataPosition(0);
        assertEquals(web, AudioItem.CREATOR.createFromParcel(parcel));
    }
}
