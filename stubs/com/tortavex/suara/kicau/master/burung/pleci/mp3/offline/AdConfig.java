/*
 * Stand-in for the ad service's settings, which are not rebuilt here: only the ad type the
 * screens name.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

final class AdConfig {

    private AdConfig() {
    }

    enum AdType {
        CONTENT
    }
}
