/*
 * Wraps obtainStyledAttributes for single theme attributes and for a style's two text colours. The
 * single-attribute readers recycle their arrays. obtainStyle returns its array to the caller, who
 * reads it with getControlColor and getInactiveColor and must recycle it.
 */
package com.galtetro.kamela;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours from the current theme and from theme overlays such as the toolbar's.
 */
class ThemeUtils {
    /**
     * The colour the theme gives the attribute, 0 when it gives none.
     */
    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The resource the theme gives the attribute, 0 when it gives none.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int id = array.getResourceId(0, 0);
        array.recycle();
        return id;
    }

    /**
     * The primary and secondary text colours of a style, in that order.
     */
    static TypedArray obtainStyle(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getControlColor(TypedArray style) {
        // Index 0 is textColorPrimary; the colour is white when the style leaves it unset.
        return style.getColor(0, Color.WHITE);
    }

    static int getInactiveColor(TypedArray style, int activeColor) {
        // Index 1 is textColorSecondary; without it the inactive colour equals the active one.
        return style.getColor(1, activeColor);
    }
}
