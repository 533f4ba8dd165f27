package com.vallenex.android.widget;

/**
 * Glyphs of the app's icons, drawn as text by TextDrawable. This build ships no icon font, so
 * each icon is a plain Unicode symbol of the default typeface.
 */
public class IcoFont {
    /** A list (the channel lineup). */
    public static final String CHECK_LIST = "\u2630";
}
