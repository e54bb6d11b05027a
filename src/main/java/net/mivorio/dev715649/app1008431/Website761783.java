/*
 * Shows web content in a WebView under a toolbar, with a refresh menu item and a banner ad.
 * onCreate configures the WebView for JavaScript, DOM storage, cookies and zoom, then loads a
 * bundled asset named by an intent extra, a configured URL, or the saved state. PageWebViewClient
 * tracks the current URL and a loading flag, which the refresh item reads. It also shows a retry
 * dialog when the current page fails and sends links with special schemes to other apps.
 * ChromeWebClient answers page location prompts, keeping the WebView callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult gets the user's answer under request code 1.
 */
package net.mivorio.dev715649.app1008431;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website761783 extends MivorioActivity
{
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the parent
	 * named "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	
	/**
	 * Requested together under code 1 when a page asks for location; onRequestPermissionsResult
	 * allows the page only if each of them is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * -1 marks the theme as not yet resolved; onCreate resolves it through AppUtils only in that
	 * case.
	 */
	int theme = -1;
	WebView webView;
	/**
	 * The last URL whose load started, other than about:blank; refresh reloads it, and
	 * handleLoadError reacts only to failures of this URL.
	 */
	private String currentUrl;
	private int pendingCode = -1;
	MenuItem refreshItem;
	/**
	 * When true, routeUrl hands ordinary links to outside apps instead of loading them here, and
	 * sms links take that same outside path.
	 */
	private boolean openExternally = false;
	/**
	 * Kept so that a menu created in the middle of a load can show progress at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting and prompt handling; while false, every page
	 * request for location is refused without asking.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold the pending location request between asking for permission and receiving the result.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * True between onResume and onPause; the connection error dialog appears only while it is
	 * true.
	 */
	private boolean isResumed;
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website761783_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (theme == -1)
		{
			theme = AppUtils.resolveTheme(this);
		}

		setToolbarTitle(R.string.Website761783_activity_title);
		
		// Created here because onPause, onResume and onPageFinished all call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
		
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points WebSQL storage at the databases folder inside the app's private data directory,
		// built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Lets some http content load inside https pages and accepts third-party cookies; both
			// calls are only available from Lollipop onward.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview mode and the wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Instead of saving the file, the WebView offers the download URL to an app that can view
		// its MIME type, falling back to IntentLauncher.openUrl when no such app exists.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Starts empty so that a missing intent falls through to the configured start URL.
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			page = intent.getStringExtra("net.mivorio.dev715649.app1008431.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && page != null && !page.equals(""))
		{
			webView.loadUrl("file:///android_asset/Website761783" + page);
		}
		else
		{
			if (savedInstanceState == null)
			{
				webView.loadUrl(getString(R.string.Website761783_webview_content));
			}
			else
			{
				webView.restoreState(savedInstanceState);
			}
		}
		
		
		LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerLayout, AdConfig.AdSlot.BANNER);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			// Stores the WebView's back and forward history so that onCreate can restore it
			// instead of loading the start page again.
			webView.saveState(outState);
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                           int[] grantResults) {
		// Only code 1 belongs to the location flow; other codes, or a result with no pending
		// request, go to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean permissionGranted = false;
			// An empty result, as when the request is interrupted, counts as denied. The final
			// false argument tells the WebView not to remember the answer for this origin.
			if (grantResults.length > 0) {
				permissionGranted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, permissionGranted, false);
			// Cleared so that a later result cannot answer the same request a second time.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void showRefreshProgress()
	{
		// refreshItem stays null until onCreateOptionsMenu runs, so progress requested earlier is
		// shown there through pageLoading.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through the WebView history; the activity handles it only when there is
		// no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack())
		{
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			showRefreshProgress();
		}

		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				
				// Uses currentUrl rather than the WebView's own URL, so after an error has
				// replaced the page with about:blank, refresh retries the page that failed.
				if (currentUrl != null)
				{
					webView.loadUrl(currentUrl);
				}
				else
				{
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		callWebViewLifecycle("onPause");

		// Cookie syncing pauses with the activity and resumes in onResume.
		android.webkit.CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		callWebViewLifecycle("onResume");

		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}
	
	// Invokes the WebView method of the given name (onPause/onResume) by reflection
	private void callWebViewLifecycle(String methodName) {
		if (webView == null) {
			return;
		}
		try {
			// Looks up a public no-argument WebView method by name; any lookup or call failure is
			// swallowed, and the WebView is left as it was.
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Runs the same banner load as onCreate into the same layout.
		LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerLayout, AdConfig.AdSlot.BANNER);
	}
	


	final class PageWebViewClient extends WebViewClient
	{

		/**
		 * The URL most recently routed or launched; routeUrl replays it when navigation reaches
		 * about:blank.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// This prevents the app from crashing when WebView renderer process dies
			if (webView != null) {
				// Destroys the WebView whose renderer died and drops the reference; returning true
				// tells the framework the loss is handled, so the app process is not killed. Code
				// that uses webView afterwards has to allow for null.
				webView.destroy();
				webView = null;
			}

			// Return true to indicate we handled the crash gracefully
			return true;
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Failures of subresources or other URLs are ignored; only a failure of the page held
			// in currentUrl blanks the view.
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}
			// about:blank replaces the error page; onPageStarted does not record it as currentUrl,
			// and onPageFinished clears the history when it finishes.
			view.loadUrl("about:blank");
			// Showing a dialog on a paused or finishing activity is avoided; the page is still
			// blanked.
			if (isResumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Website761783.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							// currentUrl still holds the page that failed, so Retry loads that
							// same page again.
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl on the real page, which refresh and Retry both
			// depend on.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			pageLoading = true;
			showRefreshProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes the cookies collected during the load to storage.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
			{
				// Clearing history here stops Back from returning to the blank page shown after an
				// error.
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed by returning true, so nothing is loaded.
			if (url != null && !url.equals(""))
			{
				return routeUrl(view, Uri.parse(url));
			}
			else
			{
				lastUrl = url;
				return true;
			}

		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return routeUrl(view, request.getUrl());
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		/**
		 * Records data as lastUrl before trying. When starting the intent throws, it shows the
		 * toast text with that resource id, or nothing if the id is 0, and returns false.
		 */
		private boolean launchIntent(String action, Uri data, int toast) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (toast != 0) {
					Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * IntentLauncher builds the intent from the URI and its scheme; any failure shows a
		 * generic "no app found" toast.
		 */
		private boolean launchUriWithApp(Uri data, String scheme) {
			lastUrl = data.toString();
			try {
				Intent intent = IntentLauncher.createIntent(data, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the URL is handled here and the WebView must not load it, and false to
		 * let the WebView load it. Intent URIs and special schemes are checked before
		 * openExternally, so they always leave the WebView.
		 */
		private boolean routeUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Intent URIs are always consumed, with a toast showing the readable URL if no app
			// opens them.
			if (UrlUtils.isIntentUri(uri)) {
				if (!IntentLauncher.openIntentUri(Website761783.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Only the scheme-specific part, the number, is converted and passed to
				// ACTION_DIAL, which opens the dialer rather than placing the call.
				launchIntent(Intent.ACTION_DIAL, IntentUtils.toIntentData(UrlUtils.getSchemeSpecificPart(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With openExternally set, sms links skip this and are opened by the outside-app
			// branch below.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriWithApp(IntentUtils.toIntentData(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.toIntentData(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.toIntentData(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.toIntentData(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.toIntentData(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// In external mode every remaining URL, except blocked ones, leaves the WebView and is
			// consumed by returning true.
			if (openExternally)
			{
				Uri data = null;
				String dataStr = null;
				try
				{
					// A blocked URI returns false, which lets the WebView load it itself.
					if (UrlUtils.isBlockedUri(uri)) {
						lastUrl = url;
						return false;
					}
					data = IntentUtils.toIntentData(uri);
					dataStr = data.toString();
					
					try
					{
						IntentLauncher.openUrl(view.getContext(), dataStr);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = dataStr;
				}
				catch (Exception e)
				{

					// The toast uses the most specific text available: the sanitized URI if it is
					// blocked, the converted data if conversion succeeded, and otherwise the raw
					// URI.
					if (UrlUtils.isBlockedUri(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.sanitize(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else if (data != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
						lastUrl = dataStr;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
				return true;

			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					scheme = lastUri.getScheme();
				}
				if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
						"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
				{
					routeUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			else
			{
				// Ordinary links are recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}
	}

	final class ChromeWebClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier,
				long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size each time a database outgrows its quota; an estimate
			// of 5 MB sets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			// If both permissions are already held, the page is allowed at once and nothing is
			// stored.
			if (ContextCompat.checkSelfPermission(Website761783.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website761783.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// permission is not granted, try to request 
			geoCallback = callback;
			geoOrigin = origin;

			// When Android advises explaining, a dialog built from the location_permission_request
			// string comes first. OK requests the permissions, while Cancel or dismissing the
			// dialog refuses the page. Otherwise the permissions are requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website761783.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website761783.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The answer arrives in onRequestPermissionsResult under code 1,
								// which then invokes the stored callback.
								ActivityCompat.requestPermissions(Website761783.this, locationPermissions , 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(Website761783.this);
				builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogButtonListener)
				.setNegativeButton(android.R.string.cancel, dialogButtonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
			} else {
				ActivityCompat.requestPermissions(Website761783.this, locationPermissions , 1);
			}
		}
		
	}

}
