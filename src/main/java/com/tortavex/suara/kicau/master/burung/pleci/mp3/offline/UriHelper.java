package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.net.Uri;

// SKELETON: comes with the web page issue.
final class UriHelper {
    static Uri transform(Uri uri, int flags) { return uri; }
    static Uri toAppUri(Uri uri) { return uri; }
}
