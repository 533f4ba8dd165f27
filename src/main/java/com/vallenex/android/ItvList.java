package com.vallenex.android;

import com.vallenex.android.backoffice.UserAccountObject;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/** Turns lists of backend objects back into the JSON the backend sends. */
public final class ItvList {
    private ItvList() {
    }

    public static JSONArray toJSONArray(List<UserAccountObject> accounts) throws JSONException {
        JSONArray array = new JSONArray();
        for (UserAccountObject account : accounts) {
            array.put(account.toJSON());
        }
        return array;
    }
}
