package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the one AudioCacheService uses: the file's map,
 * the registered one or else the one in the file, gets the downloaded file as a kept, downloaded
 * entry and is saved. The result, SAVED or ERROR, carries the intent's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String KEY_PREFIX = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(KEY_PREFIX + "extra.KEY");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setItemPath(key, intent.getStringExtra(KEY_PREFIX + "extra.PATH"));
            cache.setKept(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent(KEY_PREFIX + "AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
