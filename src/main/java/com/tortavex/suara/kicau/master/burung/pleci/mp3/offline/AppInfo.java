package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return The string resource id of the app's name.
     */
    static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
