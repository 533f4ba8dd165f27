/*
 * Builds the quota prompt in code as a centred vertical column: a large title, the message with
 * the program's title, then Cancel and Continue buttons that each call straight to the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.R;

/** Says that the recording space is full and asks whether to go on (deleting the oldest recordings) or cancel. */
public class QuotaView extends LinearLayout {
    public interface QuotaViewListener {
        void onInsufficientQuotaCancel();

        void onInsufficientQuotaContinue();
    }

    public QuotaView(Context context, String programTitle, QuotaViewListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.color.app_background);
        // Sizes are scaled pixels, the unit TextView.setTextSize uses for a single value.
        addText(context.getString(R.string.quota_title), 28);
        addText(context.getString(R.string.quota_message, programTitle), 18);
        Button cancel = new Button(context);
        cancel.setText(R.string.quota_cancel);
        // The view never closes itself; closing is left to the listener.
        cancel.setOnClickListener(v -> listener.onInsufficientQuotaCancel());
        addView(cancel);
        Button proceed = new Button(context);
        proceed.setText(R.string.quota_continue);
        proceed.setOnClickListener(v -> listener.onInsufficientQuotaContinue());
        addView(proceed);
        // Focus is requested after layout through post, so the remote starts on Cancel.
        post(cancel::requestFocus);
    }

    private void addText(String text, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(getContext().getColor(R.color.text_primary));
        addView(view);
    }
}
