package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The entries of one cache file, by URI. Item files live in the cache directory and are recorded
 * by their names there. The main thread, the sync task and the loader, saver and updater threads
 * all use a map, so each access holds its lock; the status listener is called outside of it.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The app's folder on external storage, as getExternalFilesDir gives it.
     */
    private static final String FILES_FOLDER =
            "Android/data/com.tortavex.suara.kicau.master.burung.pleci.mp3.offline/files";

    volatile AudioCache.Listener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * @return True if the key's file is kept in the cache.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.kept && (item.localFilename != null) && !item.localFilename.isEmpty();
    }

    /**
     * @return True if the map has an entry for the key, whatever its state.
     */
    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return A copy of the key's entry, or an empty item for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * @return The path of the key's file, or "" for an entry without one. A key the map does not
     * know is taken as a file name in the cache directory, as the screen asks with an item's
     * local file name.
     */
    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return new File(getDirectory(), key).getPath();
        }
        if ((item.localFilename == null) || item.localFilename.isEmpty()) {
            return "";
        }
        return new File(getDirectory(), item.localFilename).getPath();
    }

    /**
     * Records the file at path, which is in the cache directory, as the key's file.
     */
    synchronized void setItemPath(String key, String path) {
        item(key).localFilename = new File(path).getName();
    }

    /**
     * @return A path in the cache directory for a new file of the key. It is named after the
     * URI, and numbered while that name is taken by a file or by another entry.
     */
    synchronized String createItemPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        Set<String> taken = new HashSet<>();
        for (CacheItem item : items.values()) {
            taken.add(item.localFilename);
        }
        File file = new File(getDirectory(), name);
        for (int number = 1; taken.contains(file.getName()) || file.exists(); number++) {
            file = new File(getDirectory(), base + "-" + number + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * @return The cache directory, in the app's folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), FILES_FOLDER + "/audio_cache").getPath();
    }

    /**
     * Sets the key's status and tells the status listener when it changed.
     */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.status != status);
            item.status = status;
        }
        AudioCache.Listener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * @return The key's status, NONE for an unknown key.
     */
    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setKept(String key, boolean kept) {
        item(key).kept = kept;
    }

    synchronized void setProgress(String key, int percentage) {
        item(key).progress = percentage;
    }

    /**
     * Puts the entries of the other map into this one. An entry of the other map replaces the
     * one here, unless only the one here keeps its file.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem here = items.get(entry.getKey());
                if ((here == null) || !here.kept || entry.getValue().kept) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries in the cache file format that read reads.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.kept);
            out.writeUTF((item.localFilename != null) ? item.localFilename : "");
            out.writeInt(item.progress);
        }
    }

    /**
     * Adds the entries written by write.
     *
     * @throws IllegalArgumentException If a status is not a CacheItem.Status name.
     */
    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.kept = in.readBoolean();
            item.localFilename = in.readUTF();
            item.progress = in.readInt();
        }
    }

    /**
     * @return The key's entry, added if there was none. The caller holds the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
