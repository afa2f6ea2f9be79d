package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.net.Uri;

// SKELETON: comes with the web page issue.
final class UrlUtils {
    static boolean isInternalLink(Uri uri) { return "andromo".equals(uri.getScheme()); }
    static String toDisplayString(Uri uri) { return uri.toString(); }
    static Uri toDialUri(Uri uri) { return uri; }
    static boolean isWebUrl(Uri uri) { return true; }
    static String formatUrl(String url) { return url; }
}
