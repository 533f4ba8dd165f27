// Stand-in for the analytics client's definitions: only the types and constants the app uses, plus the
// names the player's analytics export packets give (a view state without playback, playlist types).
package tv.agama.emp.client;

public final class Definitions {
    private Definitions() {
    }

    public enum LogLevel { WARNING }

    public enum ShutdownType { NORMAL_SHUTDOWN }

    public enum DeviceMetadata {
        CA_SYSTEM, CONFIGURATION_SET_FROM, DEVICE_ID, DEVICE_TYPE, EMPCLIENT_INTEGRATION_BUILDDATE,
        EMPCLIENT_INTEGRATION_VERSION, FIRMWARE_VERSION, MIDDLEWARE, MIDDLEWARE_VERSION, PLATFORM_VERSION,
        STB_IP, STB_MANUFACTURER, STB_MODEL, STB_MAC, USER_ACCOUNT_ID
    }

    public enum SessionMetadata {
        CHANNEL_CHANGE_TIME, CONTENT_TITLE, CONTENT_SERVICE_TITLE, GENERIC_DESCRIPTION, CONTENT_TYPE,
        CONTENT_DESCRIPTION, DS_PLAYLIST_TYPE
    }

    public enum Measurement { APPLICATION_STARTUP_TIME }

    public enum ViewStates { INITIAL_BUFFERING, SEEK, PAUSED, PLAYING, FASTFORWARDING, REWINDING, STOPPED }

    public enum AssetType { LIVE, VOD }

    public static final class DtvIdentification {
    }
}
