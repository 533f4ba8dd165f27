package com.vallenex.itvfusion.tv.yourtv.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;

/**
 * The playback screen. It plays the app's selected item (ItvFusionApp.getSelectedMovie()), which
 * start() sets; the intent names it by content id and type, with the mode and start position.
 */
public class PlaybackActivity extends FragmentActivity {
    public static final String EXTRA_CONTENT_ID = "content_id";
    public static final String EXTRA_CONTENT_TYPE = "content_type";
    public static final String EXTRA_MODE = "play_mode";
    public static final String EXTRA_POSITION = "position";

    /** Opens the playback of item in mode from position (seconds). */
    public static void start(Activity from, CommonInfo item, long position, PlayMode mode) {
        ItvFusionApp.getInstance().setSelectedMovie(item);
        from.startActivity(new Intent(from, PlaybackActivity.class)
                .putExtra(EXTRA_CONTENT_ID, item.getContentId())
                .putExtra(EXTRA_CONTENT_TYPE, item.getType().name())
                .putExtra(EXTRA_MODE, mode.name())
                .putExtra(EXTRA_POSITION, position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        CommonInfo item = ItvFusionApp.getInstance().getSelectedMovie();
        title.setText(item != null ? item.getTitle() : "");
        setContentView(title);
    }
}
