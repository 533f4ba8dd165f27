/*
 * Player implementation that connects the analytics export of VOCommonPlayerImpl to an IEMPClient.
 * setEMPClient stores the client, turns export on through the superclass and registers a new inner
 * listener; unsetEMPClient removes the listener, turns export off and hands the client back. The
 * public enableAnalyticsExport and setAnalyticsExportListener overrides only log and report
 * success, so outside callers cannot change that wiring, while this class reaches the real ones
 * through super. The inner listener reads packets from the enclosing player and reads the client
 * and asset name from this object's fields at each event, forwarding each JSON entry according to
 * its category.
 */
package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPUtils.voLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.agama.emp.client.Definitions;
import tv.agama.emp.client.IEMPClient;

public class VOAgamaCommonPlayerImpl extends VOCommonPlayerImpl implements VOAgamaCommonPlayer {
    /**
     * Also used by the inner listener for all of its log lines.
     */
    private static final String TAG = "VOAgamaCommonPlayer";
    /**
     * Set by setEMPClient and cleared by unsetEMPClient; the listener checks it at the start of
     * every event.
     */
    private IEMPClient m_empclient = null;

    static {
        // Runs once when the class is initialized, before any instance exists; if the library
        // cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("empcomm-combined");
    }

    /**
     * Constructor
     */
    public VOAgamaCommonPlayerImpl(){
        // Export is not turned on here; that happens only when a client is set.
        voLog.i(TAG, "VOAgamaCommonPlayer constructed");
    }

    /**
     * Starts empty, so session entries handled before the setter is called pass an empty asset
     * name.
     */
    private String m_dynamicStreamingAssetName = "";

    /**
     * Turning analytics export on or off is forbidden in Agama integration
     * @return {@link VOOSMPType.VO_OSMP_RETURN_CODE#VO_OSMP_ERR_NONE}
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable) {
        // The argument is ignored and success is returned even though the export state is left as
        // it was.
        voLog.w(TAG, "Agama integration forbids turning analytics export on or off");
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Setting a new analytics export listener is forbidden in Agama integration
     * @return {@link VOOSMPType.VO_OSMP_RETURN_CODE#VO_OSMP_ERR_NONE}
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        // The given listener is discarded; only the listener installed by setEMPClient is ever
        // registered.
        voLog.w(TAG, "Agama integration forbids setting new analytics export listener");
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public void setEMPClient(IEMPClient empclient){
        // A null client is treated as a request to unset the current one.
        if (empclient == null) {
            unsetEMPClient();
            return;
        }

        // The client is stored before export is enabled and the listener registered, so the first
        // event after registration finds it.
        m_empclient = empclient;
        // super is needed here because this class's own override does nothing.
        super.enableAnalyticsExport(true);
        // A new listener instance is created on each call; it holds no state of its own beyond
        // reaching this player's fields.
        super.setAnalyticsExportListener(new AgamaAnalyticsExportListener());
    }

    @Override
    public IEMPClient unsetEMPClient() {
        // The listener is removed and export disabled before the field is cleared; an event that
        // still arrives afterwards returns at the null check.
        super.setAnalyticsExportListener(null);
        super.enableAnalyticsExport(false);
        // The previous client is returned, or null if none was set.
        IEMPClient ret = m_empclient;
        m_empclient = null;
        return ret;
    }

    @Override
    public void setEMPClientDynamicStreamingAssetName(String assetName) {
        // The listener reads this field at each session entry, so a change applies from the next
        // entry on.
        m_dynamicStreamingAssetName = assetName;
    }

    /**
     * Listen VOOSMPAnalyticsExportListener event and send the exported json string to IEMPClient
     */
    private class AgamaAnalyticsExportListener implements VOOSMPAnalyticsExportListener {
        /**
         * Codes matched exactly against each entry's "cat" field; an entry matching none of the
         * four is logged and skipped.
         */
        private static final String CATEGORY_MEASUREMENT = "m";
        private static final String CATEGORY_PLAYER_STATE_CHANGE = "p";
        private static final String CATEGORY_STATE_METADATA = "s";
        private static final String CATEGORY_DYNAMIC_STREAMING_SESSION = "d";

        @Override
        public void onVOAnalyticsEvent() {
            // As an inner class, the listener calls the enclosing player's
            // getAnalyticsExportPacket directly, so no separate player reference is needed.
            String output = getAnalyticsExportPacket();

            // A null or empty packet means there is nothing to forward.
            if (output == null || output.isEmpty()) {
                return;
            }

            // Events arriving while no client is set are dropped before any parsing.
            if (m_empclient == null) {
                return;
            }

            // The exported packet may hold multiple objects within an array,
            // so it is parsed into an array first
            JSONArray objects;
            try {
                // The org.json constructor throws JSONException unless the text is a JSON array,
                // so a packet holding one bare object is dropped whole.
                objects = new JSONArray(output);
            } catch (JSONException e) {
                if (voLog.enablePrintLog()) {
                    voLog.w(TAG, "Analytics Export output \"%s\" cannot be parsed into JSON array", output);
                }
                return;
            }

            // Then iterate each object and parse them
            int size = objects.length();
            // Entries are handled independently; a bad entry is skipped with continue and does not
            // stop the rest.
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

                // optString yields "" for a missing key, so an entry without "cat" ends at the
                // undefined-event warning.
                String category = object.optString("cat");

                // "t" holds the name of a measurement or session metadata
                String name = object.optString("t");

                // "vt" holds the value type of a measurement or session metadata
                String valueType = object.optString("vt");

                // Measurement entries need "t" naming a Measurement constant and "vt" picking the
                // setMeasurement overload: "int" sends a long, "dbl" a double, "str" a String.
                if (category.equals(CATEGORY_MEASUREMENT)) {
                    Definitions.Measurement measurement;
                    try {
                        // valueOf is case-sensitive and throws IllegalArgumentException for any
                        // other name, including the "" of a missing "t", and the entry is skipped.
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
                        // optLong returns 0 when "v" is missing or not numeric, so such an entry
                        // still sends 0.
                        long value = object.optLong("v");
                        if (voLog.enablePrintLog()) {
                            voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", " + value + ")");
                        }
                        m_empclient.setMeasurement(measurement, value);
                    }
                    else if (valueType.equals("dbl")) {
                        // optDouble returns NaN when "v" is missing or not numeric.
                        double value = object.optDouble("v");
                        if (voLog.enablePrintLog()) {
                            voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", " + value + ")");
                        }
                        m_empclient.setMeasurement(measurement, value);
                    }
                    else if (valueType.equals("str")) {
                        String value = object.optString("v");
                        if (voLog.enablePrintLog()) {
                            voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", \"" + value + "\")");
                        }
                        m_empclient.setMeasurement(measurement, value);
                    }
                    else {
                        // Any other value type sends nothing for this entry.
                        if (voLog.enablePrintLog()) {
                            voLog.w(TAG, "Unknown value type in measurement `%s`", object.toString());
                        }
                    }
                }
                else if (category.equals(CATEGORY_PLAYER_STATE_CHANGE)) {
                    // The target state is read from "v"; "t" and "vt" play no part in state
                    // changes.
                    String next_state_name = object.optString("v");

                    Definitions.ViewStates state;
                    try {
                        // Upper-cased with Locale.US so the result does not depend on the device
                        // locale; for example "paused" becomes "PAUSED".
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

                    // Availability is set before the state is reported: the six listed states mark
                    // the client available and every other state, such as one reached through
                    // default, marks it unavailable.
                    switch (state) {
                        case INITIAL_BUFFERING:
                        case SEEK:
                        case PAUSED:
                        case PLAYING:
                        case FASTFORWARDING:
                        case REWINDING:
                            m_empclient.setAvailable(true);
                            break;
                        default:
                            m_empclient.setAvailable(false);
                    }

                    // Every state that matched a ViewStates constant is reported, whichever
                    // availability it produced.
                    m_empclient.viewStateChanged(state);
                }
                else if (category.equals(CATEGORY_STATE_METADATA)) {
                    Definitions.SessionMetadata metadata;
                    try {
                        // The metadata name in "t" must match a SessionMetadata constant exactly,
                        // or the entry is skipped.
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

                    // Only "int" and "str" are accepted for metadata; a "dbl" entry reaches the
                    // warning below and sends nothing.
                    if (valueType.equals("int")) {
                        long value = object.optLong("v");
                        if (voLog.enablePrintLog()) {
                            voLog.d(TAG, "Call EMPClient.setSessionMetadata(" + metadata + ", " + value + ")");
                        }
                        m_empclient.setSessionMetadata(metadata, value);
                    }
                    else if (valueType.equals("str")) {
                        String value = object.optString("v");

                        // For DS_PLAYLIST_TYPE the string must name an AssetType constant; the
                        // entry is skipped otherwise, and on success the constant's string form is
                        // sent.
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
                                voLog.d(TAG, "Call EMPClient.setStateMetadata(" + metadata + ", " + assetType + ")");
                            }
                            m_empclient.setSessionMetadata(metadata, assetType.toString());
                        }
                        else {
                            if (voLog.enablePrintLog()) {
                                voLog.d(TAG, "Call EMPClient.setSessionMetadata(" + metadata + ", \"" + value + "\")");
                            }
                            // Any other metadata name passes its string value through unchanged,
                            // including "" when "v" is missing.
                            m_empclient.setSessionMetadata(metadata, value);
                        }
                    }
                    else {
                        if (voLog.enablePrintLog()) {
                            voLog.w(TAG, "Unknown value type in measurement `%s`", object.toString());
                        }
                    }
                }
                else if (category.equals(CATEGORY_DYNAMIC_STREAMING_SESSION)) {
                    // When "v" is missing or is not an object, idleSession is called instead of
                    // starting a session.
                    JSONObject session = object.optJSONObject("v");
                    if (session == null) {
                        if (voLog.enablePrintLog()) {
                            voLog.d(TAG, "Call EMPClient.idleSession()");
                        }
                        m_empclient.idleSession();
                    }
                    else {
                        // A missing "uri" becomes "" and is passed on unchanged.
                        String uri = session.optString("uri");
                        String protocol = session.optString("protocol");

                        String playlistType = session.optString("playlist_type");
                        Definitions.AssetType assetType;
                        try {
                            // The playlist type must match an AssetType constant exactly;
                            // otherwise the entry is skipped with no session call at all.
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
                                    + ", " + assetType + ", " + "\"" + m_dynamicStreamingAssetName + ")");
                        }
                        try {
                            // The asset name comes from the outer field at this moment, so the
                            // latest value set is the one sent.
                            m_empclient.simpleAbrSession(uri, assetType, m_dynamicStreamingAssetName);
                        }
                        catch (IllegalArgumentException e) {
                            // Written whether or not enablePrintLog is on, unlike the other
                            // warnings in this method.
                            voLog.w(TAG, "IllegalArgumentException when calling EMPClient.simpleAbrSession()");
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Reached for any "cat" outside the four codes, including "" from a missing
                    // field.
                    if (voLog.enablePrintLog()) {
                        voLog.w(TAG, "Undefined event type " + category);
                    }
                }
            }
        }
    }
}
