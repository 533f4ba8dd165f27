package com.vallenex.android.utils;

import com.vallenex.android.interfaces.PlayableResource;

/** The pads of stream before and after an item. */
public class PadinPadoutHelper {
    /** Where the item itself starts in its stream, in seconds: after the pad-in. */
    public static int getDefaultStartTime(PlayableResource resource) {
        return resource.getPadin();
    }
}
