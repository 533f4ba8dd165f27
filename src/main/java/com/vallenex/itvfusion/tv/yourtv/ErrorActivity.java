/*
 * Shows one string resource passed in the launching intent, with a single focused OK button that
 * finishes the activity.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

/**
 * A full-screen error message; OK closes it.
 */
public class ErrorActivity extends Activity {
    private static final String EXTRA_MESSAGE = "message";

    public static void showError(Activity activity, @StringRes int message) {
        // With a null activity nothing is started.
        if (activity != null) {
            activity.startActivity(new Intent(activity, ErrorActivity.class).putExtra(EXTRA_MESSAGE, message));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_view);
        ((TextView) findViewById(R.id.message_text)).setText(getIntent().getIntExtra(EXTRA_MESSAGE, 0));
        Button ok = findViewById(R.id.message_button);
        ok.setText(R.string.ok);
        ok.setOnClickListener(v -> finish());
        // Focus goes to OK so the remote's select key closes the screen.
        ok.requestFocus();
    }
}
