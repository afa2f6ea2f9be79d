/*
 * Shows one web page in a WebView and keeps it in step with the activity lifecycle. onCreate
 * configures JavaScript, storage, cookies and zoom, then loads an asset page named by an intent
 * extra, a saved state, or a URL from string resources. A nested chrome client answers geolocation
 * prompts, parking the callback and origin in fields until the permission result or a rationale
 * dialog decides them. A nested view client tracks currentUrl and pageLoading to drive the toolbar
 * refresh spinner, routes clicked links by scheme to other apps, and turns a main-page load
 * failure into a blank page plus a retry dialog.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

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

public class Custompage814992 extends AndromoActivity {

	// ============= CONFIGURATION =============
	// Set the variables below to enable/disable/configure different features
	
	// Enable or disable the geolocation feature
	private boolean geolocationEnabled = false;

	// Enable or disable the webview zoom functions
	private boolean zoomEnabled = true;
	// ============= END CONFIGURATION =============
	
	
	// Some dangerous actions (like geolocation) require runtime permissions.
	private static String[] locationPermissions = new String[]{
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION",
	};

	/**
	 * Set in onCreate and used by lifecycle methods and both clients; onKeyDown and
	 * onSaveInstanceState use it without a null check, so they rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * -1 means not yet fetched; onCreate reads the application value only while it is still -1.
	 */
	int adLayoutState = -1;
	/**
	 * Null until the options menu is built; spinner code checks for null, and onCreateOptionsMenu
	 * catches up through pageLoading.
	 */
	MenuItem refreshItem;
	
	/**
	 * Static, so every instance of this activity shares one helper; here it only serves
	 * isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper sharedHelper = new AndromoActivity.AndromoHelper();
	private int pendingRequestCode = -1;
	/**
	 * Last non-blank URL seen in onPageStarted; refresh and retry reload it, and
	 * showConnectionError compares failing URLs against it.
	 */
	private String currentUrl; 
	/**
	 * True between onResume and onPause; the retry dialog is shown only while it holds.
	 */
	private boolean isResumed;
	/**
	 * Because this is true, the sms branch in handleUrl never runs, and every URI not matched
	 * earlier goes to the generic branch, so the asset, about:blank and final branches are not
	 * reached.
	 */
	private boolean handleUnknownSchemes = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still show
	 * the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Holds a geolocation prompt across the asynchronous permission request; set together with
	 * pendingLocationOrigin in the chrome client and cleared after onRequestPermissionsResult
	 * answers it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; a missing
	 * method or failed call is swallowed, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// We don't have this method on this API level.
			}
		}
	}

	/**
	 * Replaces the refresh item's view with a progress layout; onPageFinished removes it by
	 * setting the action view back to null.
	 */
	protected final void showRefreshSpinner() {
		if (refreshItem != null)
    		MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage814992_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(Custompage814992.this, "material");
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (adLayoutState == -1)
			adLayoutState = AndromoApplication.getAdLayoutState(Custompage814992.this);
		
		setToolbarTitle(R.string.Custompage814992_activity_title);

		// Creates the cookie sync singleton that onResume, onPause and onPageFinished fetch with
		// getInstance, so it must come before those calls.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name, for example "/data/data/" + package +
		// "/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, allows mixed HTTP and HTTPS content in compatibility mode and accepts
		// third-party cookies for this WebView.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Every zoom and viewport setting follows zoomEnabled, while on-screen zoom buttons stay
		// hidden either way, so zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
	    // Hands a download to any app that can view the URL with its MIME type; if none exists, it
	    // falls back to IntentHelper.openUrl with the URL alone.
	    webView.setDownloadListener(new DownloadListener() {
	    	@Override
	    	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	    		// User has selected to download a file. Display the intent to start that download.
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setDataAndType(Uri.parse(url), mimetype);
	    		try {
	    			startActivity(intent);
	    		} catch (ActivityNotFoundException e) {
	    			IntentHelper.openUrl(webView.getContext(), url);
	    		}
	    	}});

	    String startingPage = "";
	    final Intent intent = getIntent();
	    if (intent != null)
	    	startingPage = intent.getStringExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.NAVIGATION_PAGE");
	    if (startingPage != null && !startingPage.equals("")) // Page in Assets
			webView.loadUrl("file:///android_asset/Custompage814992" + startingPage);
	    else if (savedInstanceState != null)
	    	webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Custompage814992_webview_content));
	    
		// Fills the contentAdLayout view; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(Custompage814992.this, findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may have started loading before the menu existed, so the spinner is shown here if
		// pageLoading is still true.
		if (pageLoading)
    		showRefreshSpinner();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(Custompage814992.this, findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks WebView history; only with no history left does it reach super
        // and the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.refresh:
				// Reloads currentUrl rather than calling reload, because after an error the
				// WebView shows about:blank while currentUrl still holds the failed page.
				if (webView != null) {
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing, and clears isResumed so no retry dialog
		// appears in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches the chrome client's requestPermissions calls; other codes, or results
		// with no parked prompt, go to super.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean allow = true;
			// Every result must be granted and an empty array counts as denial, so fine granted
			// with coarse denied gives allow = false.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			} else {
				allow = false;
			}
            // The last argument false tells WebView not to retain the decision; clearing both
            // fields stops a later result from reusing this callback.
            pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Mirror of onPause: resumes the WebView and cookie syncing before marking the activity
		// resumed.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no navigation extra is
		// present.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must supply webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
	private final class CustomChromeClient extends WebChromeClient {
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Grants only when both fine and coarse location are already held; otherwise the
				// prompt is parked and permissions are requested.
				boolean hasPermission = (
						(ContextCompat.checkSelfPermission(Custompage814992.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Custompage814992.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						);
				if (hasPermission) {
					callback.invoke(origin, true, false);
				} else {
				    // Stored first so the dialog listeners or onRequestPermissionsResult can
				    // answer the prompt later.
				    pendingLocationCallback = callback;
				    pendingLocationOrigin = origin;
				    // If either permission wants a rationale, a dialog is shown: OK requests
				    // permissions, whose result arrives in onRequestPermissionsResult, while
				    // Cancel or dismissal denies at once.
				    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage814992.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
				    		ActivityCompat.shouldShowRequestPermissionRationale(Custompage814992.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE: // Request permissions
										ActivityCompat.requestPermissions(Custompage814992.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
				    	};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
				    	};

						// Show dialog with rationale for allowing access to geolocation
				    	String message = getString(R.string.location_permission_request);
						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage814992.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
				    } else {
				    	// Request permissions (also requests if this is the first time the app is requesting permissions)
				    	ActivityCompat.requestPermissions(Custompage814992.this, locationPermissions, 1);
				    }
				}
			} else {
				// With geolocation disabled, every prompt is denied immediately and not retained.
				callback.invoke(origin, false, false);
			}
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}		
	}
	
	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last link handled or handed off, set by handleUrl and its helpers; the about:blank
		 * branch replays it.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// Do nothing.
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// Clears the loading flag and spinner and flushes cookies; once about:blank finishes,
			// history is cleared, so canGoBack turns false and back falls through to the activity.
			pageLoading = false;

			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
	        CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				webView.clearHistory();
	    }

		@Override
	    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the failed page for refresh and retry.
			if (!url.equals("about:blank"))
	        	currentUrl = url;
			pageLoading = true;
			showRefreshSpinner();
		}

		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks feed showConnectionError, which ignores any URL other than
			// currentUrl.
			showConnectionError(view, failingUrl);
	    }

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionError(view, request.getUrl().toString());
	    }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		    return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Both overloads route through handleUrl, so scheme handling is identical on every API
			// level.
			return handleUrl(view, uri) ;
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String link) {
	    	// A null or empty link is reported as handled, which blocks navigation without loading
	    	// anything.
	    	if (link == null || link.equals("")) {
	    		lastUrl = link;
	    		return true; // Do Nothing
	    	}
	    	else {

	    		Uri uri = Uri.parse(link);
				return handleUrl(view, uri);
	    	}
		}

		/**
		 * Returns true when the link was dealt with outside the WebView, blocking navigation, and
		 * false to let the WebView load it; branch order decides precedence, with internal links
		 * first, then tel, mailto, geo, market and vnd.youtube.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Internal links go to another activity; a toast reports failure, and navigation is
			// blocked either way.
			if (UrlUtils.isInternalLink(uri)) {
				// Route to a corresponding activity
				if (!IntentHelper.openInternalLink(Custompage814992.this, uri)) {
					final String message = getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Open the dialer
				startIntentSafely(Intent.ACTION_DIAL, UriHelper.transform(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				// Returned even when no dialer exists, since startIntentSafely has already shown
				// its toast.
				return true;
			} else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Initiate a text message in external app
				openExternalApp(UriHelper.transform(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Open a mail client
				startIntentSafely(Intent.ACTION_VIEW, UriHelper.transform(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Open an external map application
				startIntentSafely(Intent.ACTION_VIEW, UriHelper.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Open an external market application
				startIntentSafely(Intent.ACTION_VIEW, UriHelper.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// Open an external video application
				startIntentSafely(Intent.ACTION_VIEW, UriHelper.transform(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (handleUnknownSchemes) {
				// Web URLs stay in the WebView; anything else is handed to an external app.
				Uri appUri = null;
				// Web URLs, as judged by UrlUtils.isWebUrl, stay in the WebView; anything else is
				// converted with UriHelper.toAppUri and opened externally, with a toast but still
				// a true result when no app is found.
				try {
					if (UrlUtils.isWebUrl(uri)) {
						lastUrl = url;
						return false;
			    	}
					appUri = UriHelper.toAppUri(uri);
					final String appUrl = appUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), appUrl);
					} catch (ActivityNotFoundException e) {
						final String message = getString(R.string.no_app_found_to_open_url);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
					lastUrl = appUrl;
					return true;
				} catch (Exception e) {
					if (UrlUtils.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else if (appUri != null){
						String appUrl = appUri.toString();
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(appUri)), Toast.LENGTH_SHORT).show();
						lastUrl = appUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
	    		// Replays the previous link: if its scheme is one that handleUrl sends to another
	    		// app, handleUrl runs again for it, otherwise the WebView loads lastUrl directly.
	    		Uri lastUri = Uri.parse(lastUrl);
	    		String lastUriScheme = null;
	    		boolean lastUserWasInternal = false;
	    		if (lastUri != null) {
		    		lastUriScheme = lastUri.getScheme();
	    	    	if ("andromo".equals(lastUriScheme))
						lastUserWasInternal = true;
	    			else if ("tel".equals(lastUriScheme))
	    				lastUserWasInternal = true;
	    			else if ("mailto".equals(lastUriScheme))
	    				lastUserWasInternal = true;
	    			else if ("geo".equals(lastUriScheme))
	    				lastUserWasInternal = true;
	    			else if ("market".equals(lastUriScheme))
	    				lastUserWasInternal = true;
	    			else if ("vnd.youtube".equals(lastUriScheme))
	    				lastUserWasInternal = true;
	    			else if ("sms".equals(lastUriScheme))
	    				lastUserWasInternal = true;
	    			else if ("smsto".equals(lastUriScheme))
	    				lastUserWasInternal = true;
	    		}
				
	        	if (lastUserWasInternal) {
		    		handleUrl(view, lastUri);
	        		return true;
	        	}
	        	else {
	    			view.loadUrl(lastUrl);
	        		return true;
	        	}
			} else {
		        // Any other URL is recorded and left to the WebView.
		        lastUrl = url;
		        return false;
			}
		}
		
		// ============================= Private Helper Methods =================================

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only a failure of the page in currentUrl counts, so subresource errors are ignored;
			// the page is replaced with about:blank, and the dialog appears only while resumed and
			// not finishing.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// There was an error connecting; offer to retry.
		 		if (isResumed && !isFinishing()) {
	 				AlertDialog.Builder builder = new AlertDialog.Builder(Custompage814992.this);
		 			builder.setTitle("No Internet connection");
		 			builder.setMessage("Please check your connection and try again.");
		 			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialog, int id) {
		 					// Retry reloads currentUrl, which onPageStarted never overwrote with
		 					// about:blank.
		 					if (currentUrl != null)
		 						view.loadUrl(currentUrl);
		 				}});
		 			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialog, int id) {
		 					dialog.dismiss();
		 				}});
		 			builder.create().show();
		 		}
			}
		}
		
		/**
		 * Records lastUrl before trying so the about:blank branch can replay it; an errorMessage
		 * of 0 suppresses the toast, and the return value tells whether an activity started.
		 */
		private boolean startIntentSafely(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No app could handle the intent
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Like startIntentSafely, but the intent comes from IntentHelper.createIntent using the
		 * URI and scheme, and failure always shows the same toast.
		 */
		private  boolean openExternalApp(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No app could handle the intent
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	} // End CustomWebViewClient
	
}
