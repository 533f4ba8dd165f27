// Stand-in for the player SDK's open parameters; the stand-in opens no media, so it keeps none of them.
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {
    /** VO_OSMP_DECODER_TYPE flags. */
    public void setDecoderType(int decoderType) {
    }

    public void setDrmLicenseManager(VOOSMPDrmLicenseManager manager) {
    }
}
