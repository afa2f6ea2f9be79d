/*
 * Stand-in for the ad service, which is not rebuilt here: no ad SDK is available, so nothing is
 * loaded and the ad layouts stay empty.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdType adType) {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    static void resetInterstitials() {
    }
}
