// Stand-in for the player SDK's event listener interface and its event enums: only what the app uses.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerListener {
    /** nParam1 of the error events is the error code (a VO_OSMP_RETURN_CODE value for the SDK's own failures). */
    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int nEventCode, int param, Object obj);

    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_ERROR,
        VO_OSMP_SRC_CB_CONNECTION_FAIL,
        VO_OSMP_SRC_CB_DRM_FAIL,
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR,
        VO_OSMP_SRC_CB_CONNECTION_REJECTED,
        VO_OSMP_SRC_CB_DRM_NOT_SECURE,
        VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR,
        VO_OSMP_CB_LICENSE_FAIL,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING,
        VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL,
        VO_OSMP_CB_VIDEO_SIZE_CHANGED,
        VO_OSMP_CB_PLAYSTATE_CHANGED,
        VO_OSMP_SRC_CB_OPEN_FINISHED,
        VO_OSMP_CB_VIDEO_RENDER_START,
        VO_OSMP_CB_AUDIO_RENDER_START,
        VO_OSMP_CB_SEEK_COMPLETE,
        VO_OSMP_SRC_CB_PROGRAM_CHANGED,
        VO_OSMP_CB_AUDIO_START_BUFFER,
        VO_OSMP_CB_VIDEO_START_BUFFER,
        VO_OSMP_CB_AUDIO_STOP_BUFFER,
        VO_OSMP_CB_VIDEO_STOP_BUFFER,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
        VO_OSMP_CB_PLAY_COMPLETE,
        VO_OSMP_CB_CODEC_NOT_SUPPORT,
        VO_OSMP_CB_THUMBNAILS_REQUEST_UPDATE,
        VO_OSMP_CB_THUMBNAILS_REQUEST_URI_UPDATE,
        VO_OSMP_CB_THUMBNAILS_REQUEST_FINISH,
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL,
        VO_OSMP_CB_AUDIO_RENDER_FAIL,
        VO_OSMP_SRC_CB_CONNECTION_TIMEOUT,
        VO_OSMP_SRC_CB_NOT_APPLICABLE_MEDIA,
        VO_OSMP_SRC_CB_DRM_WARNING;

        public int getValue() {
            return ordinal();
        }
    }

    enum VO_OSMP_CB_SYNC_EVENT_ID {
    }

    /** nParam1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL;

        public int getValue() {
            return 1000 + ordinal();
        }

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT valueOf(int value) {
            return value == 1000 ? VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL : null;
        }
    }

    /** nParam1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING; the app names none. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT {
        ;

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT valueOf(int value) {
            return null;
        }
    }

    /** nParam1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO; nParam2 of a bitrate change is the new bitrate. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE;

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            return value == 2000 ? VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE : null;
        }
    }

    /** nParam2 of VO_OSMP_CB_THUMBNAILS_REQUEST_FINISH: 1 is a failed request, anything else a finished one. */
    enum VO_OSMP_THUMBNAILS_REQUEST_RESULT {
        VO_OSMP_THUMBNAILS_REQUEST_FAILED;

        public static VO_OSMP_THUMBNAILS_REQUEST_RESULT valueOf(int value) {
            return value == 1 ? VO_OSMP_THUMBNAILS_REQUEST_FAILED : null;
        }
    }
}
