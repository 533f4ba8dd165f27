/*
 * Connects the player to an EMP analytics client. The constructor builds the client from a
 * formatted config string, attaches it to a player config object, reports device-level metadata
 * and then hands the config to the player. As playback moves between items, setStreamingAsset
 * passes the title as the dynamic asset name, and setStreamingAssetTuned reports per-session
 * metadata plus the channel change time. shutdown detaches and stops the client and nulls both
 * references, so no other method may be called on the instance afterwards. Application startup
 * time is reported at most once per process through a static flag.
 */
package com.vallenex.android.itvfusion.devices;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.playback.PlayerFeaturesBase;
import com.vallenex.android.utils.ItvLog;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.VOAgamaLibrary.VOPlayerConfigAgama;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import tv.agama.emp.client.Definitions;
import tv.agama.emp.client.EMPClient;
import tv.agama.emp.client.IEMPClient;
import tv.agama.emp.client.exception.AgamaException;

public class PlayerFeatures extends PlayerFeaturesBase {
    private static final String TAG = "agama.PlayerFeatures";
    private final String buildDateTime;
    private IEMPClient mClient;
    private VOPlayerConfigAgama mConfig;
    /**
     * Static, so the startup measurement is sent only by the first instance created in the
     * process, not once per player.
     */
    private static boolean IS_STARTUP_TIME_REPORTED=false;

    private static final String MIDDLEWARE_VISUAL_ON = "TelviNex";
    private static final String MIDDLEWARE_MINERVA = "Minerva";

    private static final String CONFIG_DEBUG = "agg_server_ip=%s; report_interval=60; id_report_interval=480;" +
            " operator_id=%s; use_redirect_uri=1;";
    private static final String CONFIG_RELEASE = "agg_server_ip=%s; report_interval=240; operator_id=%s; use_redirect_uri=1;";

    public static void loadNativeLibs(){
        System.loadLibrary(CasIdProvider.getDRMLibrarySOName());
        System.loadLibrary("empcomm-combined");
    }

    private static String getConfig(Context context) {
        String serverIp = CONFIG_AGAMA_SERVER_IP;
        String operatorId = CONFIG_AGAMA_OPERATOR_ID;
        final String config = String.format(Locale.ROOT, CONFIG_RELEASE, serverIp, operatorId);
        ItvLog.d(TAG, config);
        return config;
    }

    /**
     * The client is built first because both the config object and the probe metadata need it; a
     * client construction failure is wrapped in ExecutionException, and in that case no player
     * config is set.
     */
    public PlayerFeatures(VOCommonPlayer player, ManagerHolder holder) throws ExecutionException {
        Context context = ItvSession.getInstance().getContext();
        context.getResources();
        try {
            mClient = new EMPClient(getConfig(context), Definitions.LogLevel.WARNING);
        } catch (AgamaException e) {
            throw new ExecutionException(e);
        }
        // Must be assigned before setProbeMetadata runs, because that method reports this value as
        // the integration build date.
        buildDateTime = CONFIG_BUILD_DATE_TIME;

        mConfig = new VOPlayerConfigAgama();
        mConfig.setEMPClient(mClient);

        setProbeMetadata(mClient, player, holder);

        player.setPlayerConfig(mConfig);
        mConfig.setPlayer(player);
    }


    @Override
    public void setStreamingAsset(CommonInfo element) {
        String assetTitle = element.getTitle();

        mConfig.setEMPClientDynamicStreamingAssetName(assetTitle);
    }

    /**
     * Reports the item's descriptive metadata first, then the tune event time in milliseconds as
     * the channel change time.
     */
    @Override
    public void setStreamingAssetTuned(CommonInfo item, long eventTimeMs) {
        setAssetMetadata(item);
        mClient.setSessionMetadata(Definitions.SessionMetadata.CHANNEL_CHANGE_TIME, eventTimeMs);
    }

    /**
     * Detaches the client from the config before shutting it down; because both fields are then
     * null, any later call on this instance throws NullPointerException.
     */
    @Override
    public void shutdown() {
        mConfig.unsetEMPClient();
        mClient.shutdown(Definitions.ShutdownType.NORMAL_SHUTDOWN);
        mConfig = null;
        mClient = null;
    }

    /**
     * Empty values are skipped by setSessionMetadata, so an item that is not a Genre, has no
     * channel or has no known content type simply omits those keys.
     */
    private void setAssetMetadata(CommonInfo item) {
        String title = item.getTitle();
        String channelTitle = getChannelName(item);
        String genre = item instanceof Genre ? ((Genre) item).getGenre() : "";
        String contentTypeString = getAgamaContentType(item);

        setSessionMetadata(Definitions.SessionMetadata.CONTENT_TITLE, title);
        setSessionMetadata(Definitions.SessionMetadata.CONTENT_SERVICE_TITLE, channelTitle);
        setSessionMetadata(Definitions.SessionMetadata.GENERIC_DESCRIPTION, genre);
        setSessionMetadata(Definitions.SessionMetadata.CONTENT_TYPE, contentTypeString);
        setSessionMetadata(Definitions.SessionMetadata.CONTENT_DESCRIPTION, item.getDescription());
    }

    /**
     * Takes the DRM identifier and SDK version from the player, the app version and UUID from the
     * device data, and the IP and customer ID from the session; the UUID is sent under the STB MAC
     * key.
     */
    private void setProbeMetadata(IEMPClient client, VOCommonPlayer player, ManagerHolder managerHolder) {
        client.setDeviceMetadata(Definitions.DeviceMetadata.CA_SYSTEM, "Verimatrix");
        client.setDeviceMetadata(Definitions.DeviceMetadata.CONFIGURATION_SET_FROM, "HARDCODED");
        client.setDeviceMetadata(Definitions.DeviceMetadata.DEVICE_ID, player.getDRMUniqueIdentifier());
        client.setDeviceMetadata(Definitions.DeviceMetadata.DEVICE_TYPE, getAgamaDeviceType());
        client.setDeviceMetadata(Definitions.DeviceMetadata.EMPCLIENT_INTEGRATION_BUILDDATE, buildDateTime);
        client.setDeviceMetadata(Definitions.DeviceMetadata.EMPCLIENT_INTEGRATION_VERSION, managerHolder.edge.getDeviceData().getVersion());
        client.setDeviceMetadata(Definitions.DeviceMetadata.FIRMWARE_VERSION, Build.VERSION.RELEASE);
        client.setDeviceMetadata(Definitions.DeviceMetadata.MIDDLEWARE, MIDDLEWARE_VISUAL_ON);
        client.setDeviceMetadata(Definitions.DeviceMetadata.MIDDLEWARE_VERSION, player.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK));
        client.setDeviceMetadata(Definitions.DeviceMetadata.PLATFORM_VERSION, getPlatformVersion());
        client.setDeviceMetadata(Definitions.DeviceMetadata.STB_IP, managerHolder.sessionData.getIpAddress());
        client.setDeviceMetadata(Definitions.DeviceMetadata.STB_MANUFACTURER, Build.MANUFACTURER);
        client.setDeviceMetadata(Definitions.DeviceMetadata.STB_MODEL, Build.MODEL);
        client.setDeviceMetadata(Definitions.DeviceMetadata.STB_MAC, managerHolder.edge.getDeviceData().getUuid());
        client.setDeviceMetadata(Definitions.DeviceMetadata.USER_ACCOUNT_ID, managerHolder.sessionData.getCustomerId());

        if(!IS_STARTUP_TIME_REPORTED) {
            IS_STARTUP_TIME_REPORTED = true;
            long startupDuration = ItvSession.getInstance().getStartupDurationMillis();
            client.setMeasurement(Definitions.Measurement.APPLICATION_STARTUP_TIME, startupDuration);
        }
    }

    /**
     * Drops null and empty values, since TextUtils.isEmpty returns true for both, so those keys
     * are never sent.
     */
    private void setSessionMetadata(Definitions.SessionMetadata key, String value) {
        if (!TextUtils.isEmpty(value))
            mClient.setSessionMetadata(key, value);
    }

    /**
     * Maps the app's device type to the analytics label; any type not listed in the switch falls
     * back to "tv".
     */
    private static String getAgamaDeviceType() {
        ItvSession.DeviceType itvDeviceType = ItvSession.getInstance().getDeviceType();

        switch (itvDeviceType) {
            case PHONE:
                return "mobile";
            case TABLET:
                return "tablet";
            case ANDROID_TV_STB:
                return "set-top box";
        }

        return "tv";
    }

    // Uses the VERSION_CODES constant name matching the running SDK level, if any
    private static String getPlatformVersion() {
        // Starts from "Android (<release>)"; each VERSION_CODES field whose int value equals
        // SDK_INT replaces it with "Android <NAME> (<release>)". When several names share a level,
        // the last one returned by getFields wins.
        String prefix = "Android", s = String.format("%s (%s)", prefix, Build.VERSION.RELEASE);
        Field[] fields =   Build.VERSION_CODES.class.getFields();
        for ( final Field field : fields ) {
            String name = field.getName();
            int fieldValue = -1;

            try {
                // The VERSION_CODES fields are static, so the instance argument is ignored; a
                // field that cannot be read as an int keeps -1, which never equals SDK_INT.
                fieldValue = field.getInt(new Object());
            } catch (Exception e) {
                // ignore
            }

            if(fieldValue == android.os.Build.VERSION.SDK_INT)
                s = prefix + " " + name + " (" + Build.VERSION.RELEASE + ")";
        }

        return s;
    }

    /**
     * Order matters: recordings are checked before programs and channels, so an item implementing
     * both is reported as "npvr". Unmatched items yield "", which leaves the key unset.
     */
    private static String getAgamaContentType(CommonInfo item) {
        if (item instanceof TvRecording) {
            return "npvr";
        }

        if (item instanceof TvProgram || item instanceof TvChannel) {
            return "channel";
        }

        if (item instanceof VodAsset) {
            return "movie";
        }

        if (item instanceof ItvTrailerObject) {
            return "trailer";
        }

        return "";
    }

    /**
     * A program yields its channel's title and a channel yields its own title; any other item, or
     * a program whose channel is null, yields "".
     */
    private static String getChannelName(CommonInfo item) {
        TvChannel ch = null;

        if (item instanceof TvProgram) {
            ch = ((TvProgram) item).getChannel();
        } else if (item instanceof TvChannel) {
            ch = (TvChannel) item;
        }

        return ch != null ? ch.getTitle() : "";
    }
}
