package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource id the theme attribute points to, or 0 if the theme doesn't set it.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * @return The color the theme attribute resolves to, or -1 if the theme doesn't set it.
     */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * @return The text colors of the given style. Read them with getTextColor and getDisabledColor.
     */
    static TypedArray obtainThemeStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColorPrimary });
    }

    /**
     * @return The style's primary text color, or -1 (white) if it has none.
     */
    static int getTextColor(TypedArray style) {
        return style.getColor(0, -1);
    }

    /**
     * @return The style's primary text color for a disabled view, or color if it has none.
     */
    static int getDisabledColor(TypedArray style, int color) {
        ColorStateList colors = style.getColorStateList(0);
        return (colors != null) ? colors.getColorForState(new int[] { -android.R.attr.state_enabled }, color) : color;
    }
}
