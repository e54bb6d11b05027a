/*
 * Robolectric tests of the app's entry screen. They resolve the manifest's launcher activity, tap
 * a list row to open Website761783, and press Up from that screen. They also move the entry screen
 * out of the foreground and back to check the notification under
 * NotificationController.NOTIFICATION_ID. Each test builds its own activity, so the only state the
 * tests share is the Robolectric application.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsScreensAndOpensTheTappedOne() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Only the first match is checked. The intent is limited to this package, and the test
        // expects it to resolve to Activity000.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(Activity000.class.getName(), launcher.activityInfo.name);

        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        ListView list = activity.getListView();
        // Stays -1 when no row's text equals the screen title, which fails the assert below. If
        // several rows match, the last one wins.
        int website = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by toString(), so the adapter's items must print exactly as the
            // title string resource.
            if (context.getString(R.string.Website761783_activity_title).equals(list.getItemAtPosition(i).toString())) {
                website = i;
            }
        }
        assertTrue(website >= 0);
        // Robolectric records a started intent instead of launching it, so getNextStartedActivity
        // reads back what the click asked for.
        shadowOf(list).performItemClick(website);
        assertEquals(Website761783.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        Website761783 activity = Robolectric.setupActivity(Website761783.class);
        assertTrue(activity.isParentReachable());
        // android.R.id.home is the id Android gives the action bar's Up button, so selecting this
        // item acts as pressing Up.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides starting Activity000, the screen is expected to finish itself, so Up leaves no
        // copy of it behind.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheForegroundPostsANotificationThatReopensTheScreen() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setup() runs create, start, resume and visible, so the screen is in the foreground and
        // no notification is expected yet.
        ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class).setup();
        assertNull(shadowOf(manager).getNotification(NotificationController.NOTIFICATION_ID));

        // Pause then stop is the order Android uses when a screen leaves the foreground. The
        // notification is expected only after this.
        controller.pause().stop();
        Notification notification = shadowOf(manager).getNotification(NotificationController.NOTIFICATION_ID);
        assertNotNull(notification);
        // getSavedIntent gives the intent wrapped in the PendingIntent, so the test can check
        // which screen it reopens and its fromNotification extra.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity000.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // Starting the same controller again is expected to cancel the notification.
        controller.start();
        assertNull(shadowOf(manager).getNotification(NotificationController.NOTIFICATION_ID));
    }
}
