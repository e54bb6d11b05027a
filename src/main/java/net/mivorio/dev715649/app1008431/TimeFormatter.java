/*
 * Turns milliseconds into a clock string for the player's time labels, hours shown only when
 * non-zero.
 */
package net.mivorio.dev715649.app1008431;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** The time as "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int ms) {
        // Negative times count as 0, and the remainder under a second is dropped, e.g. 3,725,999
        // ms gives 3725 s, which is "1:02:05", and 65,000 ms gives "1:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
