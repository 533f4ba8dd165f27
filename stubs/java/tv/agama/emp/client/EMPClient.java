// Stand-in for the analytics client: parses its config string and logs every call it is sent.
package tv.agama.emp.client;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.agama.emp.client.exception.AgamaException;

public class EMPClient implements IEMPClient {
    private static final String TAG = "EMPClient";

    private final Map<String, String> config = new LinkedHashMap<>();
    private boolean initialized;

    /** The config is "key=value;" pairs; it must name the server (agg_server_ip). */
    public EMPClient(String config, Definitions.LogLevel logLevel) throws AgamaException {
        for (String pair : config.split(";")) {
            if (pair.trim().isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new AgamaException("Malformed config entry: " + pair.trim());
            }
            this.config.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        String server = this.config.get("agg_server_ip");
        if (server == null || server.isEmpty()) {
            throw new AgamaException("No agg_server_ip in config: " + config);
        }
        initialized = true;
        Log.i(TAG, "created, config " + this.config + ", log level " + logLevel);
    }

    private void log(String method, Object... args) {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "")
                    .append(args[i] instanceof byte[] ? Arrays.toString((byte[]) args[i]) : String.valueOf(args[i]));
        }
        Log.i(TAG, line.append(')').toString());
    }

    @Override
    public String getVersionInformation() {
        return "EMPClient stand-in";
    }

    @Override
    public void shutdown(Definitions.ShutdownType shutdownType) {
        log("shutdown", shutdownType);
    }

    @Override
    public void setAvailable(boolean isActive) {
        log("setAvailable", isActive);
    }

    @Override
    public void simpleAppSession(String content, String clientInfo) {
        log("simpleAppSession", content, clientInfo);
    }

    @Override
    public void simpleAbrSession(String content, Definitions.AssetType assetType, String clientInfo) {
        if (content == null || content.isEmpty() || assetType == null) {
            throw new IllegalArgumentException("simpleAbrSession needs a content URI and an asset type");
        }
        log("simpleAbrSession", content, assetType, clientInfo);
    }

    @Override
    public void dtvSession(Definitions.DtvIdentification sessionIdentification) {
        log("dtvSession", sessionIdentification);
    }

    @Override
    public void dtvLocalDiskTimeshiftSession(Definitions.DtvIdentification sessionIdentification, int timeshiftSize) {
        log("dtvLocalDiskTimeshiftSession", sessionIdentification, timeshiftSize);
    }

    @Override
    public void rtspVodSession(String URI, String clientInfo) {
        log("rtspVodSession", URI, clientInfo);
    }

    @Override
    public void localDiskPvrSession(String clientInfo) {
        log("localDiskPvrSession", clientInfo);
    }

    @Override
    public void idleSession() {
        log("idleSession");
    }

    @Override
    public void viewStateChanged(Definitions.ViewStates viewState) {
        log("viewStateChanged", viewState);
    }

    @Override
    public void viewStateExtended(Definitions.ViewStates viewState, String key, String value) {
        log("viewStateExtended", viewState, key, value);
    }

    @Override
    public void setDeviceMetadata(Definitions.DeviceMetadata key, byte[] value) {
        log("setDeviceMetadata", key, value);
    }

    @Override
    public void setDeviceMetadata(Definitions.DeviceMetadata key, String value) {
        log("setDeviceMetadata", key, value);
    }

    @Override
    public void setDeviceMetadata(Definitions.DeviceMetadata key, int value) {
        log("setDeviceMetadata", key, value);
    }

    @Override
    public void setDeviceMetadata(Definitions.DeviceMetadata key, double value) {
        log("setDeviceMetadata", key, value);
    }

    @Override
    public void setSessionMetadata(Definitions.SessionMetadata key, String value) {
        log("setSessionMetadata", key, value);
    }

    @Override
    public void setSessionMetadata(Definitions.SessionMetadata key, long value) {
        log("setSessionMetadata", key, value);
    }

    @Override
    public void setMeasurement(Definitions.Measurement key, String value) {
        log("setMeasurement", key, value);
    }

    @Override
    public void setMeasurement(Definitions.Measurement key, long value) {
        log("setMeasurement", key, value);
    }

    @Override
    public void setMeasurement(Definitions.Measurement key, double value) {
        log("setMeasurement", key, value);
    }

    @Override
    public void setExternalConfig(String json) {
        log("setExternalConfig", json);
    }

    @Override
    public void event(String eventType, String reason) {
        log("event", eventType, reason);
    }

    @Override
    public void eventJson(String eventType, String message) {
        log("eventJson", eventType, message);
    }

    @Override
    public void exitSession() {
        log("exitSession");
        initialized = false;
    }

    @Override
    public int isInitialized() {
        return initialized ? 1 : 0;
    }
}
