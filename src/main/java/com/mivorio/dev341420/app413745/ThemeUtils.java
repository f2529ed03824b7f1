/*
 * The usual sequence is to resolve a theme attribute with resolveThemeAttr, lay the resulting
 * theme over a context with wrapTheme, and read colours from the wrapped context. All colour reads
 * share colorOf, which reads one attribute through the context's theme.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Looks up a theme given by an attribute (such as R.attr.toolbar_theme) and the colours it sets. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource the attribute names in the context's theme, or 0 when it names none. */
    public static int resolveThemeAttr(Context context, int attrRes)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an attribute the
        // theme does not define returns false, which gives 0.
        if (context.getTheme().resolveAttribute(attrRes, value, true))
        {
            // resourceId is 0 when the attribute holds a literal value rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme laid over its own. */
    public static Context wrapTheme(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themed)
    {
        // A theme that lacks the attribute yields 0, which is fully transparent black.
        return colorOf(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it sets none. */
    public static int getSecondaryColor(Context themed, int fallback)
    {
        return colorOf(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of the attribute (such as R.attr.colorPrimary) in the context's theme. */
    public static int getAttrColor(Context context, int attrRes)
    {
        return colorOf(context, attrRes, 0);
    }

    private static int colorOf(Context context, int attrRes, int fallback)
    {
        // A one-attribute array is read through the context's theme, so index 0 is that attribute.
        TypedArray values = context.obtainStyledAttributes(new int[] { attrRes });
        // A colour state list gives its default colour here.
        int color = values.getColor(0, fallback);
        // The array is returned to the pool only after the colour is read out, and it is not used
        // afterwards.
        values.recycle();
        return color;
    }
}
