/*
 * Builds a series from its JSON and turns each entry of "seasons" into a season object once, in
 * the constructor. Each season gets the same edge manager for paging its episodes. The list is
 * then only read, through an unmodifiable view.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvJsonObject;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A series of on-demand episodes: {id, title, year, description, seasons: [season]}. */
public class ItvVodSeriesObject extends ItvJsonObject {
    private final List<ItvVodSeasonObject> seasons = new ArrayList<>();

    public ItvVodSeriesObject(JSONObject json, ItvEdgeManager edge) {
        super(json);
        JSONArray list = json.optJSONArray("seasons");
        // A missing or non-array "seasons" makes the loop stop at once, leaving the series with no
        // seasons; order follows the JSON array.
        for (int i = 0; list != null && i < list.length(); i++) {
            seasons.add(new ItvVodSeasonObject(list.optJSONObject(i), edge));
        }
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.SERIES;
    }

    @Override
    public String getUri() {
        return "vod/series/" + getContentId();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return false;
    }

    /** 0 when unknown. */
    public int getYear() {
        return json.optInt("year");
    }

    public List<ItvVodSeasonObject> getSeasonsList() {
        // The view follows the internal list, but only the constructor fills it, so callers see a
        // fixed list they cannot change.
        return Collections.unmodifiableList(seasons);
    }
}
