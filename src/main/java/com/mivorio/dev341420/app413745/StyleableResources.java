/*
 * Re-exports the generated styleable array under its own public holder. The field holds the same
 * array object as R.styleable, not a copy.
 */
package com.mivorio.dev341420.app413745;

/** Styleable attribute arrays read by the scrim-insets layouts. */
public final class StyleableResources
{
    public static final class Styleable
    {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
