package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// SKELETON: comes with the web page issue.
final class IntentHelper {
    static void openUrl(Context context, String url) { }
    static boolean openInternalLink(Activity activity, Uri uri) { return false; }
    static Intent createIntent(Uri uri, String scheme) { return new Intent(Intent.ACTION_VIEW, uri); }
}
