package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.net.Uri;

/**
 * Hands the web page screen the link to launch for a link it routes to another app.
 */
final class UriHelper {

    private UriHelper() {
    }

    /**
     * @param code A number the caller passes with the link. Nothing in the app says what it
     *             means, so it changes nothing.
     * @return The link to launch: the given link.
     */
    static Uri transform(Uri uri, int code) {
        return uri;
    }

    /**
     * @return The link an outside app is started with: the given link.
     */
    static Uri toAppUri(Uri uri) {
        return uri;
    }
}
