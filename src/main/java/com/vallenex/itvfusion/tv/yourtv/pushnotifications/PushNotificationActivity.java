/*
 * Shows the title and body from the launching intent's extras in the push notification layout, and
 * closes on OK; NotificationConfig fills these extras.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.R;

/** Shows one pushed message; OK closes it. */
public class PushNotificationActivity extends Activity {
    /**
     * These keys are shared with NotificationConfig; a missing extra leaves its text view empty.
     */
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification);
        ((TextView) findViewById(R.id.push_notification_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.push_notification_body)).setText(getIntent().getStringExtra(EXTRA_BODY));
        findViewById(R.id.push_notification_ok).setOnClickListener(v -> finish());
    }
}
