/*
 * Overloads that turn a phone number or an address into intent data, refusing addresses without a
 * scheme.
 */
package net.mivorio.dev715649.app1008431;

import android.net.Uri;

/**
 * Builds the data of the intents that the web screen hands to other apps.
 */
final class IntentUtils {
    private IntentUtils() {
    }

    /** A dialable tel: address for the number. */
    static Uri toIntentData(String number, int flags) {
        // fromParts takes the whole number as the opaque part, so it is encoded rather than
        // parsed.
        return Uri.fromParts("tel", number, null);
    }

    static Uri toIntentData(Uri uri, int flags) {
        return toIntentData(uri);
    }

    /** The address as another app takes it; an address without a scheme is refused. */
    static Uri toIntentData(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri;
    }
}
