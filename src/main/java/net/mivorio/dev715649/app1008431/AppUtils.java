/*
 * Reads two manifest settings through ApplicationInfo: the theme resource id, and the label loaded
 * through the package manager.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;

/**
 * Small look-ups of the app's own settings.
 */
final class AppUtils {
    private AppUtils() {
    }

    /** The theme that the app's manifest gives it. */
    static int resolveTheme(Context context) {
        // Yields 0 when the manifest's application element sets no theme.
        return context.getApplicationInfo().theme;
    }

    /** The app's title, its label, for texts that name the app; the theme doesn't change it. */
    static String getContentTitle(Context context, int theme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
