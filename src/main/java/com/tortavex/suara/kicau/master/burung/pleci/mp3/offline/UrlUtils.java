package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.net.Uri;

/**
 * Sorts the web page screen's links and makes them readable in messages.
 */
final class UrlUtils {

    /**
     * The scheme of links to this app's own screens: andromo://&lt;screen&gt;/&lt;page&gt;.
     */
    static final String INTERNAL_SCHEME = "andromo";

    private UrlUtils() {
    }

    static boolean isInternalLink(Uri uri) {
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /**
     * @return True for the links the WebView loads itself: http, https and file.
     */
    static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /**
     * @return A tel link as the dialer takes it: the link's number, with its escapes decoded,
     *         encoded again as a tel URI.
     */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /**
     * @return The link as text for a message, with its escapes decoded.
     */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * @return The URL as it reads in a message: without an http or https scheme and without a
     *         trailing slash.
     */
    static String formatUrl(String url) {
        String formatted = url.replaceFirst("(?i)^https?://", "");
        return formatted.endsWith("/") ? formatted.substring(0, formatted.length() - 1) : formatted;
    }
}
