package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.util.List;

/** A channel list ("lineup") of the backend; lists with the same id are equal. */
public class ChannelListObject {
    private final JSONObject json;
    private final Promise<TvChannel[]> channels;

    public ChannelListObject(JSONObject json, EpgDataManager epg) {
        this.json = json;
        channels = ItvSession.getInstance().makePromise("channels of " + getId(), () -> Promise.forValue(epg.fetchChannels(getId())));
    }

    /** The list named by the stripe (a channel list id); null when there is none. */
    public static ChannelListObject findChannelListByStripe(String stripe, List<ChannelListObject> channelLists) {
        for (ChannelListObject channelList : channelLists) {
            if (channelList.getId().equals(stripe)) {
                return channelList;
            }
        }
        return null;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    /** The list's channels, loaded when first subscribed or poked; a poke reloads them. */
    public Promise<TvChannel[]> getChannels() {
        return channels;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelListObject && ((ChannelListObject) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
