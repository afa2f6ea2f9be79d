package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * The styleable attribute arrays of the app's own views.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * fitOrientation, heightRatio, ratioViewId, widthRatio: in this order.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
