/*
 * Shows message_view with the no-internet text and a retry button that gets the focus on every
 * resume. The case is stored by its enum name in the arguments, so it survives fragment
 * recreation. Retry restarts the activity only for AUTOLOGIN, and only when the host is a
 * SingleActivity; in any other situation the click does nothing.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * "No internet connection" with a retry button, which starts the login again.
 */
public class NoInternetErrorFragment extends Fragment {
    /** Where the connection was missing. */
    public enum NoInternetCase {
        AUTOLOGIN
    }

    private static final String ARG_CASE = "noInternetCase";

    public static NoInternetErrorFragment newInstance(NoInternetCase noInternetCase) {
        NoInternetErrorFragment fragment = new NoInternetErrorFragment();
        Bundle args = new Bundle();
        // The name is stored rather than the enum itself, so the button can compare strings when
        // clicked.
        args.putString(ARG_CASE, noInternetCase.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_view, container, false);
        ((TextView) view.findViewById(R.id.message_text)).setText(R.string.error_no_internet);
        Button retry = view.findViewById(R.id.message_button);
        retry.setText(R.string.retry);
        retry.setOnClickListener(v -> {
            // If the case does not match or the host is another activity, the click is silently
            // ignored.
            if (NoInternetCase.AUTOLOGIN.name().equals(getArguments().getString(ARG_CASE))
                    && getActivity() instanceof SingleActivity) {
                ((SingleActivity) getActivity()).restartActivity(0);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is moved to the button on every resume, so the remote can press it right away.
        getView().findViewById(R.id.message_button).requestFocus();
    }
}
