/*
 * Shows a message, given as a string resource, with an OK button. OK and back both run
 * handleBackKey, which removes this fragment and moves the focus to main_container beneath it.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.vallenex.itvfusion.tv.yourtv.BackNavigation;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * An error over the account screen; OK or back closes it.
 */
public class AddUserErrorFragment extends Fragment implements BackNavigation {
    private static final String ARG_MESSAGE = "message";

    /**
     * Only the resource id is stored in the arguments, so the message survives recreation.
     */
    public static AddUserErrorFragment newInstance(@StringRes int message) {
        AddUserErrorFragment fragment = new AddUserErrorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_view, container, false);
        ((TextView) view.findViewById(R.id.message_text)).setText(getArguments().getInt(ARG_MESSAGE));
        Button ok = view.findViewById(R.id.message_button);
        ok.setText(R.string.ok);
        // OK follows exactly the same path as the back key.
        ok.setOnClickListener(v -> handleBackKey());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().findViewById(R.id.message_button).requestFocus();
    }

    /** Closes the message and gives the focus back to the screen below. */
    @Override
    public boolean handleBackKey() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // The focus is moved explicitly, because the removed fragment held it.
        getActivity().findViewById(R.id.main_container).requestFocus();
        // Returning true tells the caller that the back key was consumed here.
        return true;
    }
}
