/*
 * Tests the audio screen's context-menu commands that set a track as ringtone, notification or
 * alarm sound, following each from the choice through checks and permission dialogs to the stored
 * default sound. Each test starts with external storage mounted and the storage write permission
 * granted. select builds a menu item whose group picks the sound type and whose id picks the
 * track, then hands it to onContextItemSelected. Results are read back as RingtoneManager default
 * sound URIs; refusals show in the latest toast or in no SetRingtoneService being started.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * Setting a track as ringtone, notification or alarm sound from the track context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * This is the one runtime permission that the tests below grant or deny.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHost host;
    private Audio456524 activity;

    @Before
    public void start() {
        host = new AppHost();
        // Mounted storage plus a granted permission is the passing state; each test undoes one of
        // them to reach its refusal or its dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity = host.startAudioScreen();
    }

    /**
     * Groups 1, 2 and 3 select ringtone, notification and alarm in the tests below. The item id is
     * the track's index in the list.
     */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /**
     * Polls for a default URI for the type, because the sound is set by a service rather than
     * during the menu choice.
     */
    private boolean soundSet(int type) {
        return host.runUntil(() -> sound(type) != null);
    }

    /**
     * Drains the queue of started services; each getNextStartedService call removes one intent, so
     * a later call sees only services started since.
     */
    private boolean ringtoneServiceStarted() {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks the positive button of the latest dialog, then idles the main looper so work posted
     * by the click has run before the test goes on.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void setsABundledTrackAsTheDefaultOfEachType() throws Exception {
        // Group i + 1 with track i sets track 0 as ringtone, track 1 as notification and track 2
        // as alarm.
        int[] types = { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM };
        String[] files = { "pleci.ogg", "kenari.ogg", "murai.ogg" };
        for (int i = 0; i < 3; i++) {
            select(i + 1, i);
            assertTrue(soundSet(types[i]));
            // The stored sound is read back through the content resolver and compared byte for
            // byte with the asset under audio/, so the test checks the copy itself and not just
            // the URI.
            try (InputStream set = activity.getContentResolver().openInputStream(sound(types[i]));
                    InputStream track = activity.getAssets().open("audio/" + files[i])) {
                assertArrayEquals(track.readAllBytes(), set.readAllBytes());
            }
        }
    }

    @Test
    public void refusesALiveStreamARingtoneWithoutPhoneAndMissingStorage() {
        // Track 3, the live stream, is refused as a ringtone with a toast.
        select(1, 3);
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // With no phone, a ringtone is refused. The notification choice then goes on to the
        // storage check, which fails once storage is removed.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("This device has no phone, so no ringtone can be set.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may start the service.
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void asksForTheWriteSettingsGrantThenSetsTheSound() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on OP_WRITE_SETTINGS denies the modify-settings grant, so choosing the
        // alarm sound shows the explaining dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        select(3, 2);
        assertEquals("To set the sound, allow this app to modify the system settings.", dialogText());
        clickOk();
        // OK opens the system screen for this package's write-settings grant, started for a
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // The op is allowed before the result arrives. The result code 0 is RESULT_CANCELED, so
        // the screen must recheck the grant itself rather than trust the code, and the alarm sound
        // then gets set.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertTrue(soundSet(TYPE_ALARM));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        // With storage denied and no rationale asked, the notification choice requests the
        // permission directly. Denial must leave no service started and no notification sound.
        shadowOf(host.app).denyPermissions(STORAGE);
        select(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(ringtoneServiceStarted());
        assertNull(sound(TYPE_NOTIFICATION));
    }

    @Test
    public void explainsTheStoragePermissionThenSetsTheSoundWhenGranted() {
        shadowOf(host.app).denyPermissions(STORAGE);
        // Asking for a rationale makes the screen explain first; OK then leads to the permission
        // request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(1, 1);
        assertEquals("To set the sound, allow this app to save the file to storage.", dialogText());
        clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the shadow before the result is delivered, so any recheck
        // of the permission by the screen also passes.
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(soundSet(TYPE_RINGTONE));
    }
}
