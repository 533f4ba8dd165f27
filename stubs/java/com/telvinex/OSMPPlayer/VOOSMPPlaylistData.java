// Stand-in for the player SDK's playlist download data that may come with an event.
package com.telvinex.OSMPPlayer;

public interface VOOSMPPlaylistData {
    VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE getErrorType();

    /** For an HTTP error, the HTTP status. */
    int getErrorCode();

    String getPlaylistType();

    String getUrl();

    String getNewUrl();
}
