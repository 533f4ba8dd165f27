// Stand-in for the player SDK's track selection of the playing asset, with the track properties.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {
    /** -1 while none is selected. */
    int getAudioIndex();

    int getSubtitleIndex();

    /** The properties of one track; index 1 is its language code. */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getValue(int index);
    }
}
