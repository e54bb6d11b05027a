/*
 * Static helpers that build view or send intents and start them through one shared start method.
 */
package net.mivorio.dev715649.app1008431;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens addresses in other apps.
 */
final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Opens the address in the app that views it; throws ActivityNotFoundException if none. */
    static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens an intent: URI; false if it can't be parsed or no app takes it. */
    static boolean openIntentUri(Context context, Uri uri) {
        try {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            // Adding BROWSABLE and clearing the component means only activities that accept
            // browsable intents can take it, not a component that the URI names.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            start(context, intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The intent that opens a messaging app for an sms: or smsto: address. */
    static Intent createIntent(Uri uri, String scheme) {
        // smsto: gets SENDTO, which opens a compose screen; any other scheme gets a plain VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that isn't an Activity, such as the application,
            // needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
