package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the system ringtone, notification sound or alarm sound: copies it to the
 * external storage folder for that sound type, adds the copy to MediaStore as that type and makes
 * it the default. The audio screen starts it once it has checked the grants, the storage and the
 * track; the result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.";

    /**
     * The AudioItem to set: a bundled asset, or a track in a local file.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    /**
     * The playlist's assets folder; an asset item's URI is relative to it when it is set.
     */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String result = BROADCAST_ERROR;
        try {
            Uri uri = saveTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), ringtoneType);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // a missing track, a full or locked storage, a refused insert or settings write
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the external storage folder for the sound type and adds the copy to
     * MediaStore, marked as a sound of that type only. From Android 10 MediaStore makes the file
     * in that folder itself and the track is written through it; before, the file is written
     * first and then added by its path.
     *
     * @return The MediaStore URI of the copy, or null if it was not added.
     */
    private Uri saveTrack(AudioItem item, String audioFolder, int ringtoneType) throws IOException {
        String path;
        if (item.isAsset()) {
            path = ((audioFolder != null) && !audioFolder.isEmpty()) ? audioFolder + "/" + item.uri : item.uri;
        } else {
            Uri uri = Uri.parse(item.uri);
            path = "file".equals(uri.getScheme()) ? uri.getPath() : item.uri;
        }
        String folderName = folderName(ringtoneType);
        String name = new File(path).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(path)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }
            File folder = Environment.getExternalStoragePublicDirectory(folderName);
            folder.mkdirs();
            File file = new File(folder, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    /**
     * Copies the stream into the output, which it closes.
     */
    private static void copy(InputStream in, OutputStream output) throws IOException {
        try (OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * @return The public folder for the sound type.
     */
    private static String folderName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
}
