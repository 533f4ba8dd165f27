/*
 * Receives analytics-export notifications from a VOCommonPlayer, pulls the exported JSON packet
 * and forwards each entry to an IEMPClient as a measurement, a view-state change, session metadata
 * or an ABR session call. setPlayer must be called before the first event, because
 * onVOAnalyticsEvent calls the player without a null check. While no client is set, events are
 * dropped before any parsing. The asset name stored by setEMPClientDynamicStreamingAssetName is
 * read each time a dynamic streaming session entry arrives, so a change applies only to later
 * entries.
 */
package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPUtils.voLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.agama.emp.client.Definitions;
import tv.agama.emp.client.IEMPClient;

/**
 * Listen VOOSMPAnalyticsExportListener event and send the exported json string to IEMPClient
 */
class AgamaAnalyticsExportListener implements VOOSMPAnalyticsExportListener {
    private static final String TAG = "AgamaAnalyticsExportListener";

    /**
     * Codes matched exactly against each entry's "cat" field; an entry matching none of the four
     * is logged and skipped.
     */
    private static final String CATEGORY_MEASUREMENT = "m";
    private static final String CATEGORY_PLAYER_STATE_CHANGE = "p";
    private static final String CATEGORY_STATE_METADATA = "s";
    private static final String CATEGORY_DYNAMIC_STREAMING_SESSION = "d";

    /**
     * Source of the export packets; null until setPlayer is called.
     */
    private VOCommonPlayer player = null;
    /**
     * Target of every forwarded call; while it is null, onVOAnalyticsEvent returns without reading
     * anything past the packet.
     */
    private IEMPClient empclient = null;

    /**
     * Starts empty, so a session entry handled before the setter is called passes an empty asset
     * name.
     */
    private String dynamicStreamingAssetName = "";

    void setPlayer(VOCommonPlayer player) {
        this.player = player;
    }

    /**
     * Passing null behaves like unsetEMPClient and drops the current client.
     */
    void setEMPClient(IEMPClient empclient){
        if (empclient == null) {
            unsetEMPClient();
            return;
        }

        this.empclient = empclient;
    }

    /**
     * Returns the client that was set, or null, and clears the field so later events are ignored.
     */
    IEMPClient unsetEMPClient() {
        IEMPClient ret = empclient;

        empclient = null;

        return ret;
    }

    /**
     * Sets the asset name passed to EMPClient.simpleAbrSession() when a dynamic streaming
     * session event arrives
     */
    void setEMPClientDynamicStreamingAssetName(String assetName) {
        dynamicStreamingAssetName = assetName;
    }

    @Override
    public void onVOAnalyticsEvent() {
        // A fresh packet is fetched on each notification; nothing from earlier packets is kept.
        String output = player.getAnalyticsExportPacket();

        // A null or empty packet means there is nothing to forward.
        if (output == null || output.isEmpty()) {
            return;
        }

        if (empclient == null) {
            return;
        }

        // The exported packet may hold multiple objects within an array,
        // so it is parsed into an array first
        JSONArray objects;
        try {
            // The org.json constructor throws JSONException unless the text is a JSON array, so a
            // packet holding a single bare object is dropped whole.
            objects = new JSONArray(output);
        } catch (JSONException e) {
            if (voLog.enablePrintLog()) {
                voLog.w(TAG, "Analytics Export output \"%s\" cannot be parsed into JSON array", output);
            }
            return;
        }

        // Then iterate each object and parse them
        int size = objects.length();
        // Each entry is handled on its own; a bad entry is skipped with continue and does not stop
        // the rest.
        for( int i = 0; i < size; i++ ) {
            // optJSONObject returns null for elements that are not objects, such as numbers,
            // strings, nested arrays or JSON null.
            JSONObject object = objects.optJSONObject(i);
            if (object == null) {
                if (voLog.enablePrintLog()) {
                    if (i >= objects.length()) {
                        voLog.e(TAG, "%d is out of bound %d", i, objects.length());
                    }
                    else {
                        voLog.w(TAG, "%dth element \"%s\"is not a JSON object",
                                i, objects.opt(i).toString());
                    }
                }
                continue;
            }

            // optString yields "" for a missing key, so an entry without "cat" falls through to
            // the undefined-event warning at the end.
            String category = object.optString("cat");

            // "t" holds the name of a measurement or session metadata
            String name = object.optString("t");

            // "vt" holds the value type of a measurement or session metadata
            String valueType = object.optString("vt");

            // Measurement entries need a "t" naming a Measurement constant and a "vt" choosing
            // which setMeasurement overload is called.
            if (category.equals(CATEGORY_MEASUREMENT)) {
                Definitions.Measurement measurement;
                try {
                    // valueOf is case-sensitive and throws IllegalArgumentException for any other
                    // text, including the "" from a missing "t", so such entries are skipped.
                    measurement = Definitions.Measurement.valueOf(name);
                }
                catch (IllegalArgumentException e) {
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Incorrect measurement type in `%s`", object.toString());
                    }
                    continue;
                }
                catch (NullPointerException e) {
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Incorrect measurement type in `%s`", object.toString());
                    }
                    continue;
                }

                if (valueType.equals("int")) {
                    // optLong returns 0 when "v" is missing or not numeric, so such an entry still
                    // sends 0.
                    long value = object.optLong("v");
                    if (voLog.enablePrintLog()) {
                        voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", " + value + ")");
                    }
                    empclient.setMeasurement(measurement, value);
                }
                else if (valueType.equals("dbl")) {
                    // optDouble returns NaN when "v" is missing or not numeric.
                    double value = object.optDouble("v");
                    if (voLog.enablePrintLog()) {
                        voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", " + value + ")");
                    }
                    empclient.setMeasurement(measurement, value);
                }
                else if (valueType.equals("str")) {
                    String value = object.optString("v");
                    if (voLog.enablePrintLog()) {
                        voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", \"" + value + "\")");
                    }
                    empclient.setMeasurement(measurement, value);
                }
                else {
                    // Any other value type sends nothing for this entry.
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Unknown value type in measurement `%s`", object.toString());
                    }
                }
            }
            else if (category.equals(CATEGORY_PLAYER_STATE_CHANGE)) {
                // For state changes the target state comes from "v"; "t" and "vt" are not used.
                String next_state_name = object.optString("v");

                Definitions.ViewStates state;
                try {
                    // Upper-cased with Locale.US so the match does not depend on the device
                    // locale; for example "initial_buffering" becomes "INITIAL_BUFFERING".
                    state = Definitions.ViewStates.valueOf(next_state_name.toUpperCase(Locale.US));
                }
                catch (IllegalArgumentException e) {
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Incorrect next state name in `%s`", object.toString());
                    }
                    continue;
                }
                catch (NullPointerException e) {
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Incorrect next state name in `%s`", object.toString());
                    }
                    continue;
                }

                if (voLog.enablePrintLog()) {
                    voLog.d(TAG, "Call EMPClient.viewStateChanged(" + state + ")");
                }

                // Availability is set before the state change is reported: the six listed states
                // mark the client available and every other state marks it unavailable.
                switch (state) {
                    case INITIAL_BUFFERING:
                    case SEEK:
                    case PAUSED:
                    case PLAYING:
                    case FASTFORWARDING:
                    case REWINDING:
                        empclient.setAvailable(true);
                        break;
                    default:
                        empclient.setAvailable(false);
                }

                empclient.viewStateChanged(state);
            }
            else if (category.equals(CATEGORY_STATE_METADATA)) {
                Definitions.SessionMetadata metadata;
                try {
                    // The metadata name in "t" must match a SessionMetadata constant exactly.
                    metadata = Definitions.SessionMetadata.valueOf(name);
                }
                catch (IllegalArgumentException e) {
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Incorrect state metadata name in `%s`", object.toString());
                    }
                    continue;
                }
                catch (NullPointerException e) {
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Incorrect state metadata name in `%s`", object.toString());
                    }
                    continue;
                }

                // Only "int" and "str" are accepted here; a "dbl" entry reaches the warning below
                // and sends nothing.
                if (valueType.equals("int")) {
                    long value = object.optLong("v");
                    if (voLog.enablePrintLog()) {
                        voLog.d(TAG, "Call EMPClient.setStateMetadata(" + metadata + ", " + value + ")");
                    }
                    empclient.setSessionMetadata(metadata, value);
                }
                else if (valueType.equals("str")) {
                    String value = object.optString("v");

                    // For DS_PLAYLIST_TYPE the string value is checked against AssetType, and an
                    // entry whose value names no constant is skipped instead of being forwarded.
                    if (name.equals("DS_PLAYLIST_TYPE")) {
                        Definitions.AssetType assetType;
                        try {
                            assetType = Definitions.AssetType.valueOf(value);
                        }
                        catch (IllegalArgumentException e) {
                            if (voLog.enablePrintLog()) {
                                voLog.w(TAG, "Incorrect playlist type name in `%s`", object.toString());
                            }
                            continue;
                        }
                        catch (NullPointerException e) {
                            if (voLog.enablePrintLog()) {
                                voLog.w(TAG, "Incorrect playlist type name in `%s`", object.toString());
                            }
                            continue;
                        }
                        if (voLog.enablePrintLog()) {
                            voLog.d(TAG, "Call EMPClient.setSessionMetadata(" + metadata + ", " + assetType + ")");
                        }
                        empclient.setSessionMetadata(metadata, assetType.toString());
                    }
                    else {
                        if (voLog.enablePrintLog()) {
                            voLog.d(TAG, "Call EMPClient.setSessionMetadata(" + metadata + ", \"" + value + "\")");
                        }
                        empclient.setSessionMetadata(metadata, value);
                    }
                }
                else {
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Unknown value type in measurement `%s`", object.toString());
                    }
                }
            }
            else if (category.equals(CATEGORY_DYNAMIC_STREAMING_SESSION)) {
                // When "v" is missing or not an object, idleSession is called instead of starting
                // a session.
                JSONObject session = object.optJSONObject("v");
                if (session == null) {
                    if (voLog.enablePrintLog()) {
                        voLog.d("VOAgamaCommonPlayer", "Call EMPClient.idleSession()");
                    }
                    empclient.idleSession();
                }
                else {
                    // A missing "uri" becomes "" and is passed on as is.
                    String uri = session.optString("uri");
                    String protocol = session.optString("protocol");

                    String playlistType = session.optString("playlist_type");
                    Definitions.AssetType assetType;
                    try {
                        // The playlist type must match an AssetType constant exactly; otherwise no
                        // session call is made for this entry.
                        assetType = Definitions.AssetType.valueOf(playlistType);
                    }
                    catch (IllegalArgumentException e) {
                        if (voLog.enablePrintLog()) {
                            voLog.w(TAG, "Incorrect playlist type name in `%s`", object.toString());
                        }
                        continue;
                    }
                    catch (NullPointerException e) {
                        if (voLog.enablePrintLog()) {
                            voLog.w(TAG, "Incorrect playlist type name in `%s`", object.toString());
                        }
                        continue;
                    }

                    if (voLog.enablePrintLog()) {
                        voLog.d(TAG, "Call EMPClient.simpleAbrSession(" + "\"" + uri + "\""
                                + ", " + assetType + ", " + "\"" + dynamicStreamingAssetName + ")");
                    }
                    // An IllegalArgumentException from simpleAbrSession is logged and the loop
                    // goes on to the next entry; other exceptions leave onVOAnalyticsEvent and the
                    // remaining entries are not handled.
                    try {
                        empclient.simpleAbrSession(uri, assetType, dynamicStreamingAssetName);
                    }
                    catch (IllegalArgumentException e) {
                        // This warning is written whether or not enablePrintLog is on.
                        voLog.w(TAG, "IllegalArgumentException when calling EMPClient.simpleAbrSession()");
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Reached for any "cat" outside the four codes, including the "" of a missing
                // field.
                if (voLog.enablePrintLog()) {
                    voLog.w(TAG, "Undefined event type " + category);
                }
            }
        }
    }
}
