package com.vallenex.itvfusion.tv.yourtv.login;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * A spinner over the screen, on the app background or over what is below.
 */
public class LoadingFragment extends Fragment {
    private static final String ARG_OPAQUE = "opaque";
    /** Milliseconds after which a screen removes a spinner it shows, should the work not end it. */
    public static final long LOADING_TIMEOUT = 30000;

    public static LoadingFragment newInstance(boolean opaque) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPAQUE, opaque);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        if (getArguments() != null && getArguments().getBoolean(ARG_OPAQUE)) {
            root.setBackgroundResource(R.color.app_background);
        }
        ProgressBar progressBar = new ProgressBar(inflater.getContext());
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
