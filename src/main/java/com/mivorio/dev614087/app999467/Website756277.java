/*
 * An activity that hosts a WebView showing either a bundled asset page or a configured URL, and
 * decides link by link whether the WebView loads it or another app opens it. AppWebViewClient
 * routes each navigation through handleUri, records lastUrl for the error retry and the refresh
 * item, and records lastUri so that a later about:blank navigation can replay the previous link.
 * AppWebChromeClient answers geolocation prompts, asking for runtime permission when needed and
 * storing the callback until onRequestPermissionsResult answers it under request code 1. Lifecycle
 * methods pause and resume the WebView and cookie syncing and set the resumed flag that gates the
 * load-error dialog.
 */
package com.mivorio.dev614087.app999467;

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

public class Website756277 extends MivorioActivity
{
	/**
	 * Both permissions are requested together under request code 1. The page is granted access
	 * only when every result comes back granted.
	 */
	private static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static ParentReachability reachabilityChecker = new ParentReachability();

	/**
	 * -1 marks the value as not yet loaded; onCreate fills it once from AppTitles.
	 */
	int adType = -1;
	MenuItem refreshItem;
	/**
	 * Holds the last page URL whose load started, excluding about:blank. The error retry and the
	 * refresh item use it so that they fetch the wanted page and not the blank error page.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause. The load-error dialog is shown only while it is true.
	 */
	private boolean resumed;
	private int lastRequestCode = -1;

	/**
	 * When true, the sms/smsto shortcut is skipped, and any link not caught by the earlier scheme
	 * checks goes to the external-handling branch of handleUri.
	 */
	private boolean externalHandlingEnabled = false;

	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves geolocation off in the WebView settings and every prompt is
	 * denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending geolocation prompt while the system permission dialog or the rationale
	 * dialog is open.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	WebView webView;
	
	final class AppWebChromeClient extends WebChromeClient {
		/**
		 * Doubles the quota of any database that exceeds it. This may include localstorage
		 * databases. There is some risk here, if a web page uses all this quota then our app could
		 * bloat.
		 */
		@Override
		public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long databaseSize,
			long estimatedDatabaseSize, long totalSpaceRemaining, WebStorage.QuotaUpdater quotaUpdater) {

			// For example, an estimated size of 5 MB is granted a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize*2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,	GeolocationPermissions.Callback callback) {
			// Only handle geo callbacks if the option is enabled for the app
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}
			// Access is granted immediately only if both permissions are already held. The last
			// invoke argument of false means the WebView does not retain the decision.
			int hasFineLocation = ContextCompat.checkSelfPermission(Website756277.this, Manifest.permission.ACCESS_FINE_LOCATION);
			int hasCoarseLocation = ContextCompat.checkSelfPermission(Website756277.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (hasFineLocation == PackageManager.PERMISSION_GRANTED && hasCoarseLocation == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}
			// Stored so that the rationale dialog's buttons or onRequestPermissionsResult can
			// answer the page later.
			geoCallback = callback;
			geoOrigin = origin;
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website756277.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(Website756277.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				// No explanation needed, we can request the permissions.
				ActivityCompat.requestPermissions(Website756277.this, locationPermissions, 1);
			}
			else
			{
				// The rationale appears when the system reports that either permission was refused
				// before. OK requests again, while Cancel or dismissing the dialog denies the
				// page.
				String rationale = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request access
								//
								ActivityCompat.requestPermissions(Website756277.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Website756277.this)
					.setMessage(rationale)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					})
					.create()
					.show();
			}
		}
	}

	final class AppWebViewClient extends WebViewClient
	{
		/**
		 * Holds the last link seen by handleUri or the launch helpers, including non-web schemes.
		 * When the WebView later navigates to about:blank, this value decides whether to replay
		 * that link or reload it.
		 */
		String lastUri = "";

		private void handleLoadError(final WebView view, String url)
		{
			// Only errors for the page URL itself, matching lastUrl, blank the page and raise the
			// dialog. Failures of resources with other URLs are ignored.
			if (lastUrl != null && lastUrl.equals(url))
			{
				// An error occurred while trying to load the attempted url.
				// Cancel the loading and display an alert.
				view.loadUrl("about:blank");
				// The page is blanked even while paused or finishing; only the dialog is skipped.
				if (!resumed || isFinishing())
				{
					return;
				}
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website756277.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (lastUrl != null)
						{
							// lastUrl still holds the failed URL here, because onPageStarted does
							// not record about:blank.
							view.loadUrl(lastUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		public final void onLoadResource(WebView view, String url)
		{
			// Intentionally ignored; it gets called for each individual resource file (images, css, etc).
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The WebView rendering process is gone and the WebView is no longer usable, so destroy it.
			//
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// Returning true reports the crash as handled so the app process keeps running.
			// webView is now null, and the back key, refresh, state saving and lifecycle helpers
			// all check for that before use.
			return true;
		}

		public final void onPageFinished(WebView view, String url)
		{
			// This ends the loading state set in onPageStarted: the refresh action view collapses
			// and cookies are flushed through CookieSyncManager.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
				}
			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank error page finishes leaves canGoBack false, so the
			// back key goes to the activity rather than to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Don't remember about:blank as the last url.
			//
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			// The flag is set before updateRefreshIcon so that onCreateOptionsMenu can restore the
			// loading indicator if the menu is built after loading began.
			pageLoading = true;
			updateRefreshIcon();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks funnel into handleLoadError with the failing URL as a string.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			handleLoadError(view, request.getUrl().toString());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		private boolean startUriIntent(Uri uri, String scheme) {
			// The link is recorded before launching so that an about:blank navigation can replay
			// it. Any launch failure shows a toast and returns false.
			lastUri = uri.toString();
			try {
				startActivity(LinkLauncher.createIntent(uri, scheme));
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		private boolean handleUri(WebView view, Uri uri)
		{
			// Returns false to let the WebView load the URI and true when the app took it over.
			// Checks run in this order: internal links, tel, sms/smsto without external handling,
			// mailto, geo, market, vnd.youtube, external handling, the asset URL, and then the
			// about:blank replay.
			final String scheme = uri.getScheme();
			String uriString = uri.toString();

			// See if the WebView should handle it or let Android.
			// To let WebView handle it we'll load the url locally, otherwise we'll launch
			// another intent to handle it.
			//
			if (UriUtils.isInternalLink(uri)) {
				if (!LinkLauncher.openLink(Website756277.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// lastUri is recorded even when the link failed to open.
				lastUri = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchActionIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!externalHandlingEnabled &&
				("sms".equals(scheme) ||
				"smsto".equals(scheme))) {
				startUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			if (externalHandlingEnabled) {
				Uri launchUri = null;
				String launchUriString = null;
				try {
					// Web URIs stay in the WebView. Any other URI is converted by
					// UriRewriter.toExternalUri and opened outside the app.
					if (UriUtils.isWebUri(uri)) {
						lastUri = uriString;
						return false;
					}
					launchUri = UriRewriter.toExternalUri(uri);
					launchUriString = launchUri.toString();
					try {
						LinkLauncher.openUrl(view.getContext(), launchUriString);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUri = launchUriString;
					return true;
				} catch (Exception ex) {
					// On failure, the toast names the converted URI if conversion succeeded and
					// the original otherwise. In every branch the link counts as handled, so the
					// WebView does not load it.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (launchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
						lastUri = launchUriString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUri = uriString;
					return true;
				}
			}

			// On about:blank, handle the previous special link again or reload the last url.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}
			// The blank navigation itself is always cancelled. For example, after a mailto link
			// has set lastUri, about:blank sends the mail intent again through handleUri; after an
			// ordinary page it reloads that page with loadUrl.
			if ("about:blank".equalsIgnoreCase(uriString)) {
				Uri prior = Uri.parse(lastUri);
				boolean special = false;
				if (prior != null) {
					String priorScheme = prior.getScheme();
					special = ("mivorio".equals(priorScheme) ||
						"tel".equals(priorScheme) ||
						"mailto".equals(priorScheme) ||
						"geo".equals(priorScheme) ||
						"market".equals(priorScheme) ||
						"vnd.youtube".equals(priorScheme) ||
						"sms".equals(priorScheme) ||
						"smsto".equals(priorScheme));
				}
				if (special) {
					handleUri(view, prior);
				} else {
					view.loadUrl(lastUri);
				}
				return true;
			}
			// Any other URI is recorded and loaded by the WebView.
			lastUri = uriString;
			return false;
		}

		private boolean launchActionIntent(String action, Uri uri, int msgId) {
			// A msgId of 0 makes a failed launch silent.
			lastUri = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception ex) {
				// No apps can view it.  Eat it.
				if (msgId != 0) {
					Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This overload is used on API 24 and later; the String overload below covers earlier
			// levels, and both share handleUri.
			return handleUri(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				// A null or empty URL is swallowed so that the WebView does not try to load it.
				lastUri = url;
				return true;
			}
			return handleUri(view, Uri.parse(url));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website756277_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Loaded at most once per instance; -1 means unset.
		if (adType == -1) {
			adType = AppTitles.getAdType(this);
		}
		setToolbarTitle(R.string.Website756277_activity_title);
		
		String navPage = "";
		Intent launchIntent = getIntent();
		
		if (launchIntent != null) {
			// getStringExtra returns null when the extra is missing, which the load step below
			// checks.
			navPage = launchIntent.getStringExtra("com.mivorio.dev614087.app999467.NAVIGATION_PAGE");
		}

        // The instance must exist before onResume, onPause and onPageFinished call getInstance on
        // it.
        CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content is blocked and third-party cookies are refused by
		// default; these settings relax both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Disable additional on screen zoom controls
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Start the download with an ACTION_VIEW intent so the browser will take care
				// of the download
				//
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The server's MIME type is kept so that an app registered for it can be chosen.
				// If no app handles it, LinkLauncher opens the plain URL instead.
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Nothing is available to handle the MIME type, so open the URL instead.
					LinkLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// The NAVIGATION_PAGE extra is appended to the bundled Website756277 asset path and takes
		// priority over saved state, which in turn takes priority over the configured URL.
		if (navPage != null && !navPage.equals("")) {
			webView.loadUrl("file:///android_asset/Website756277" + navPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website756277_webview_content));
		}
		
		// Add advertising.
			AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page began loading before the menu existed, updateRefreshIcon had no item to
		// expand; this brings the item up to date.
		if (pageLoading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Refresh the ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first and leaves the activity only when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// Loading lastUrl rather than reloading means that after an error the wanted page
				// is fetched instead of about:blank. reload() is used only before any page has
				// started.
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Calls the named no-argument WebView method reflectively, ignoring failures.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// This pauses WebView processing and stops periodic cookie syncing. Setting resumed to
		// false suppresses the error dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here. An empty grantResults array,
		// meaning an interrupted request, counts as denial. For example, fine granted with coarse
		// denied gives false.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			if (grantResults.length > 0) {
				boolean hasPermission = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						hasPermission = false;
						break;
					}
				}
				geoCallback.invoke(geoOrigin, hasPermission, false);
			} else {
				geoCallback.invoke(geoOrigin, false, false);
			}
			// Cleared so that the next prompt starts with no pending callback.
			geoCallback = null;
			geoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the back/forward history so that onCreate can restore it when no navigation
			// page is given.
			webView.saveState(outState);
		}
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
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	protected final void updateRefreshIcon()
	{
		// An expanded refresh action view marks a page as loading, and onPageFinished collapses
		// it.
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
		}
	}
	
}
