/*
 * Keeps a map of cached audio items, keyed by source URI and tied to a named cache file, and runs
 * the work on it through other services. Requests arrive as start intents in onStartCommand or as
 * direct calls through the binder. Downloads go to FileDownloader, saves to AudioCacheSaver, loads
 * and merges to AudioCacheLoader, and updates of non-current files to AudioCacheUpdater. Each of
 * these reports back through local broadcasts that the four inner receivers turn into map status
 * changes, notifications and this service's own AudioCache broadcasts. Maps pass between services
 * through the static registry keyed by file name. lastUpdateTime, lastSavedTime and
 * activeDownloads decide when to save and when to leave the foreground.
 */
package net.mivorio.dev715649.app1008431;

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

/**
 * Is the AudioCacheManager the app binds to: every read or write of an item goes to whichever
 * AudioCacheMap is current in cacheMap, and a null map turns each accessor into a no-op or a
 * neutral default.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * SharedPreferences file that holds the persistent not-found marks read by isMarkedNotFound.
     */
    static final String PREFERENCES_NAME = "AudioCacheService"; // NON-NLS
    /**
     * Prefix of each not-found key, so file name "a.cache" is stored under "notfound_a.cache".
     */
    static final String PREF_NOTFOUND = "notfound_"; // NON-NLS
    /**
     * Actions that onStartCommand dispatches on; START and SET_ITEM are accepted but do nothing.
     */
    static final String ACTION_START = "net.mivorio.dev715649.app1008431.AudioCache.action.START"; // NON-NLS
    static final String ACTION_SET_ITEM = "net.mivorio.dev715649.app1008431.AudioCache.action.SET_ITEM"; // NON-NLS
    static final String ACTION_DOWNLOAD = "net.mivorio.dev715649.app1008431.AudioCache.action.DOWNLOAD"; // NON-NLS
    static final String ACTION_DELETE = "net.mivorio.dev715649.app1008431.AudioCache.action.DELETE"; // NON-NLS
    static final String ACTION_SAVE_CACHE = "net.mivorio.dev715649.app1008431.AudioCache.action.SAVE_CACHE"; // NON-NLS
    static final String ACTION_LOAD_CACHE = "net.mivorio.dev715649.app1008431.AudioCache.action.LOAD_CACHE"; // NON-NLS
    /**
     * When true, a SAVE_CACHE request is dropped unless isChanged reports unsaved changes.
     */
    static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev715649.app1008431.extra.ONLY_IF_CHANGED"; // NON-NLS
    /**
     * Carries the cache file name in requests to the saver and loader and in the SAVED, LOADED and
     * CANCELLED broadcasts.
     */
    static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1008431.extra.FILENAME"; // NON-NLS
    /**
     * Marks a loader request as merge-only; the loader receiver reads the same extra back from
     * loader broadcasts to tell a merge result from a file switch.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev715649.app1008431.extra.MERGE_AND_DELETE"; // NON-NLS
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download this service is tracking; it is set back to null whenever it becomes
     * empty, so null and empty mean the same.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file the current map belongs to; empty means no file chosen yet, which makes the
     * next switchFile adopt a file without saving first.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight, or empty; loadFile refuses to start the same name twice, and
     * cancel or failure broadcasts for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty; startSaver refuses the same name again, and saver
     * broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File to load once the running save ends; it is cleared when that load starts.
     */
    private String pendingFileName = "";
    /**
     * Turns the map's own file deletions into a DELETED broadcast, or into an ERROR broadcast
     * carrying a message built from the failed path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                sendDeleted(key, filePath);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Initial map; onCreate keeps it unless it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Every status change stamps lastUpdateTime, which makes isChanged true until a later save,
     * then broadcasts STATUS_CHANGE and forwards to statusListener.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional extra status listener; when null, forwarding is skipped.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Number of downloads that have put the service in the foreground; each finish, cancel or
     * error path decrements it, clamps it at zero, and at zero saves if needed and leaves the
     * foreground.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static and therefore shared by every instance and by the worker services that call
     * getCacheMap; it is created lazily and is a ConcurrentHashMap so lookups from other threads
     * see complete entries.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Milliseconds of the last map change; compared with lastSavedTime by isChanged.
     */
    private long lastUpdateTime;
    /**
     * Milliseconds marking what the last completed save covered; set only from savingStartTime
     * when SAVED arrives.
     */
    private long lastSavedTime;
    /** When the running save started: changes made after it are not in the saved file. */
    private long savingStartTime;

    /**
     * Empty keys are ignored, and a null map removes the entry instead of storing it because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) {
            return;
        }
        if (cacheMap != null) {
            cacheRegistry.put(key, cacheMap);
        } else {
            cacheRegistry.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before anything is registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * Size passed to every freshly created AudioCacheMap in this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Creates the notification channel, makes sure a real map is current with the status listener
     * attached, and registers one local receiver per worker service, each only if not already
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder uses, or download notifications would not be shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so this only replaces a map that was cleared
        // or set to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Without this listener, status changes would neither mark the map as changed nor reach
        // the UI.
        cacheMap.statusListener = cacheStatusListener;
        IntentFilter iFilter;
        // Each guard prevents a second registration of the same receiver type with
        // LocalBroadcastManager.
        if (downloaderReceiver == null) {
            iFilter = new IntentFilter("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.DOWNLOADING");
            iFilter.addAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.PROGRESS");
            iFilter.addAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, iFilter);
            }
        }
        if (saverReceiver == null) {
            iFilter = new IntentFilter("net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.SAVED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.CANCELLED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, iFilter);
                // No save is in flight yet, so startSaver accepts any name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            iFilter = new IntentFilter("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.LOADED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iFilter.addAction("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.CANCELLED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, iFilter);
                // No load is in flight yet, so loadFile accepts any name.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            iFilter = new IntentFilter("net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.SAVED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.CANCELLED");
            iFilter.addAction("net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, iFilter);
            }
        }
    }

    /**
     * Runs each start request once; START_NOT_STICKY means the system does not restart a killed
     * service with a null intent, and the action is read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do on start.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save cache to file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current file; if that is empty too,
            // startSaver rejects the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Example: with ONLY_IF_CHANGED set, lastUpdateTime 1000 and lastSavedTime 1000,
            // isChanged is false and no save starts; without the extra the save always starts.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load cache from file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // loadFile ignores the request if the same file is already loading.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Setting a single item is not handled here.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Download and cache a single item
            String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
            // Download parameters; the autoplay PendingIntent travels with the download and is
            // sent when it completes.
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev715649.app1008431.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // Delete a single item
            deleteCached(intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregistering first stops worker broadcasts from touching state that is torn down below.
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
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled: startSaver registers the map under the file name, so
        // the saver can still reach it after this service lets go.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners keeps a map that stays in the registry from calling back
            // into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder wrapping this instance, so clients call the public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Each call counts one more download; all downloads share one notification id, so repeated
     * calls update the same foreground notification.
     */
    private void startDownloadForeground(Notification notification) {

        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName; an empty name makes startSaver return without saving.
     */
    private void saveCurrentIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips empty names, a missing map, or a save of the same file already in flight. The saver
     * gets only the file name and finds the map through the registry, so the map is registered
     * before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null
                || filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, cacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        // Example: save starts at 5000, a change at 5200 sets lastUpdateTime to 5200, and SAVED
        // sets lastSavedTime to 5000, so isChanged stays true and the change is saved later.
        savingStartTime = System.currentTimeMillis();

        // Started as a foreground service so the save can run from the background on API 26 and
        // later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for one file unless the name is empty or already loading; the LOADED
     * handler later looks the loaded map up in the registry by this name.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        startService(intent);

        // A file waiting to load after a save no longer needs to wait once its load has started.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Asks the loader to read another file only to merge it into the current map and delete it;
     * names marked not found and the current file are skipped. loadingFileName is not set, so this
     * can run alongside a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0 || isMarkedNotFound(this, filename) || filename.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Just merge, don't switch to the file.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * The broadcast helpers below all use LocalBroadcastManager with the default category, so they
     * stay inside this app.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic error with an empty FILE extra, used when no file or message applies.
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that names the affected key and carries a readable message.
     */
    final void sendErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records that a file is missing with apply, which writes to disk asynchronously; the mark
     * survives restarts and is never cleared by this code.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(PREF_NOTFOUND + filename, true);
        editor.apply();
    }

    /**
     * Reads the mark written by markNotFound; an empty name or no preferences counts as not
     * marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return false;
        }
        return preferences.getBoolean(PREF_NOTFOUND + filename, false);
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current, is registered, and a
     * load starts; the LOADED handler calls this again and then finds the loaded map. With a
     * registered map, its listeners are rebound to this service and, if merge is set, the map
     * current until now is merged into it before it is adopted.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            // Save in registry
            registerCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }

        currentFileName = filename;
    }

    /**
     * Registers the map under its own file name before saving, so the map is found in the registry
     * if that file is switched back to later.
     */
    private void saveCurrentMap() {
        AudioCacheService.registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * An empty name or the current file is ignored. With no current file yet, the new file is
     * adopted with merge so a registered map for it absorbs the items gathered so far. Otherwise
     * the old file is saved first and the switch happens without merge. With no map at all, the
     * file is simply set.
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (filename.equals(currentFileName)) {
                // Don't switch to the same file again
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            saveCurrentMap();
        }

        setCurrentFile(filename, false);
    }

    /**
     * Strictly greater: equal timestamps count as saved.
     */
    private boolean isChanged() {
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * The set is created lazily and is nulled again when emptied.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null URIs and an absent set both count as not pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * One builder is reused for every download notification on the "audio_cache" channel; progress
     * updates change the same builder, so startDownload resets its text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Returns true when the URI is already pending, already cached with its file on disk, or its
     * download was started. It returns false with no map, an empty URI, or no connectivity. Cache
     * checks come before the connectivity check, so cached items still succeed offline.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            // A download that is already pending counts as started.
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("") // NON-NLS
                .build();

        if (cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry whose file no longer exists falls through and is downloaded again.
        if (!overwrite && cacheMap.contains(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // Already downloaded.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                sendAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        if (!CacheConnectivity.isAvailable()) {
            return false;
        }

        // Enters the foreground and counts the download before any worker starts, so each finish,
        // cancel or error broadcast has a count to decrement.
        startDownloadForeground(notification);

        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Make sure the cache directory exists
        File dir = new File(cacheMap.getCachePath());
        // Creates the cache directory if it is missing; the download target lies inside it.
        dir.mkdirs();

        String toPath = cacheMap.createCacheName(fromUri);
        // The cache name is stored before getFilePath reads it, so the path sent to the downloader
        // is built from this name.
        cacheMap.setCacheName(fromUri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.ACCEPT_HEADER", "audio/*"); //NON-NLS
        downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", autoplay);
        // Tags the download with the current file name so the receivers can tell whether its
        // result belongs to the current map.
        downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.OVERWRITE", false);
        // MIME types that are not accepted as a download.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html"); // NON-NLS
        downloadIntent.putStringArrayListExtra("net.mivorio.dev715649.app1008431.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloadIntent);
        // Tracked as pending only after the downloader is started; a second request for the URI
        // then returns true early.
        addPending(fromUri);

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * does the status and count bookkeeping.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("net.mivorio.dev715649.app1008431.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the key is in the map, even with an empty path or before the file
     * deletion ends; the outcome arrives later as DELETED or ERROR. It returns false for no map,
     * an empty key, no connectivity or an unknown key.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }

        if (!CacheConnectivity.isAvailable()) {
            return false;
        }

        if (cacheMap.contains(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletes off the calling code's path; on success the item is reset to not
                    // downloaded and READY before DELETED is sent.
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                sendDeleted(key, path);
                            } else {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the flags are reset and no broadcast is
                    // sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final String getCurrentPath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }

        return "";
    }

    /**
     * With no map, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }

        return false;
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }

        return false;
    }

    /**
     * Pinning sets the item's downloaded flag, which also lets download broadcasts tagged with
     * another file update this item.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, pinned);
        }
    }

    public final void setPlaybackPosition(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    public final String getCacheName(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheName(key);
        }

        return "";
    }

    /**
     * Maps FileDownloader broadcasts onto the map. current is true when the broadcast's file tag
     * equals currentFileName; for other files only items already flagged downloaded in the current
     * map are handled.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.AUDIO_CACHE_FILENAME");
            boolean current = ((filename != null && filename.equals(currentFileName)));

            if ("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Example: a download tagged "old.cache" while "new.cache" is current, for an
                    // item not flagged downloaded, is ignored here.
                    if (!current && !cacheMap.isDownloaded(fromUri)) {
                        return;
                    }
                    String toPath = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Keeps the URI tracked even if this instance did not start it, so the finish
                    // paths decrement activeDownloads for it.
                    addPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
                    broadcast.putExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item downloaded, sends the autoplay intent if one was asked for,
                    // ends its tracking and broadcasts DOWNLOADED.
                    if (current || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed, because after removal isPending
                        // would always be false here.
                        boolean decrement = (current || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads -= 1;
                            // Clamped so extra finish broadcasts cannot push the count below zero;
                            // at zero pending changes are saved and stopForeground(true) also
                            // removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The result also belongs to another cache file, so AudioCacheUpdater writes
                    // it there; its SAVED broadcast then finishes the pending bookkeeping.
                    if (!current) {
                        // Update the cache map stored in the other file too.
                        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH");
                        if (filename == null || filename.length() <= 0) {
                            return;
                        }
                        if (fromUri == null || fromUri.length() <= 0) {
                            return;
                        }
                        if (toPath == null || toPath.length() <= 0) {
                            return;
                        }
                        Intent updateIntent = new Intent("net.mivorio.dev715649.app1008431.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every downloader extra, the autoplay ones included, then sets
                            // the file, key and path the updater reads.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("net.mivorio.dev715649.app1008431.extra.KEY", fromUri);
                        updateIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PATH", toPath);

                        // Started as a foreground service so the update can run from the
                        // background on API 26 and later.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!current && !cacheMap.isDownloaded(fromUri)) {
                        return;
                    }
                    // Byte counts; a missing extra reads as 0.
                    long progress = intent.getLongExtra("net.mivorio.dev715649.app1008431.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.mivorio.dev715649.app1008431.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        // Display name is the part after the last '/' or, failing that, the last
                        // '\'; "/data/cache/abc.mp3" gives "abc.mp3", and a path without
                        // separators is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = toPath.substring(pos + 1);
                        } else {
                            displayName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the foreground notification's id, so the progress replaces that
                    // notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!current && !cacheMap.isDownloaded(fromUri)) {
                        return;
                    }
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Only downloads of the current file or ones still tracked decrement the
                    // count, so one download is not counted twice.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!current && !cacheMap.isDownloaded(fromUri)) {
                        return;
                    }
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE");
                    // Passes on the downloader's message when it has one; otherwise a generic
                    // error goes out.
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("net.mivorio.dev715649.app1008431.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        sendError();
                    }

                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Finishes saves; broadcasts for a file other than savingFileName are ignored, so a stale
     * result cannot clear the flag of a newer save. Each outcome clears savingFileName and then
     * starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                // A change made while the file was written, whose own save startSaver skipped,
                // still counts as unsaved.
                lastSavedTime = savingStartTime;
                // Tell the listener
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // Start loading pending file
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                // Tell the listener
                sendCancelled(filename);
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // Start loading pending file
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                // Tell the listener
                sendError();
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // Start loading pending file
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results for both normal loads and merge-only requests, told apart by the
     * merge extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge result: the map the loader registered under the merged file's name absorbs
                // the current map and becomes current under the current name, the merged file is
                // deleted and marked not found, and its registry entry is dropped.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename.length() <= 0) {
                        return;
                    }
                    if (filename.equals(currentFileName)) {
                        // Don't merge into the current file
                        return;
                    }
                    boolean remove = false;
                    AudioCacheMap newCacheMap = getCacheMap(filename);
                    if (newCacheMap != null) {
                        if (newCacheMap != null) {
                            newCacheMap.deleteListener = deleteListener;
                            newCacheMap.statusListener = cacheStatusListener;
                            if (newCacheMap != cacheMap && cacheMap != null) {
                                newCacheMap.merge(cacheMap);
                            }
                            cacheMap = newCacheMap;
                            // Re-registered under the current file name, so later saves of the
                            // current file find the merged map.
                            AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                        }

                        // The merged file lives in the app's private files directory; nothing
                        // waits on the outcome of its deletion.
                        File file = getFileStreamPath(filename);
                        final String filepath = file.getAbsolutePath();
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.Listener() {
                                @Override
                                public void onComplete(boolean result) {
                                    // Nothing to do once the merged file is deleted.
                                }
                            }).execute(filepath);
                        }

                        // Marking the merged file not found makes mergeAndDelete skip it from now
                        // on.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename.length() > 0 && cacheRegistry != null) {
                            cacheRegistry.remove(filename);
                        }
                        remove = true;
                    }

                    if (remove) {
                        // Stamping the time makes isChanged true, so the merged content is saved
                        // under the current file.
                        lastUpdateTime = System.currentTimeMillis();
                        sendLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // Adopts the loaded map from the registry and merges into it the map that
                    // stood in while the load ran.
                    setCurrentFile(filename, true);

                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Marks the adopted map as unsaved and frees loadingFileName for the next
                    // load.
                    lastUpdateTime = System.currentTimeMillis();
                    sendLoaded(filename);

                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancels for another name are from an older load and are ignored.
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                sendCancelled(filename);

                loadingFileName = "";
            } else if ("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Remember missing files so they are skipped later
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is only marked, so mergeAndDelete does not ask for it
                // again; no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                } else {
                    sendError();

                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge failures are dropped without a broadcast and leave loadingFileName alone.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Ignore error
                } else if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                } else {
                    sendError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that AudioCacheUpdater wrote into a non-current file: the autoplay intent
     * is sent if asked for, and pending tracking and the foreground count are settled.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // DOWNLOADED goes out either way; only a tracked URI also lowers the count, so an
                // untracked one cannot take the foreground away from others.
                if (!isPending(key)) {
                    sendDownloaded(key, path);
                } else {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // All downloads finished.
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(key, path);
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error send no broadcast of their own; they only settle a tracked
                // URI's pending entry and count.
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
