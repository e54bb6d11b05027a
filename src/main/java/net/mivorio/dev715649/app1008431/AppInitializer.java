/*
 * Sets MivorioApplication's static foreground listener to one that passes each change straight to
 * setForeground, replacing any listener set before.
 */
package net.mivorio.dev715649.app1008431;

/**
 * One-time set-up of the application, run from MivorioApplication.onCreate.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void initialize() {
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                MivorioApplication.setForeground(isForeground);
            }
        };
    }
}
