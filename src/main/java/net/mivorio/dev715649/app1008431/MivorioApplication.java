/*
 * Application that installs MultiDex, tracks whether any activity is started, and keeps the
 * application context and resources in statics for other classes. The lifecycle callbacks count
 * started activities, and each start records the activity class in
 * NotificationController.lastScreen. Only the 0 to 1 and 1 to 0 transitions notify the static
 * foregroundListener. setForeground hides or shows the notification, and the consent fields are
 * shared with ConsentListener.
 */
package net.mivorio.dev715649.app1008431;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {
    public static ForegroundListener foregroundListener;
    /**
     * Example: A starts (1, foreground true), B starts (2), A stops (1, no event), B stops (0,
     * foreground false).
     */
    public int startedCount = 0;

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    /**
     * Set only in onCreate, so these are null before the application is created.
     */
    private static Context appContext;
    private static Resources resources;

    boolean personalizedAds;
    ConsentForm consentForm;
    private final String nullLabel = "null";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities to tell when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                NotificationController.lastScreen = activity.getClass();

                if (startedCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;

                if (startedCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // The statics are set before AppInitializer and AdLoader are initialized.
        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.initialize();
        AdLoader.initialize(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    static void setForeground(boolean foreground) {
        if (foreground) {
            NotificationController.hide();
        } else {
            // Uses the static context, which is only set in onCreate.
            NotificationController.show(appContext);
        }
    }
}
