package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return True if the external storage, where the cache lives, is mounted writable.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
