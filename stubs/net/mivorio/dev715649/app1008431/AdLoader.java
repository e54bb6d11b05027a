package net.mivorio.dev715649.app1008431;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;

/**
 * Stand-in for the ad service: it builds and loads the consent form with ConsentListener, as the
 * app does at start, but shows no ads and fetches nothing.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void initialize(Application application) {
        MivorioApplication app = (MivorioApplication) application;
        app.consentForm = new ConsentForm(app, new ConsentListener(app));
        app.consentForm.load();
    }

    /** No ad is shown: the container is left as it is. */
    public static void loadBanner(Activity activity, LinearLayout container, AdConfig.AdSlot slot) {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        loadBanner(activity, container, AdConfig.AdSlot.BANNER);
    }

    /** Nothing is loaded, so there is nothing to renew when a screen comes back. */
    public static void onActivityRestart() {
    }
}
