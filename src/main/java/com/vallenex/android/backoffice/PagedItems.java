package com.vallenex.android.backoffice;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * On-demand items that the backend gives page by page. The promise brings the items loaded so far:
 * the first page when first subscribed, then one page more on each loadMore() while there are more.
 */
public class PagedItems {
    public static final int PAGE_SIZE = 6;
    private final List<CommonInfo> items = new ArrayList<>();
    private int total = -1;
    private final Promise<List<CommonInfo>> promise;

    /** path: the backend's list, answering {items, total} to path?offset=&amp;limit=. */
    public PagedItems(ItvEdgeManager edge, String path) {
        promise = ItvSession.getInstance().makePromise(path, () -> {
            synchronized (this) {
                if (hasMore()) {
                    JSONObject page = edge.getPage(path, items.size(), PAGE_SIZE);
                    JSONArray list = page.getJSONArray("items");
                    for (int i = 0; i < list.length(); i++) {
                        items.add(edge.parseVodItem(list.getJSONObject(i)));
                    }
                    total = page.getInt("total");
                }
                return Promise.forValue(new ArrayList<>(items));
            }
        });
    }

    public Promise<List<CommonInfo>> getPromise() {
        return promise;
    }

    public synchronized List<CommonInfo> getItems() {
        return new ArrayList<>(items);
    }

    public void loadMore() {
        if (hasMore()) {
            promise.poke();
        }
    }

    private synchronized boolean hasMore() {
        return total < 0 || items.size() < total;
    }
}
