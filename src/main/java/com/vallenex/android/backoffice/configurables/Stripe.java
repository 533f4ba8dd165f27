package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.PagedItems;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.util.List;

/**
 * A row of an on-demand page: {id, title, maxItems, style: {layout, contentTitle, metadata}}; its
 * items come in pages.
 */
public class Stripe {
    /** At most this many of its items count (the dots of a superhero stripe). */
    public final int maxItems;
    public final Style style;
    private final JSONObject json;
    private final PagedItems items;

    public Stripe(JSONObject json, ItvEdgeManager edge) {
        this.json = json;
        maxItems = json.optInt("maxItems", Integer.MAX_VALUE);
        style = new Style(json.optJSONObject("style"));
        items = new PagedItems(edge, "vod/stripes/" + json.optString("id"));
    }

    public String getTitle() {
        return json.optString("title");
    }

    /** The items loaded so far, again after each page (see PagedItems). */
    public Promise<List<CommonInfo>> getPagingPromise() {
        return items.getPromise();
    }

    public void loadMore() {
        items.loadMore();
    }

    /** How the stripe shows: its layout ("superhero" or a plain row) and when its items' title and metadata show. */
    public static class Style {
        public static final String SUPERHERO = "superhero";
        private static final String ALWAYS = "ALWAYS";
        private static final String ON_FOCUS = "ON_FOCUS";
        private final JSONObject json;

        Style(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        public boolean isSuperhero() {
            return SUPERHERO.equals(json.optString("layout"));
        }

        public boolean isContentTitleVisible() {
            return ALWAYS.equals(json.optString("contentTitle"));
        }

        public boolean isContentTitleVisibleOnFocus() {
            return ON_FOCUS.equals(json.optString("contentTitle"));
        }

        public boolean isMetadataVisible() {
            return ALWAYS.equals(json.optString("metadata"));
        }

        public boolean isMetadataVisibleOnFocus() {
            return ON_FOCUS.equals(json.optString("metadata"));
        }
    }
}
