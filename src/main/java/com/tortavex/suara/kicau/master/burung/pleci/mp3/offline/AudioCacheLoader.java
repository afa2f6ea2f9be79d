package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in the intent from the app's files into a new map, registers the map
 * under that name, and reports the result to AudioCacheService: LOADED, FILE_NOT_FOUND or ERROR,
 * with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String KEY_PREFIX = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * @return The map held in the app's cache file filename.
     * @throws FileNotFoundException If there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
        String result;
        try {
            // The service takes the loaded map from the registry when LOADED arrives.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent(KEY_PREFIX + "AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
        resultIntent.putExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
