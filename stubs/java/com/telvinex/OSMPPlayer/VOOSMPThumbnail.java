// Stand-in for the player SDK's thumbnail that comes with VO_OSMP_CB_THUMBNAILS_REQUEST_UPDATE.
package com.telvinex.OSMPPlayer;

public interface VOOSMPThumbnail {
    /** Position of the thumbnail's key frame in milliseconds. */
    long getTime();

    /** The encoded image. */
    byte[] getImage();
}
