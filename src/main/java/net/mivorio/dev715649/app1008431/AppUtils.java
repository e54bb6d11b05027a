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
        return context.getApplicationInfo().theme;
    }
}
