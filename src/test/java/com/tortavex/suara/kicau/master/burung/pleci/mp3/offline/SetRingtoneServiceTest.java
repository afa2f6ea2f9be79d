/*
 * Tests SetRingtoneService directly. It is started with an audio item, the asset folder "audio"
 * and the notification type, and it reports the outcome as a local BROADCAST_RINGTONE_SET or
 * BROADCAST_ERROR. setNotification registers for both, starts the service and waits for the first
 * result. The tests then check the default notification URI, the copied bytes and the MediaStore
 * row's flags and folder.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService's sources, MediaStore marks and result broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final AppHost host = new AppHost();
    /**
     * Actions of the result broadcasts in arrival order; setNotification returns once this holds
     * at least one.
     */
    private final List<String> results = new ArrayList<>();

    private void setNotification(AudioItem.Builder track) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service starts, so no result broadcast can be
        // missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, track.build())
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_NOTIFICATION));
        assertTrue(host.runUntil(() -> !results.isEmpty()));
    }

    @Test
    public void copiesALocalFileAndMarksItANotificationSoundOnly() throws Exception {
        // A real temp file holds four known bytes for the copy to be compared against. It is given
        // as a file URI, with no item type set.
        File file = File.createTempFile("song", ".mp3");
        byte[] bytes = { 1, 2, 3, 4 };
        Files.write(file.toPath(), bytes);
        AudioItem.Builder track = new AudioItem.Builder();
        track.uri = Uri.fromFile(file).toString();
        track.title = "Song";
        setNotification(track);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION);
        try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // One query reads the title, the three is-flags and the relative path. Joined with spaces
        // and with slashes dropped, the row must read Song, notification 1, ringtone 0, alarm 0,
        // folder Notifications.
        try (Cursor row = host.app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Song 1 0 0 Notifications", row.getString(0) + " " + row.getInt(1) + " "
                    + row.getInt(2) + " " + row.getInt(3) + " " + row.getString(4).replace("/", ""));
        }
    }

    @Test
    public void aMissingTrackBroadcastsAnErrorAndSetsNothing() {
        AudioItem.Builder track = new AudioItem.Builder();
        // An ASSET that doesn't exist under audio/ must give an error.
        track.uri = "missing.ogg";
        track.type = AudioItem.Type.ASSET;
        setNotification(track);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0));
        // Nothing else in this test sets a default, so null shows the failed run wrote none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }
}
