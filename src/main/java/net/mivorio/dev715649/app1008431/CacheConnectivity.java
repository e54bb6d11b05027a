/*
 * Static checks that read the application context and connectivity service for network state, and
 * the cache folder's parent for file access; isDownloadAllowed gives the same answer as
 * isAvailable.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Tells the audio cache whether it can use its files and the network, from the application
 * context and the platform's connectivity state.
 */
final class CacheConnectivity {

    private CacheConnectivity() {
    }

    /**
     * True when a network is connected, so downloads (and deletes, which AudioCacheService gates
     * the same way) can start.
     */
    static boolean isAvailable() {
        Context context = MivorioApplication.getAppContext();
        // Before the application context is set, the network counts as unavailable.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null info, so the result is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the network allows downloads now, so queued downloads may be started.
     */
    static boolean isDownloadAllowed() {
        return isAvailable();
    }

    /**
     * True when cached files may be used: the folder that holds the cache exists.
     */
    static boolean isCachingAllowed() {
        File dir = AudioCacheMap.defaultCacheDir();
        // Only the parent folder must exist; the cache folder itself may still be missing.
        return dir != null && dir.getParentFile() != null && dir.getParentFile().isDirectory();
    }
}
