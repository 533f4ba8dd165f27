package com.vallenex.android.backoffice.vod;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.PagedItems;
import com.vallenex.android.backoffice.tv.ItvJsonObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A season of a series: {id, title, suggested (the index of the episode to go on with)}; its episodes come in pages. */
public class ItvVodSeasonObject extends ItvJsonObject {
    private final PagedItems episodes;

    public ItvVodSeasonObject(JSONObject json, ItvEdgeManager edge) {
        super(json);
        episodes = new PagedItems(edge, getUri());
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.SEASON;
    }

    @Override
    public String getUri() {
        return "vod/seasons/" + getContentId();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return false;
    }

    public int getSuggestedEpisodeIdx() {
        return json.optInt("suggested");
    }

    /** The episodes loaded so far. */
    public List<ItvVodAssetObject> getEpisodeList() {
        List<ItvVodAssetObject> list = new ArrayList<>();
        for (CommonInfo item : episodes.getItems()) {
            list.add((ItvVodAssetObject) item);
        }
        return list;
    }

    /** The episodes loaded so far, again after each page (see PagedItems). */
    public Promise<List<CommonInfo>> getPagingPromise() {
        return episodes.getPromise();
    }

    public void loadMore() {
        episodes.loadMore();
    }
}
