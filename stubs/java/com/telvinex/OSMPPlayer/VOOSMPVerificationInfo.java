// Stand-in for the player SDK's DRM verification data; the stand-in decrypts nothing, so it keeps none of it.
package com.telvinex.OSMPPlayer;

public class VOOSMPVerificationInfo {
    public void setDataFlag(int flag) {
    }

    public void setVerificationString(String verification) {
    }
}
