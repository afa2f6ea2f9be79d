/*
 * Stand-in for the ad layout setting of the app, which is not rebuilt here: there are no ads, so
 * the state is always 0.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.Context;

final class AndromoApplication {

    private AndromoApplication() {
    }

    static int getAdLayoutState(Context context) {
        return 0;
    }
}
