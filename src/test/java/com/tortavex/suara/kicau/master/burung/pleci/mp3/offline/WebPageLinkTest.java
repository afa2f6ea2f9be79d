/*
 * Checks how the web page screen's WebViewClient routes each link, by calling
 * shouldOverrideUrlLoading directly as the WebView would. App schemes and unknown schemes start an
 * outside intent, or show a toast when activities are checked and nothing resolves. Andromo links
 * start the screen named after the scheme, with the rest as that screen's page, and web and asset
 * links return false so the WebView loads them itself.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The web page screen's link routes, driven through its own WebViewClient as the WebView calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageLinkTest {

    /** Link, action of the intent it starts, toast when no app takes it. */
    private static final String[][] APP_LINKS = {
        { "tel:0812345", Intent.ACTION_DIAL, "No dialer is available." },
        { "mailto:info@example.com", Intent.ACTION_VIEW, "No email client is configured." },
        { "geo:-6.2,106.8", Intent.ACTION_VIEW, "No app was found to open the map location." },
        { "market://details?id=x", Intent.ACTION_VIEW, "No app was found to open the market link." },
        { "vnd.youtube:abc", Intent.ACTION_VIEW, "No app was found to open the link." },
    };

    /**
     * Built on the first click and reused for the rest of the test, so started intents queue on
     * its shadow in order.
     */
    private Custompage814992 screen;

    private boolean click(String link) {
        if (screen == null) {
            // setup takes the screen through create, start and resume.
            screen = Robolectric.buildActivity(Custompage814992.class).setup().get();
        }
        WebView webView = screen.findViewById(R.id.webView1);
        // True means the client handled the link itself instead of letting the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    private static void noAppTakesIt() {
        // With activity checking on, starting an intent that no activity resolves throws, which is
        // what makes the screen fall back to its toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void appLinksStartTheirIntent() {
        for (String[] link : APP_LINKS) {
            // The link is the assert message, so a failure names the link that broke.
            assertTrue(link[0], click(link[0]));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }
    }

    @Test
    public void appLinksShowTheirToastWhenNoAppTakesThem() {
        noAppTakesIt();
        for (String[] link : APP_LINKS) {
            assertTrue(link[0], click(link[0]));
            // Each link has its own toast text, as listed in the table.
            assertEquals(link[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void internalLinkOpensThatScreenWithItsPage() {
        // The part after the andromo scheme names the screen class to start.
        assertTrue(click("andromo://Audio456524/"));
        assertEquals(Audio456524.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        assertTrue(click("andromo://Custompage814992/birds.html"));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Building a screen from the started intent shows the path is loaded from that screen's
        // asset folder.
        Custompage814992 page = Robolectric.buildActivity(Custompage814992.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Custompage814992/birds.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void internalLinkToNoScreenShowsToast() {
        // AudioService is not a screen, so nothing starts and the toast names the link.
        assertTrue(click("andromo://AudioService/"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Failed to open andromo://AudioService/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherSchemeGoesToAnOutsideApp() {
        assertTrue(click("bird://song/1"));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("bird://song/1", intent.getDataString());

        // Turned on mid-test, so the same link now falls back to the toast.
        noAppTakesIt();
        assertTrue(click("bird://song/1"));
        assertEquals("No app was found to open the link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksLoadInPlace() {
        // All three schemes return false, and no intent is started for any of them.
        for (String link : new String[] { "http://127.0.0.1/a", "https://127.0.0.1/b", "file:///android_asset/c" }) {
            assertFalse(link, click(link));
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
