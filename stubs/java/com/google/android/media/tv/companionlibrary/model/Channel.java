// Stand-in for the TV companion library's channel model: a row of TvContract.Channels, built by the app.
// Only the members the app and this stand-in's sync call.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.media.tv.TvContract;

public class Channel {
    private String displayName;
    private String displayNumber;
    private long originalNetworkId;
    private String channelLogo;
    private InternalProviderData internalProviderData;

    private Channel() {
    }

    public long getOriginalNetworkId() {
        return originalNetworkId;
    }

    /** The logo's URL; the sync stores the image under the channel's logo URI. */
    public String getChannelLogo() {
        return channelLogo;
    }

    public InternalProviderData getInternalProviderData() {
        return internalProviderData;
    }

    /** The row of the TV input. */
    public ContentValues toContentValues(String inputId) {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, displayNumber);
        values.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, originalNetworkId);
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, internalProviderData != null ? internalProviderData.toBytes() : null);
        return values;
    }

    public static class Builder {
        private final Channel channel = new Channel();

        public Builder setDisplayName(String displayName) {
            channel.displayName = displayName;
            return this;
        }

        public Builder setDisplayNumber(String displayNumber) {
            channel.displayNumber = displayNumber;
            return this;
        }

        public Builder setOriginalNetworkId(long originalNetworkId) {
            channel.originalNetworkId = originalNetworkId;
            return this;
        }

        public Builder setChannelLogo(String channelLogo) {
            channel.channelLogo = channelLogo;
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData internalProviderData) {
            channel.internalProviderData = internalProviderData;
            return this;
        }

        public Channel build() {
            return channel;
        }
    }
}
