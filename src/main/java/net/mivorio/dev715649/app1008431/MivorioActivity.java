/*
 * Gives every screen the same lifecycle. onCreate calls the subclass's setContentView hook, then
 * shows or hides the support action bar and sets its Up arrow, tints the status bar on Lollipop
 * and later, and schedules onDelayedAdLoad a second later. onStart logs the screen's type and
 * title, and onDestroy drops the pending ad callback. Up opens the first loadable parent class
 * named by getParentClassNamesArray, then finishes the screen.
 */
package net.mivorio.dev715649.app1008431;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: calls the screen's setContentView() hook, sets up the action bar with Up to
 * the parent screen, reports the screen, and calls the ad and toolbar hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Delay before onDelayedAdLoad() runs, so that the screen shows before its ads load. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity on its thread, so the delayed ad load runs on that same thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether an activity's parent screen, named by getParentClassNamesArray(), exists. */
    public static class ParentChecker {
        /**
         * The key is not used. A screen that isn't a MivorioActivity never has a reachable parent.
         */
        public boolean isReachable(Activity activity, String key) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            return findParentClass((MivorioActivity) activity) != null;
        }
    }

    static Class<?> findParentClass(MivorioActivity activity) {
        // Names are tried in order. The first one that loads, isn't the activity's own class and
        // is an Activity wins. Example: with {"a.Missing", "a.Home"}, Home is returned when
        // a.Missing is not found.
        for (String className : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(className);
                if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not in this build: the next name is tried.
            }
        }
        return null;
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs first, so the action bar configured below belongs to the finished layout.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Detail screens show Up even when no parent class can be found. Pressing it then
                // only finishes the screen.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from API 21, hence the version check.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        // onDestroy removes this callback, so a screen closed within the second never calls
        // onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image gives a colour swatch here, so the screens keep their theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Called with the toolbar's background and text colours once known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called a moment after the screen is created, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's options menu, which the screen has inflated with the inflater; the base
     * adds no items of its own, whatever the flag.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                // CLEAR_TOP closes the screens above a parent instance already in the task rather
                // than stacking another parent on top.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs whether or not a parent was found, so Up always leaves the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
