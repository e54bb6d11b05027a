/*
 * Reads resource ids and colours from a context's theme, with 0 or a caller's fallback when the
 * theme doesn't set the attribute; createThemedContext wraps a context with an extra theme.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points to, or 0 when the theme doesn't set it. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to its end; false
        // means the theme doesn't define the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is set when the value came from a resource; otherwise a bare reference keeps
        // its id in data, and any other type gives 0.
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context with the theme (e.g. a theme overlay) applied on top of its own. */
    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        // 0 when the theme has no textColorPrimary.
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour that the theme attribute gives (the default one of a colour list), or 0. */
    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Reads the attribute from the context's theme; the array must be recycled, so the finally
        // returns it even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
