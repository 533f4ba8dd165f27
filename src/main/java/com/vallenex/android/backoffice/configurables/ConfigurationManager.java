package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

/** The account's navigation: the backend's active nav panel and its menu entries {id, title, type}. */
public class ConfigurationManager {
    private volatile JSONObject navPanel = new JSONObject();
    private volatile JSONArray menu = new JSONArray();

    /** Loads the nav panel and its menu from the backend. Blocking. */
    public void initNavigation() throws Exception {
        JSONObject navigation = ItvSession.getInstance().getEdgeManager().getConfigurableNavigation();
        navPanel = navigation.getJSONObject("navPanel");
        menu = navigation.getJSONArray("menu");
    }

    /** -1 until the navigation is loaded. */
    public int getActiveNavPanelId() {
        return navPanel.optInt("id", -1);
    }

    public String getActiveNavPanelName() {
        return navPanel.optString("name");
    }

    /** Loads the navigation and gives its menu; while config collection is off, the menu loaded before. */
    public Promise<JSONArray> promiseNavigation() {
        return ItvSession.getInstance().makePromise("navigation", () -> {
            if (ItvSession.getInstance().isConfigCollectionEnabled()) {
                initNavigation();
            }
            return Promise.forValue(menu);
        });
    }
}
