/*
 * Builds the details screen that SingleActivity.presentDetails adds over home. newInstance keeps
 * the item and start position in fields, and onCreateView turns them into a title, a description,
 * a time line for programmes, a pay-per-view notice and, when allowed, a focused play button. A
 * click on that button passes the item through SingleActivity.unlockParental, and only then starts
 * playback through SingleActivity.startPlayback.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;


/**
 * The details of an item: its title, time, description, and a play action when the account may
 * play it; a pay-per-view item still to be bought says so instead.
 */
public class VideoDetailsFragment extends Fragment {
    public static final String TAG = "VideoDetailsFragment";
    private CommonInfo item;
    private int startPos;

    public static VideoDetailsFragment newInstance(CommonInfo item, int startPos) {
        VideoDetailsFragment fragment = new VideoDetailsFragment();
        fragment.item = item;
        fragment.startPos = startPos;
        return fragment;
    }

    /** Opens the playback of the item (fromDetails and options are for the playback screen to come). */
    public static void startPlayback(Activity activity, CommonInfo item, int startPos, PlayMode mode, boolean fromDetails, Bundle options) {
        SingleActivity.startPlayback(activity, item, startPos, mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_details, container, false);
        // The item is kept only in a field, not in the arguments, so a fragment the system
        // recreates without newInstance has no item and shows the bare layout.
        if (item == null) {
            return view;
        }
        ((TextView) view.findViewById(R.id.details_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.details_description)).setText(item.getDescription());
        if (item instanceof TvProgram) {
            TvProgram program = (TvProgram) item;
            // The format follows the device's 12- or 24-hour setting. A programme from 20:00 to
            // 21:30 on a channel titled News reads "20:00 - 21:30  News", and the channel part is
            // left out when the channel is null.
            java.text.DateFormat format = DateFormat.getTimeFormat(getActivity());
            ((TextView) view.findViewById(R.id.details_time)).setText(format.format(program.getStartDateTime()) + " - "
                    + format.format(program.getEndDateTime()) + (program.getChannel() != null ? "  " + program.getChannel().getTitle() : ""));
        }
        boolean needPurchase = PpvUiMgr.getInstance().getPpvItemStatus(item) == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE;
        view.findViewById(R.id.details_ppv).setVisibility(needPurchase ? View.VISIBLE : View.GONE);
        // The host must be SingleActivity, or this cast fails.
        SingleActivity activity = (SingleActivity) getActivity();
        // Play shows only when nothing is left to buy, the logged-in account may play, and the
        // item can be played. Otherwise the button keeps the layout's visibility.
        if (!needPurchase && activity.hasPlayback() && item.isTechnicallyPlayable()) {
            View play = view.findViewById(R.id.details_play);
            play.setVisibility(View.VISIBLE);
            play.setOnClickListener(v -> activity.unlockParental(item).subscribe(new Promise.UICallback<CommonInfo>(this) {
                @Override
                protected void onArrival(CommonInfo unlocked) {
                    startPlayback(activity, item, startPos, PlayMode.getDefault(item), true, null);
                }
            }));
            // The focus request is posted so it runs after the view is attached, which it is not
            // yet while onCreateView runs.
            play.post(play::requestFocus);
        }
        return view;
    }
}
