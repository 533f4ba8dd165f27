package com.vallenex.android.backoffice.vod;

import com.vallenex.android.backoffice.tv.ItvJsonObject;
import com.vallenex.android.backoffice.tv.ItvPlayableResource;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;

import org.json.JSONObject;

/**
 * An on-demand asset (movie or episode): {id, title, description, number, duration and endCredits
 * (seconds), position (the account's bookmark, seconds), watched, stream, seriesId, seasonId, year,
 * restricted}.
 */
public class ItvVodAssetObject extends ItvJsonObject implements Playable, VodAsset, VideoDetails {
    private volatile ItvVodSeriesObject series;
    private volatile ItvVodSeasonObject season;

    public ItvVodAssetObject(JSONObject json) {
        super(json);
    }

    /** Whether seeking, fast forward and rewind are allowed in it. */
    public boolean isTrickplayAllowed() {
        return json.optBoolean("trickplay", true);
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.ASSET;
    }

    @Override
    public String getUri() {
        return "vod/episodes/" + getContentId();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return !json.optString("stream").isEmpty();
    }

    @Override
    public int getPosition() {
        return json.optInt("position");
    }

    @Override
    public void setPosition(int seconds) {
        set("position", seconds);
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return isTechnicallyPlayable() ? new ItvPlayableResource(json.optString("stream"), json.optBoolean("encrypted")) : null;
    }

    public int getEpisodeNumber() {
        return json.optInt("number");
    }

    /** Seen to the end credits. */
    public boolean isWatched() {
        return json.optBoolean("watched");
    }

    public void setIsWatched(boolean watched) {
        set("watched", watched);
    }

    /** Seconds. */
    public int getDuration() {
        return json.optInt("duration");
    }

    /** Seconds of end credits at the end of the duration. */
    public int getEndCreditsDuration() {
        return json.optInt("endCredits");
    }

    /** 0 when unknown. */
    public int getYear() {
        return json.optInt("year");
    }

    public String getSeriesUri() {
        return "vod/series/" + json.optString("seriesId");
    }

    public ItvVodSeriesObject getSeries() {
        return series;
    }

    public void setSeries(ItvVodSeriesObject series) {
        this.series = series;
    }

    public ItvVodSeasonObject getSeason() {
        return season;
    }

    public void setSeason(ItvVodSeasonObject season) {
        this.season = season;
    }
}
