package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the screens and apps the web page screen's links lead to.
 */
final class IntentHelper {

    /**
     * The page path, starting with "/", that the web page screen loads from its assets folder.
     */
    static final String EXTRA_NAVIGATION_PAGE = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the URL in the app that views it.
     *
     * @throws android.content.ActivityNotFoundException If no app takes it.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Starts the screen of this app that an andromo://&lt;screen class simple name&gt;/&lt;page&gt;
     * link names, handing it the page path (if the link has one) in EXTRA_NAVIGATION_PAGE.
     *
     * @return False if this app has no such screen.
     */
    static boolean openInternalLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, IntentHelper.class.getPackage().getName() + "." + screen);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if ((page != null) && (page.length() > 1)) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * @return The intent for a link of the given scheme: a text message for sms and smsto,
     *         else a view.
     */
    static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
