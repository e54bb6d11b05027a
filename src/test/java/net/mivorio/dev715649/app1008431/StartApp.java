/*
 * Drives the app headlessly for a manual look at what it shows. It resolves the launcher intent
 * and builds that activity, then dumps its visible text. Next it finds the first AdapterView and
 * clicks the row whose text equals the screen property. After harness.run(3000, ...) it dumps the
 * screen that click started. open, print and find are static helpers that share no state.
 */
package net.mivorio.dev715649.app1008431;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as Android does: the manifest's launcher activity, then the
 * screen whose title -Dscreen names, with its services running for 3 s, and prints what each
 * shows. Run only on request (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Harness harness = new Harness();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // setClassName makes the intent explicit, so open() can read the activity class from its
        // component.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = open(main);
        print(activity);
        String screen = System.getProperty("screen");
        // Only the first AdapterView found depth-first is used. With none, or with no screen
        // property, the loop never runs and only the launcher screen is printed.
        AdapterView<?> list = find(activity.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; screen != null && list != null && i < list.getCount(); i++) {
            // String.valueOf turns a null item into the text "null" rather than throwing.
            if (screen.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // getChildAt(i) is null for a row that was not laid out. The h1200dp height in the
                // config leaves room for more rows. The row index also serves as the id.
                list.performItemClick(list.getChildAt(i), i, i);
                Activity opened = open(shadowOf(activity).getNextStartedActivity());
                harness.run(3000, () -> false);
                print(opened);
            }
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Class.forName throws if the class is absent, and asSubclass throws ClassCastException if
        // it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before anything is printed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view's whole subtree is skipped, even children that are themselves visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print their text too. Empty ones print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Robolectric renders no page, so the URL it last recorded as loaded is printed
            // instead.
            System.out.println(indent + "[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The same indent is passed down, so the output is a flat list rather than nested
                // by depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * Returns the view itself if it matches, else the first match among its children in child
     * order, searching depth-first. Returns null when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
