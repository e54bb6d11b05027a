/*
 * Writes a registered map to disk. The map is looked up in AudioCacheService's registry by file
 * name rather than carried in the intent, so it has to be registered before the service is
 * started. Each start first promotes the service to the foreground with a low-priority
 * notification. Then the worker thread saves the map and broadcasts the outcome with the file
 * name. AudioCacheUpdater reuses save and createNotification.
 */
package net.mivorio.dev715649.app1008431;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under the FILENAME extra to that file in the app's files
 * folder, as a foreground service, and broadcasts SAVED, CANCELLED (no map registered under the
 * name) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.SAVED"; // NON-NLS
    static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.CANCELLED"; // NON-NLS
    static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1008431.AudioCacheSaver.broadcast.ERROR"; // NON-NLS
    /**
     * Differs from AudioCacheUpdater's id, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 1008431;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must reach the foreground.
        startForeground(NOTIFICATION_ID, createNotification(this));
        // super queues the intent for onHandleIntent; IntentService stops itself once its queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action;
        // Without a registered map nothing is written.
        if (cacheMap == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                save(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Any IOException, including one from opening the file, is reported as ERROR.
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes cacheMap to the file filename in the app's files folder (format: AudioCacheMap.writeTo).
     */
    static void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces the file's old contents rather than appending to them.
        OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // writeTo holds the map's lock for the whole write, so setters on other threads wait
            // until it finishes.
            cacheMap.writeTo(out);
        } finally {
            // Closing flushes the buffer into the file, and sits in finally so the descriptor is
            // released when writing fails.
            out.close();
        }
    }

    /**
     * The quiet notification the cache's background services show while in the foreground. Uses
     * the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The notification is ongoing, so it can't be swiped away while the service is in the
        // foreground. Its title is the app name from resources.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
