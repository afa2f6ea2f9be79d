/*
 * Keeps a map of cached audio items keyed by source URI and hands downloading, saving, loading and
 * cross-file updates to other services, then turns their local broadcasts back into item statuses
 * and its own broadcasts. Requests come either through the AudioCache methods on the bound
 * instance or as actions in onStartCommand. enqueueDownload raises a count of active downloads and
 * holds a foreground notification until replies bring the count back to zero, at which point
 * unsaved changes are saved. The receivers registered in onCreate match replies against
 * savingFilename, loadingFilename, currentFilename and pendingDownloads. lastChangeTime and
 * lastSaveTime together decide whether a save is due.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Every action and extra name used here is this prefix plus a short suffix, such as prefix +
     * "extra.FILENAME", and every receiver compares incoming actions against the same
     * concatenation, so changing it changes every name at once.
     */
    private static final String KEY_PREFIX = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.";

    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Not-found flags live in the private preferences file PREFS_NAME as booleans under
     * "notfound_" + filename.
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Created lazily by registerCache, so getCache returns null until the first registration.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache drops empty names
     * and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active map belongs to. Each download request carries it, so
     * replies can be told apart as belonging to the current file or to another one.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight. startSaving sets it and refuses a second save of the same name
     * until the saver receiver clears it on SAVED, CANCELLED or ERROR. onCreate sets it to "" when
     * the saver receiver is registered.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, set by loadCache and cleared by the loader receiver. Like
     * savingFilename, it blocks a duplicate request for the same file.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to finish. The saver receiver starts it after any save
     * reply, and loadCache clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";
    /**
     * Set only when the saver confirms the file being saved. hasChanged compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change of the attached map and after a load or merge, so the next
     * saveIfChanged writes the result.
     */
    private long lastChangeTime;
    /**
     * URIs that were queued here or reported as downloading. The set is made lazily by
     * trackDownload and reset to null when its last entry is removed, so every check must allow
     * for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Requests currently holding the foreground notification. Every decrement clamps at zero, and
     * reaching zero saves pending changes and leaves the foreground state. For example, two queued
     * downloads give 2; a third URI already in cache goes to 3 and back to 2 without stopping.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Kept so the progress updates reuse the notification built for startForeground.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;

    /**
     * Receives results of deletions the map performs itself. Success becomes a DELETED broadcast
     * with key and path. Failure becomes an ERROR broadcast whose message is the formatted
     * resource text with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                broadcastFileError(key, errorMessage);
            }
        }
    };

    /**
     * The starting map. onCreate replaces it only when it is null or AudioCacheMap.EMPTY, and then
     * attaches statusListener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    private Listener listener;
    /**
     * Stamps lastChangeTime first, so hasChanged turns true before anything else runs. It then
     * broadcasts STATUS_CHANGE with the status name and URI, and forwards to listener when one is
     * set.
     */
    private AudioCache.Listener statusListener = new AudioCache.Listener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(KEY_PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(KEY_PREFIX + "extra.STATUS", status.name());
            intent.putExtra(KEY_PREFIX + "extra.FILE", fromUri);

            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Publishes a map under its file name, or removes the entry when the map is null. Null or
     * empty names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * The filename must not be null, because its length is read before any other check. An empty
     * name always answers false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                return prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
            }
        }

        return false;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences are updated at once, so
     * isNotFound in the same process sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);

                editor.apply();
            }
        }
    }

    /**
     * Saves the active map under currentFilename only when a status change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Registering the map before starting the saver makes getCache(filename) return this same map
     * object. savingFilename is set before the start, so repeated requests return early until a
     * reply arrives. On Android 8 and above, a service started with startForegroundService has to
     * call startForeground soon after it starts.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 ||
                cache == null ||
                filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);
        intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);

        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The comparison is strict: a change stamped 1000 and a save stamped 1000 count as saved. A
     * change at 1001 makes this true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates. It is ongoing and alerts only
     * once, so the frequent progress updates replace it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache");

            notificationBuilder = builder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * A set, so reporting the same URI twice keeps a single entry.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra and no message. The saver and loader receivers use
     * it, and the downloader receiver uses it when no message came with the error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(KEY_PREFIX + "extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra(KEY_PREFIX + "extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when the set is null, which is its state whenever nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Queues with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with an existing file, or newly
     * queued. It returns false when the URI is empty, there is no map, or storage is unavailable.
     * The count is raised and foreground started before any check, and every path that does not
     * reach the downloader gives the count back. A pending URI returns before the count is
     * touched.
     */
    @Override
    public final boolean enqueueDownload(String fromUri,
            boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Fast path: with overwrite off, a cached item whose file still exists is set to READY
            // and answered with ALREADY_IN_CACHE. If the file has vanished, control falls through
            // and it is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getItemPath(fromUri);
                if (new File(filePath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(KEY_PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(KEY_PREFIX + "extra.FROM_URI", fromUri);
                    intent.putExtra(KEY_PREFIX + "extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(intent);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }

                    return true;
                }
            }

            // Without available storage nothing is queued and the method ends in the give-back
            // path below.
            if (StorageUtils.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // mkdirs returns false when the directory already exists; the result is not
                // needed.
                new File(cache.getDirectory()).mkdirs();

                // The path is stored in the map first, so TO_PATH in the request is read back from
                // the map and both agree.
                String absolutePath = cache.createItemPath(fromUri);
                cache.setItemPath(fromUri, absolutePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(KEY_PREFIX + "extra.FROM_URI", fromUri);
                intent.putExtra(KEY_PREFIX + "extra.TO_PATH", cache.getItemPath(fromUri));
                intent.putExtra(KEY_PREFIX + "extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(KEY_PREFIX + "extra.AUTOPLAY", autoplay);
                // The current file name travels with the request and comes back in the
                // downloader's replies. There it decides isCurrentCache, even if the active cache
                // has been switched since.
                intent.putExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra(KEY_PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra(KEY_PREFIX + "extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(KEY_PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);

                // Tracked after the request starts, so a repeated call for the same URI now
                // returns at the isPending check.
                trackDownload(fromUri);

                return true;
            }
        }

        // Nothing was queued, so the count taken above is given back.
        activeDownloads--;
        // At zero the notification is removed together with the foreground state, and any status
        // changes not yet written are saved.
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }

        return false;
    }

    /**
     * With no map registered under the name, a fresh empty map is created, registered and loaded,
     * and the loader's LOADED reply later calls back here and finds it. With a registered map, the
     * listeners move onto it and, if asked, the current items are merged in, unless both are the
     * same object. currentFilename changes last in either case.
     */
    final void switchCache(String filename, boolean mergeCurrentItems) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;

            registerCache(filename, cache);

            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            if (mergeCurrentItems && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }

            cache = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Ignores a null or empty name and a name already loading. loadingFilename is set before the
     * start, so the loader receiver can match its reply.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Tells clients the named cache file has been applied or merged into the active map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for deletions run through deleteItem and for those reported by the map's delete
     * listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(KEY_PREFIX + "extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load, carrying the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no map, the key is empty, storage is unavailable or the key is
     * not cached. Otherwise it returns true, even though the file deletion finishes later. An item
     * with no path is left unchanged. An item whose file is already gone is just unkept and set to
     * READY, with no broadcast.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (cache == null || key == null || key.length() <= 0 ||
                !StorageUtils.isAvailable() ||
                !cache.isCached(key)) {
            return false;
        }

        final String filePath = cache.getItemPath(key);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (!new File(filePath).exists()) {
            cache.setKept(key, false);
            cache.setStatus(key, CacheItem.Status.READY);

            return true;
        }

        // The callback updates the map only after a successful delete, so on failure the item
        // keeps its path, status and kept flag, and only an ERROR is broadcast.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cache.setKept(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);

                    broadcastDeleted(key, filePath);
                } else {
                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                    broadcastFileError(key, errorMessage);
                }
            }
        });

        task.execute(filePath);

        return true;
    }

    /**
     * CacheItem.empty() stands in when there is no map, which is the case after onDestroy.
     */
    @Override
    public final CacheItem getItemInfo(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }

        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }

        return false;
    }

    /**
     * An empty path rather than null when there is no map.
     */
    @Override
    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * The value is stored as given; no range is checked here.
     */
    @Override
    public final void updateProgress(String fromUri, int percentage) {
        if (cache != null) {
            cache.setProgress(fromUri, percentage);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemKept(String fromUri, boolean keep) {
        if (cache != null) {
            cache.setKept(fromUri, keep);
        }
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is fetched first because every receiver below registers with it. On
     * Android 8 and above, the "audio_cache" channel has to exist before the first notification is
     * posted. It is low importance, hidden on the lock screen, and has no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that already exists, and always attaches the status listener so changes are
        // stamped and broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only once, with a filter listing exactly the actions its
        // onReceive checks.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(KEY_PREFIX + "FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(KEY_PREFIX + "FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(KEY_PREFIX + "FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(KEY_PREFIX + "FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(KEY_PREFIX + "FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(KEY_PREFIX + "AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(KEY_PREFIX + "AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(KEY_PREFIX + "AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Reset here so the equals checks in the saver receiver compare against "" instead
                // of null, and no stale name blocks a save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(KEY_PREFIX + "AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(KEY_PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(KEY_PREFIX + "AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(KEY_PREFIX + "AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Same reset for loads, so loadCache accepts the first name it is given.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(KEY_PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(KEY_PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(KEY_PREFIX + "AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late reply touches the map while it is torn down.
     * The final save must run before the map is dropped, because startSaving ignores a null map.
     * Listeners are detached so the map, which may stay in the registry, stops calling into this
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be present. START_NOT_STICKY means the system
     * does not restart the service after killing it, and so never hands it a null intent for a
     * restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(KEY_PREFIX + "AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals(KEY_PREFIX + "AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to currentFilename, or to null when that is empty, and
            // startSaving ignores null.
            String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = (currentFilename != null && currentFilename.length() > 0 ?
                        currentFilename : null);
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(KEY_PREFIX + "extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(KEY_PREFIX + "AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; a null result makes loadCache return without doing
            // anything.
            String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = (currentFilename != null && currentFilename.length() > 0 ?
                        currentFilename : null);
            }

            loadCache(filename);
        } else if (action.equals(KEY_PREFIX + "AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals(KEY_PREFIX + "AudioCache.action.DOWNLOAD")) {
            // Missing extras default to false or null. A missing URI makes enqueueDownload give
            // back its count and return false.
            String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(KEY_PREFIX + "extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(KEY_PREFIX + "extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT");

            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(KEY_PREFIX + "AudioCache.action.DELETE")) {
            // A missing URI makes deleteItem return false at once.
            String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");

            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Replies from the downloader. A reply counts when it belongs to the current cache file or
     * when the active map already knows the URI. The actions are tested one after another, but
     * each intent carries a single action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache =
                    audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);

            // A download running for a known item is tracked as pending, so its later DOWNLOADED,
            // CANCELLED or ERROR reply releases a unit of the count.
            if ((KEY_PREFIX + "FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.hasItem(fromUri))
                        ) {
                    String toPath = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(KEY_PREFIX + "AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(KEY_PREFIX + "extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra(KEY_PREFIX + "extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // The item is marked kept and set to DOWNLOADED. The autoplay intent is sent if one
            // was attached, and a cancelled PendingIntent is ignored.
            if ((KEY_PREFIX + "FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH");

                        cache.setKept(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(KEY_PREFIX + "extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set, since isPending would be
                        // false afterwards. A reply for another cache file still releases the
                        // count when this service queued it.
                        boolean decDownloads = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is handed to the updater with
                    // all the original extras plus the file name, key and path, so that file
                    // records the result. This can run as well as the block above when the active
                    // map also holds the URI.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH");

                        // the download belongs to another cache file, let the updater record it there
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    KEY_PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra(KEY_PREFIX + "extra.KEY", fromUri);
                            updateIntent.putExtra(KEY_PREFIX + "extra.PATH", toPath);

                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }

            // The notification shows the part of TO_PATH after the last '/' or, failing that, the
            // last '\\'. For example, "/data/files/song.mp3" gives "song.mp3", and a path with
            // neither separator is shown whole.
            if ((KEY_PREFIX + "FileDownloader.broadcast.PROGRESS").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.hasItem(fromUri))
                        ) {
                    long progressBytes = intent.getLongExtra(KEY_PREFIX + "extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(KEY_PREFIX + "extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH");
                    String toFilename = "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }

                        toFilename = (index >= 0 ? toPath.substring(index + 1) : toPath);
                    }

                    // Byte counts are cast to int for the progress bar. Using the same id as
                    // startForeground replaces the foreground notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }

            // Sets CANCELLED and releases the count under the same rule as DOWNLOADED; no
            // broadcast of its own is sent.
            if ((KEY_PREFIX + "FileDownloader.broadcast.CANCELLED").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.hasItem(fromUri)
                        )) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean decDownloads = isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (decDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // The downloader's message is passed on with the URI when it is non-empty; otherwise
            // the generic error without a file is sent.
            if ((KEY_PREFIX + "FileDownloader.broadcast.ERROR").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.hasItem(fromUri))
                        ) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra(KEY_PREFIX + "extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(KEY_PREFIX + "AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(KEY_PREFIX + "extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra(KEY_PREFIX + "extra.FILE", fromUri);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean decDownloads = isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (decDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies from the saver. They are ignored unless the name equals savingFilename. Only SAVED
     * stamps lastSaveTime. Every matching reply clears savingFilename and then starts any deferred
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((KEY_PREFIX + "AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(KEY_PREFIX + "AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // A deferred load runs only after the save reply arrives, whatever its
                    // outcome, and is then cleared.
                    if (pendingLoadFilename != null &&
                            pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);

                        pendingLoadFilename = "";
                    }
                }
            }

            if ((KEY_PREFIX + "AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null &&
                            pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);

                        pendingLoadFilename = "";
                    }
                }
            }

            if ((KEY_PREFIX + "AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null &&
                            pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);

                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from the loader. In merge-and-delete mode, a loaded file other than the current one
     * absorbs the active map's items and becomes the active map under currentFilename. Its own
     * file is then deleted, flagged as not found and dropped from the registry. For example, with
     * current "a" and loaded "b", the items of "a" merge into the map of "b", which is then
     * registered as "a".
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((KEY_PREFIX + "AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleteFile = false;
                        if (filename.length() > 0 &&
                            !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                if (cache != AudioCacheService.this.cache &&
                                    AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = cache;

                                registerCache(currentFilename, AudioCacheService.this.cache);

                                deleteFile = true;
                            }
                        }

                        if (deleteFile) {
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete result is not used.
                            File tempFile = getFileStreamPath(filename);
                            final String path = tempFile.getAbsolutePath();

                            if (tempFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);

                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            // Stamped so the merged map counts as changed and the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            // Only the load in flight is reported as cancelled.
            if ((KEY_PREFIX + "AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null &&
                        filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is just flagged as not found. Otherwise a miss for the
            // load in flight becomes a generic error.
            if ((KEY_PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge-mode loads are dropped. Others are reported only when they match
            // the load in flight.
            if ((KEY_PREFIX + "AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from the updater about downloads recorded in other cache files, keyed by the KEY
     * extra. SAVED sends any autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED
     * and ERROR release the count only for a pending URI, so the count drops once per queued
     * download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((KEY_PREFIX + "AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(KEY_PREFIX + "extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(KEY_PREFIX + "extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ((KEY_PREFIX + "AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ((KEY_PREFIX + "AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                String fromUri = intent.getStringExtra(KEY_PREFIX + "extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
