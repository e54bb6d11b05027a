/*
 * Edits a cache file that may not be loaded. It prefers the in-memory map registered under that
 * name, so live state is kept. Otherwise it loads the file, and failing that starts an empty map
 * sized by AudioCacheService.defaultCacheSize. It then applies three setters and writes the whole
 * map back with AudioCacheSaver.save. The foreground start matches AudioCacheSaver's, and the
 * broadcast echoes every request extra so the receiver can carry on with the request.
 */
package net.mivorio.dev715649.app1008431;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY as
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the one in the
 * file, else a new one) and saves that file, as a foreground service. Broadcasts SAVED, CANCELLED
 * (missing extras) or ERROR with all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev715649.app1008431.AudioCacheUpdater.action.SET_DOWNLOADED"; // NON-NLS
    static final String BROADCAST_SAVED = "net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.SAVED"; // NON-NLS
    static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.CANCELLED"; // NON-NLS
    static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1008431.AudioCacheUpdater.broadcast.ERROR"; // NON-NLS
    /**
     * Differs from AudioCacheSaver's id, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 1008432;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must reach the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.PATH");
        String action;
        // The action must match and all three extras must be non-empty; otherwise nothing is read
        // or written.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                // A registered map is changed in place, so its holders see the download at once,
                // and its status listener, if set, hears each of the three changes.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = AudioCacheLoader.load(this, filename);
                }
                if (cacheMap == null) {
                    // A new map has no listeners and is only saved, not registered.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Only the file name is kept. getFilePath later joins it with the cache folder,
                // whatever folder PATH named.
                cacheMap.setCacheName(key, new File(path).getName());
                // Each setter is a separate update; the first one creates the entry when KEY is
                // new.
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The whole map is written, so entries already in the file or the registered map
                // are kept.
                AudioCacheSaver.save(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from load, such as one for a file with a foreign header, lands
                // here as well, and nothing is saved.
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Hands back KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among the rest.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
