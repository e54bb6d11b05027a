/*
 * Robolectric tests of the Website761783 screen, which shows bundled asset pages in a WebView.
 * They call its WebViewClient and DownloadListener directly, as the WebView would. Through
 * ShadowWebView and ShadowActivity they read back what the screen loaded or started. open() builds
 * a fresh activity before each test and keeps it, its webView1 and the client it installed, so
 * every test begins on the start page.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The page the screen is expected to load when no navigation page is given.
     */
    private static final String START = "file:///android_asset/Website761783/index.html";

    private Website761783 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void open() {
        activity = Robolectric.setupActivity(Website761783.class);
        webView = activity.findViewById(R.id.webView1);
        // Kept so tests can call the screen's own page callbacks, which Robolectric never calls by
        // itself.
        client = shadowOf(webView).getWebViewClient();
    }

    /** A Back key press that the screen doesn't consume ends in onBackPressed, as Android does. */
    private void pressBack() {
        // Comparing goBack counts before and after onKeyDown tells whether the key was used to
        // step back through WebView history.
        int wentBack = web().getGoBackInvocations();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (web().getGoBackInvocations() == wentBack) {
            activity.onBackPressed();
        }
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    @Test
    public void loadsTheStartPageOrTheNavigationPage() {
        assertEquals(START, web().getLastLoadedUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website761783.class)
                .putExtra("net.mivorio.dev715649.app1008431.NAVIGATION_PAGE", "/page2.html");
        Website761783 other = Robolectric.buildActivity(Website761783.class, intent).setup().get();
        assertEquals("file:///android_asset/Website761783/page2.html",
                shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void aRecreatedScreenOpenedOnANavigationPageRestoresThePageFollowedSince() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website761783.class)
                .putExtra("net.mivorio.dev715649.app1008431.NAVIGATION_PAGE", "/page2.html");
        ActivityController<Website761783> controller = Robolectric.buildActivity(Website761783.class, intent).setup();
        // The WebView records the opened page, then the link followed from it.
        ShadowWebView page = shadowOf((WebView) controller.get().findViewById(R.id.webView1));
        page.pushEntryToHistory("file:///android_asset/Website761783/page2.html");
        page.pushEntryToHistory(START);

        // recreate() destroys and rebuilds the activity from its saved state. The new WebView is
        // expected back on START with page2 behind it, rather than reloading the NAVIGATION_PAGE
        // extra.
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView1);
        assertEquals(START, restored.getUrl());
        assertTrue(restored.canGoBack());
    }

    @Test
    public void ordinaryLinksLoadInTheWebViewAndOthersGoToApps() {
        // false means the WebView loads the URL itself. true means the screen took the URL and, in
        // the cases below, started an intent instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website761783/page2.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:5550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // An intent: URL is expected to be parsed into an intent aimed at the package it names.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadowOf(activity).getNextStartedActivity().getPackage());

        // With no app to take them, the link stays unopened and the code's toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves. The screen is still expected to return true and show a toast instead of
        // crashing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Vienna"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsThePageAndShowsProgressWhileLoading() {
        String page2 = "file:///android_asset/Website761783/page2.html";
        // Page start is expected to expand the refresh item's action view as a progress indicator,
        // and page finish to collapse it.
        client.onPageStarted(webView, page2, null);
        assertTrue(MenuItemCompat.isActionViewExpanded(activity.refreshItem));
        client.onPageFinished(webView, page2);
        assertFalse(MenuItemCompat.isActionViewExpanded(activity.refreshItem));

        // Calling the callbacks by hand loads nothing, so the last load is still START. Refresh
        // then loads page2, the page last reported as started.
        assertEquals(START, web().getLastLoadedUrl());
        assertTrue(activity.onOptionsItemSelected(activity.refreshItem));
        assertEquals(page2, web().getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryThenLeaves() {
        // START then page2 leaves one step of history. The first Back goes back in the WebView,
        // and the second finds nothing to go back to and finishes.
        web().pushEntryToHistory(START);
        web().pushEntryToHistory("file:///android_asset/Website761783/page2.html");
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadIsHandedToAnotherApp() {
        // Only the URL and MIME type are checked in the VIEW intent. The user agent, content
        // disposition and length 10 are not.
        web().getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a.mp3"), view.getData());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void aFailedPageShowsTheDialogWhoseRetryLoadsItAgain() {
        String url = "http://127.0.0.1:9/missing.html";
        client.onPageStarted(webView, url, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The screen is expected to swap in about:blank and
        // show an AlertDialog.
        client.onReceivedError(webView, -2, "unreachable", url);
        assertEquals("about:blank", web().getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, so a reload queued there has
        // happened before the URL is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(url, web().getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRendererIsGoneDoesNotCrash() {
        // The detail is passed as null. The screen is expected to clear its webView field, and
        // Back must then finish the screen without touching it.
        client.onRenderProcessGone(webView, null);
        assertNull(activity.webView);
        // The shadow still belongs to the old WebView, which records no goBack, so pressBack falls
        // through to onBackPressed.
        pressBack();
        assertTrue(activity.isFinishing());
    }
}
