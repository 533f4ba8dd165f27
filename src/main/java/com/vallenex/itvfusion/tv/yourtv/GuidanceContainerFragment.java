package com.vallenex.itvfusion.tv.yourtv;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** The guidance shown over a screen while the user chooses how to play an item (under TAG). */
public class GuidanceContainerFragment extends Fragment {
    public static final String TAG = "GuidanceContainerFragment";

    /** Closes the guidance if it is shown. */
    public static void removeInstance(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
