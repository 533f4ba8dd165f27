/*
 * Shows a title and a message, both string resources kept in the arguments, above one button, and
 * acts as a back-key handler. The button and back both go through hear, which hands the first
 * event to the callbacks, if any, and clears them. Any later event closes the fragment itself.
 * Closing either pops the back stack up to and including the entry named TAG, or removes the
 * fragment directly, as chosen at creation.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A message with a title and one button over the screen. The callbacks hear of the button and of back, and close it
 * (by back); without them, both close it.
 */
public class ErrorFragment extends Fragment implements BackNavigation {
    public static final String TAG = "ErrorFragment";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_BUTTON = "button";
    private static final String ARG_BACK_STACK = "backStack";

    public interface Callbacks {
        void onButtonClicked();

        void onDismissByBackKey();
    }

    // heard once: then the button and back close the message
    private Callbacks callbacks;

    /** buttonText -1 for OK. */
    public static ErrorFragment newInstance(int title, int message, int buttonText, boolean addToBackStack, Callbacks callbacks) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_MESSAGE, message);
        // -1 selects the OK string; any other value is stored as a string resource id.
        args.putInt(ARG_BUTTON, buttonText != -1 ? buttonText : R.string.ok);
        args.putBoolean(ARG_BACK_STACK, addToBackStack);
        fragment.setArguments(args);
        // Callbacks live in a field, not in the arguments, so a fragment re-created by the system
        // from its arguments has none and closes itself.
        fragment.callbacks = callbacks;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_view, container, false);
        ((TextView) view.findViewById(R.id.message_text)).setText(getString(getArguments().getInt(ARG_TITLE)) + "\n\n"
                + getString(getArguments().getInt(ARG_MESSAGE)));
        Button button = view.findViewById(R.id.message_button);
        button.setText(getArguments().getInt(ARG_BUTTON));
        button.setOnClickListener(v -> hear(true));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus moves to the button on every resume, so the remote lands on it.
        getView().findViewById(R.id.message_button).requestFocus();
    }

    @Override
    public boolean handleBackKey() {
        hear(false);
        // Back is always consumed, even when only the callbacks are told.
        return true;
    }

    private void hear(boolean button) {
        Callbacks heard = callbacks;
        // Cleared before the call, so any event the callback triggers reaches close instead.
        callbacks = null;
        if (heard == null) {
            close();
        } else if (button) {
            heard.onButtonClicked();
        } else {
            heard.onDismissByBackKey();
        }
    }

    private void close() {
        if (getArguments().getBoolean(ARG_BACK_STACK)) {
            // The inclusive pop relies on the showing transaction having been added to the back
            // stack under TAG.
            requireFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        // Hands focus back to the activity's main container once the message leaves.
        getActivity().findViewById(R.id.main_container).requestFocus();
    }
}
