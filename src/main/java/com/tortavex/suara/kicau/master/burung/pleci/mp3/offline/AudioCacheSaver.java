package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under the file name in the intent to that app-private cache file, and
 * reports SAVED, ERROR, or CANCELLED when no map is registered any more, to AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String KEY_PREFIX = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the app's cache file filename, in the format AudioCacheLoader reads.
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        }
    }

    /**
     * Puts a service started with startForegroundService in the foreground, as Android requires
     * promptly, with a notification on AudioCacheService's channel.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result;
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                save(this, filename, cache);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent(KEY_PREFIX + "AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
