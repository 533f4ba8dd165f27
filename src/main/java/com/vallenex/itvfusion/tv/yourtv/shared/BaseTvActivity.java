package com.vallenex.itvfusion.tv.yourtv.shared;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.itvfusion.tv.yourtv.R;

/** The app's TV activities: the backdrop behind their screens follows the item under focus. */
public class BaseTvActivity extends FragmentActivity {
    /** On-demand content gets the on-demand backdrop, anything else (or null) the app's background. */
    public void updateBackground(CommonInfo item, ManagerHolder managers) {
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (root != null) {
            root.setBackgroundResource(item instanceof VodAsset ? R.drawable.vod_backdrop : R.color.app_background);
        }
    }
}
