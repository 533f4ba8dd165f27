package com.vallenex.android.playback;

import android.content.res.Resources;
import android.text.TextUtils;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.interfaces.CommonInfo;

/**
 * Player analytics reporting of a player flavor. The CONFIG_* values are settings (string
 * resources; the server also PreferenceSetting.AGAMA_SERVER; the build time is written by the
 * build), read once when the class is first used, after the application was created.
 */
public abstract class PlayerFeaturesBase {
    /** Address of the analytics aggregation server. */
    protected static final String CONFIG_AGAMA_SERVER_IP;
    protected static final String CONFIG_AGAMA_OPERATOR_ID;
    protected static final String CONFIG_BUILD_DATE_TIME;

    static {
        Resources resources = ItvFusionApp.getInstance().getResources();
        // The debug setting may name another server; while it is empty, the resource's one is used.
        String server = PreferenceSetting.AGAMA_SERVER.getValue(ItvFusionApp.getInstance());
        CONFIG_AGAMA_SERVER_IP = TextUtils.isEmpty(server) ? resources.getString(R.string.agama_server_ip) : server;
        CONFIG_AGAMA_OPERATOR_ID = resources.getString(R.string.agama_operator_id);
        CONFIG_BUILD_DATE_TIME = resources.getString(R.string.agama_build_date_time);
    }

    /** The item about to be streamed. */
    public abstract void setStreamingAsset(CommonInfo element);

    /** The item was tuned; eventTimeMs is the time tuning took. */
    public abstract void setStreamingAssetTuned(CommonInfo item, long eventTimeMs);

    /** Ends reporting; the object is not used afterwards. */
    public abstract void shutdown();
}
