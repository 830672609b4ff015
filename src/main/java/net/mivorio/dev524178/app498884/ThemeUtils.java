/*
 * Static helpers that resolve theme attributes to resource ids and colours, and derive text and
 * dimmed colours from a background colour by plain channel arithmetic. getThemeColor wraps the
 * context in the given theme before resolving, so its result does not depend on the theme the
 * context already has.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
final class ThemeUtils {

    /**
     * Only static members; the private constructor keeps the class from being created.
     */
    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final value, so resourceId
        // names the resource and not another attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour attribute's value in the context's theme, 0 when unset.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A colour given as a resource is read through Resources; an inline colour literal has
        // resourceId 0 and holds its packed ARGB value in data.
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The background colour (colorPrimary) of the given theme or theme overlay applied to the context.
     */
    static int getThemeColor(Context context, int themeRes) {
        return resolveColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the background colour.
     */
    static int getTextColor(int backgroundColor) {
        // Weighted channel sum scaled to 0..1. For example, pure red 0xFFFF0000 gives 0.299, which
        // is not above 0.5, so the text is white.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour half way towards the background, for controls that are off.
     */
    static int getDimmedColor(int backgroundColor, int color) {
        // Alpha is kept from color, and each channel is the integer mean. For example, red 200
        // over a background red of 100 gives 150.
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(backgroundColor)) / 2,
                (Color.green(color) + Color.green(backgroundColor)) / 2,
                (Color.blue(color) + Color.blue(backgroundColor)) / 2);
    }
}
