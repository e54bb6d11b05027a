/*
 * Helpers that classify and display the Android Uri values the web screen routes. The intent and
 * file schemes are recognised by an exact, case-sensitive scheme match, and text meant for
 * messages is shortened or stripped of control characters.
 */
package net.mivorio.dev715649.app1008431;

import android.net.Uri;

/**
 * Tests and shows the addresses that the web screen routes.
 */
final class UrlUtils {
    private UrlUtils() {
    }

    /** Whether the address is an Android intent: URI. */
    static boolean isIntentUri(Uri uri) {
        // Calling equals on the literal means a Uri without a scheme gives false instead of
        // throwing.
        return "intent".equals(uri.getScheme());
    }

    /** The address as shown in messages: without its fragment, which can be long for intents. */
    static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        int fragment = url.indexOf('#');
        return fragment < 0 ? url : url.substring(0, fragment);
    }

    static String getSchemeSpecificPart(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** Whether the address must stay in the web view: the app's own files. */
    static boolean isBlockedUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** The text without the line breaks and control characters that a toast can't show. */
    static String sanitize(String text) {
        // \p{Cntrl} matches the ASCII controls 0x00 to 0x1F and 0x7F, so "a\nb" becomes "ab".
        return text.replaceAll("\\p{Cntrl}", "");
    }
}
