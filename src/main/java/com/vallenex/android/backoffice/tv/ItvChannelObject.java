/*
 * Wraps a channel's backend JSON and reads every field from it on demand, so a missing key reads
 * as "" or 0. A non-empty "stream" makes the channel playable, and the live resource is built from
 * that same field. The bookmark is the one value kept outside the JSON.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;

/** A channel: {id, number, name, logo, stream, ppvStatus}. */
public class ItvChannelObject extends ItvJsonObject implements TvChannel {
    /**
     * Held only in this object, so a new object made from the same JSON starts at 0 (schedule and
     * asset items write theirs into the JSON).
     */
    private int position;

    public ItvChannelObject(JSONObject json) {
        super(json);
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.TV_CHANNEL;
    }

    @Override
    public String getUri() {
        return "tv/channel/" + getContentId();
    }

    @Override
    public String getTitle() {
        return json.optString("name");
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return !json.optString("stream").isEmpty();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int seconds) {
        position = seconds;
    }

    /** The live stream; null when the channel has none. */
    @Override
    public PlayableResource getDefaultPlayableResource() {
        // Builds a new resource on each call, so protocol data set on one returned resource is not
        // seen on the next.
        return isTechnicallyPlayable() ? new ItvPlayableResource(json.optString("stream"), json.optBoolean("encrypted")) : null;
    }

    @Override
    public int getChannelId() {
        return json.optInt("id");
    }

    @Override
    public String getChannelNumber() {
        return json.optString("number");
    }

    @Override
    public int getChannelIntNumber() {
        // Keeps only the digits, e.g. "CH-012" gives "012" and then 12, while "HD" or "" gives 0;
        // a digit run above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        String digits = getChannelNumber().replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public String getLogoUrl() {
        return json.optString("logo");
    }
}
