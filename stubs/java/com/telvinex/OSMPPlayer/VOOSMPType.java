// Stand-in for the player SDK's holder of its enum types: only the constants the app uses.
package com.telvinex.OSMPPlayer;

public class VOOSMPType {
    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK,
        VO_OSMP_MODULE_TYPE_DRM_VENDOR_A
    }

    /** What a call answers; getValue() is the code the events carry. */
    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE,
        VO_OSMP_ERR_OUTMEMORY,
        VO_OSMP_ERR_LICENSE_FAIL,
        VO_OSMP_ERR_HTTPS_CA_FAIL,
        VO_OSMP_SRC_ERR_PLAYMODE_UNSUPPORT,
        VO_OSMP_SRC_ERR_ERROR_DATA,
        VO_OSMP_SRC_ERR_DRM_FAIL,
        VO_OSMP_SRC_ERR_PLAYLIST_DOWNLOAD_FAIL;

        /**
         * Here getValue() is only the constant's position in this short list (VO_OSMP_ERR_NONE
         * gives 0, VO_OSMP_ERR_OUTMEMORY gives 1), unlike the SDK, whose constants carry numeric
         * codes of their own.
         */
        public int getValue() {
            return ordinal();
        }
    }

    public enum VO_OSMP_STATE {
        VO_OSMP_STATE_OPENED,
        VO_OSMP_STATE_PLAYING
    }

    public enum VO_OSMP_ZOOM_MODE {
        VO_OSMP_ZOOM_PANSCAN,
        VO_OSMP_ZOOM_LETTERBOX,
        VO_OSMP_ZOOM_FITWINDOW
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_AUTO,
        VO_OSMP_RATIO_11,
        VO_OSMP_RATIO_43,
        VO_OSMP_RATIO_169,
        VO_OSMP_RATIO_21,
        VO_OSMP_RATIO_2331
    }

    public enum VO_OSMP_PREFERENCE {
        VO_OSMP_PREF_NO_SEEK_PRECISE
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    /** Bit flags: a video and an audio decoder are OR-ed into one value. */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW,
        VO_OSMP_DEC_AUDIO_SW,
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED,
        VO_OSMP_DEC_AUDIO_MEDIACODEC;

        public int getValue() {
            return 1 << ordinal();
        }
    }

    public enum VO_OSMP_STREAMING_ERROR_TYPE {
        VO_OSMP_STREAMING_IO_CONNECTION_FAIL,
        VO_OSMP_STREAMING_IO_RESPONSE_TOOLARGE,
        VO_OSMP_STREAMING_IO_GET_RESPONSE_TIMEOUT,
        VO_OSMP_STREAMING_IO_READ_DATA_ERROR,
        VO_OSMP_STREAMING_IO_OUT_OF_MEMORY,
        VO_OSMP_STREAMING_IO_REDIRECT_BAD_URL,
        VO_OSMP_STREAMING_IO_REDIRECT_URL_MISSING,
        VO_OSMP_STREAMING_IO_DNS_ERROR,
        VO_OSMP_STREAMING_IO_HTTP_ERROR,
        VO_OSMP_STREAMING_DRM_NOT_SUPPORTED,
        VO_OSMP_STREAMING_DRM_NO_SDK_LICENSE,
        VO_OSMP_STREAMING_DRM_HANDLE_NULL_POINTER,
        VO_OSMP_STREAMING_DRM_VIDEO_OUTPUT_FORBIDDEN,
        VO_OSMP_STREAMING_DRM_INIT_FAIL,
        VO_OSMP_STREAMING_DRM_KEY_FAIL,
        VO_OSMP_STREAMING_DRM_DECRYPT_FAIL,
        VO_OSMP_STREAMING_DRM_UNINIT_FAIL
    }

    public enum VO_OSMP_THUMBNAILS_PREFERENCE {
        VO_OSMP_THUMBNAILS_LEFT_TO_RIGHT
    }
}
