package com.vallenex.itvfusion.tv.yourtv.ppv;

import com.vallenex.android.backoffice.tv.ItvJsonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.ppv.Ppv;

/** The pay-per-view status of the items the screens show. */
public class PpvUiMgr {
    private static final PpvUiMgr INSTANCE = new PpvUiMgr();

    public static PpvUiMgr getInstance() {
        return INSTANCE;
    }

    /** The status the backend gave the item; an item it gave none is not pay-per-view. */
    public Ppv.PpvItemStatus getPpvItemStatus(CommonInfo item) {
        String status = item instanceof ItvJsonObject ? ((ItvJsonObject) item).toJSON().optString("ppvStatus") : "";
        return status.isEmpty() ? Ppv.PpvItemStatus.PPV_ITEM_NOT_PPV : Ppv.PpvItemStatus.valueOf(status);
    }
}
