/*
 * Checks the web page screen's behaviour around its WebView. The first page comes from the app's
 * assets, and the refresh item shows a spinner action view while a page loads. Back walks WebView
 * history before leaving, a failed main page is replaced by a blank page with a retry dialog, and
 * Up returns to the audio screen. Tests call the WebViewClient callbacks by hand with small fake
 * requests and errors, since Robolectric's WebView only records what it is asked to load.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Scanner;

/**
 * The web page screen: its page, Refresh, Back, a failed page and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageScreenTest {

    /**
     * Loopback URL passed to the callbacks by hand; nothing fetches it.
     */
    private static final String PAGE = "http://127.0.0.1/birds.html";

    private Custompage814992 screen;
    private WebView webView;
    private WebViewClient client;

    private void start() {
        screen = Robolectric.buildActivity(Custompage814992.class).setup().get();
        // Runs what setup posted to the main looper before the test reads the WebView and its
        // client.
        ShadowLooper.idleMainLooper();
        webView = screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private void pressBack() {
        // Sends both down and up, as a real key press does.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageLoadsFromTheAssets() throws Exception {
        start();
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        assertTrue(url.startsWith(prefix));
        // Strips the asset prefix to open the same file through the AssetManager.
        try (Scanner page = new Scanner(screen.getAssets().open(url.substring(prefix.length())), "UTF-8")) {
            // The start-of-input delimiter reads the whole file as one token.
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>"));
        }
    }

    @Test
    public void refreshReloadsTheCurrentPageWithSpinnerWhileLoading() {
        start();
        // The spinner is set as the refresh item's action view between page start and page finish,
        // then removed.
        client.onPageStarted(webView, PAGE, null);
        assertNotNull(MenuItemCompat.getActionView(screen.refreshItem));
        client.onPageFinished(webView, PAGE);
        assertNull(MenuItemCompat.getActionView(screen.refreshItem));

        // Refresh reloads the page last reported by the callbacks.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsBackThroughHistoryThenLeaves() {
        start();
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        // With history, Back calls goBack once and the screen stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedMainPageBlanksAndRetryReloadsIt() {
        start();
        client.onPageStarted(webView, PAGE, null);
        // An error for an image on the page leaves the page loaded and shows no dialog; only an
        // error for the page's own URL counts.
        client.onReceivedError(webView, request("http://127.0.0.1/bird.png"), error());
        assertNotEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, request(PAGE), error());
        // An error for the main page loads the blank page in its place.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The blank page's start is reported by hand before the test reads the retry dialog.
        client.onPageStarted(webView, "about:blank", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button retries the failed page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload is only seen after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void upLeadsToTheAudioScreen() {
        start();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio456524.class.getName(), intent.getComponent().getClassName());
        // Up must clear the screens above the audio screen and finish this one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    private static WebResourceRequest request(String url) {
        // Every method of the fake returns the parsed Uri, so only getUrl gives a value of the
        // right type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
    }

    private static WebResourceError error() {
        // Host lookup failure with an empty description, enough to trigger the error path.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "";
            }
        };
    }
}
