/*
 * Runs on IntentService's single worker thread, so requests are handled one after another. For
 * each request it reads the named file through load and registers the map in AudioCacheService's
 * registry under the file name. It then reports the outcome as a local broadcast that carries the
 * file name and the MERGE_AND_DELETE flag, so a receiver can tell which request finished and what
 * to do with the map.
 */
package net.mivorio.dev715649.app1008431;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by the FILENAME extra from the app's files folder, one request at a
 * time, registers the map with AudioCacheService under that name and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED (no name given) or ERROR with the file name and the MERGE_AND_DELETE
 * flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.LOADED"; // NON-NLS
    static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.FILE_NOT_FOUND"; // NON-NLS
    static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.CANCELLED"; // NON-NLS
    static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1008431.AudioCacheLoader.broadcast.ERROR"; // NON-NLS
    static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev715649.app1008431.extra.MERGE_AND_DELETE"; // NON-NLS

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // A null name and an empty name are treated alike: nothing is read.
        if (filename == null || filename.length() == 0) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                AudioCacheMap cacheMap = load(this, filename);
                // load returns null only for a missing file; a file with a wrong header or a bad
                // state name throws instead and ends up as ERROR.
                if (cacheMap == null) {
                    action = BROADCAST_FILE_NOT_FOUND;
                } else {
                    // The service's receiver takes the map from the registry by name.
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                    action = BROADCAST_LOADED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so filters for these
        // broadcasts have to list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is copied from the request whatever the outcome, defaulting to false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the file filename in the app's files folder (format: AudioCacheMap.writeTo); null when
     * there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // folder that openFileOutput in AudioCacheSaver writes to.
        File file = context.getFileStreamPath(filename);
        // A missing path and a folder with that name both give null.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            // Closing in finally releases the file even when readFrom throws on a bad header or
            // truncated data.
            in.close();
        }
    }
}
