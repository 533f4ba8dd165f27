package com.vallenex.itvfusion.tv.yourtv.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;
import com.vallenex.android.playback.MinervaPlayerImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenChannelLogoNumberView;

/**
 * Full-screen playback of a channel, a program or an episode: the video on video_surface, the
 * channel banner, the transport controls (CustomPlayerAdapter in leanback's glue, fast forward and
 * rewind through FastForwardRewindAdapterHelper) and the player's error message. It plays on its
 * own MinervaPlayerImpl, or on the one AndroidTvApp holds, and hands the player to AndroidTvApp
 * while it is in the background.
 */
public class PlaybackActivity extends FragmentActivity implements MinervaPlayerCallback, SurfaceHolder.Callback {
    private static final String TAG = "PlaybackActivity";
    public static final String EXTRA_MODE = "play_mode";
    public static final String EXTRA_POSITION = "position";

    private MinervaPlayer player;
    private CustomPlayerAdapter adapter;
    private TextView speedView;
    private TextView errorView;

    /**
     * Plays the item in mode from position (seconds, as bookmarks keep it; 0 for its default start).
     * The item goes over as the app's selected movie.
     */
    public static void start(Activity from, CommonInfo item, long position, PlayMode mode) {
        ItvFusionApp.getInstance().setSelectedMovie(item);
        from.startActivity(new Intent(from, PlaybackActivity.class).putExtra(EXTRA_POSITION, position).putExtra(EXTRA_MODE, mode.name()));
    }

    /** The transport controls with fast forward and rewind, by their buttons or the remote's keys. */
    private static class TransportControlGlue extends PlaybackTransportControlGlue<CustomPlayerAdapter> {
        TransportControlGlue(Context context, CustomPlayerAdapter adapter) {
            super(context, adapter);
        }

        @Override
        protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
            primaryActionsAdapter.add(new PlaybackControlsRow.RewindAction(getContext()));
            super.onCreatePrimaryActions(primaryActionsAdapter);
            primaryActionsAdapter.add(new PlaybackControlsRow.FastForwardAction(getContext()));
        }

        @Override
        public void onActionClicked(Action action) {
            if (action instanceof PlaybackControlsRow.FastForwardAction) {
                getPlayerAdapter().fastForward();
            } else if (action instanceof PlaybackControlsRow.RewindAction) {
                getPlayerAdapter().rewind();
            } else {
                super.onActionClicked(action);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Action action = getControlsRow() != null ? getControlsRow().getActionForKeyCode(keyCode) : null;
            if (action instanceof PlaybackControlsRow.FastForwardAction || action instanceof PlaybackControlsRow.RewindAction) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onActionClicked(action);
                }
                return true;
            }
            return super.onKey(v, keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The item is handed over in memory only, so a recreated screen does not restore itself.
        super.onCreate(null);
        CommonInfo item = ItvFusionApp.getInstance().getSelectedMovie();
        if (item == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_playback);
        speedView = findViewById(R.id.playback_speed);
        errorView = findViewById(R.id.playback_error);
        ((SurfaceView) findViewById(R.id.video_surface)).getHolder().addCallback(this);

        player = AndroidTvApp.getInstance().takePlayer(this);
        if (player == null) {
            player = new MinervaPlayerImpl(this);
            player.onAttach(this);
        }
        player.addPlayerListener(this);
        adapter = new CustomPlayerAdapter(this, player, new CustomPlayerAdapter.CustomPlayerAdapterCallback() {
            @Override
            public void onFastForwardRewindTick() {
                if (adapter.getCallback() != null) {
                    adapter.getCallback().onCurrentPositionChanged(adapter);
                }
            }

            @Override
            public void onFastForwardRewindStateChanged(String directionLabel, boolean enabled) {
                speedView.setText(directionLabel);
                speedView.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        });
        PlaybackSupportFragment controls = new PlaybackSupportFragment();
        controls.setBackgroundType(PlaybackSupportFragment.BG_LIGHT);
        // The controls come up on the remote's keys; Back hides them, then leaves.
        controls.hideControlsOverlay(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.playback_controls, controls).commitNow();
        TransportControlGlue glue = new TransportControlGlue(this, adapter);
        glue.setHost(new PlaybackSupportFragmentGlueHost(controls));
        glue.setTitle(item.getTitle());

        showChannel(TvChannel.getChannel(item));
        player.setVideo(item, null, PlayMode.valueOf(getIntent().getStringExtra(EXTRA_MODE)), getIntent().getLongExtra(EXTRA_POSITION, 0) * 1000, true, false);
    }

    /** The channel's number, lineup (the guide's channel list) and logo; no banner for other content. */
    private void showChannel(TvChannel channel) {
        if (channel == null) {
            return;
        }
        FullscreenChannelLogoNumberView banner = findViewById(R.id.playback_channel_banner);
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                holder.epg.promiseChannelLists()
                        .then(lists -> ChannelListObject.findChannelListByStripe(holder.epg.getChannelListId(), lists))
                        .subscribe(new Promise.UICallback<ChannelListObject>(PlaybackActivity.this) {
                            @Override
                            protected void onArrival(ChannelListObject lineup) {
                                banner.setData(channel, lineup != null ? lineup.getName() : null, holder.edge);
                            }

                            @Override
                            protected void onError(Exception error) {
                                ItvLog.d(TAG, "No lineup for the banner: " + error);
                                banner.setData(channel, null, holder.edge);
                            }
                        });
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background: the player AndroidTvApp held plays here again.
        AndroidTvApp.getInstance().takePlayer(this);
    }

    @Override
    protected void onStop() {
        // Held before the app hears of the stop, so that a stop into the background schedules the
        // parental recheck of what plays.
        if (!isFinishing()) {
            AndroidTvApp.getInstance().holdPlayer(player, this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.removePlayerListener(this);
            // A player another screen has taken plays on there; else it ends here, held or not.
            if (player.getActivity() == null || player.getActivity() == this) {
                AndroidTvApp.getInstance().takePlayer(this);
                player.stopPlayback(false);
                player.destroyPlayer();
            }
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setVideoSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setVideoSurface(null);
    }

    /** Shown once the player has given up on its retries. */
    @Override
    public void onError(int what, int extra) {
        errorView.setText(getString(R.string.playback_error, what));
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInfo(int what, int arg1, int arg2) {
        PlayerAdapter.Callback callback = adapter.getCallback();
        if (what == 10) {
            adapter.onSeekCompleted();
        }
        if (callback == null) {
            return;
        }
        switch (what) {
            case 1: // ready
            case 8: // open finished
                callback.onPreparedStateChanged(adapter);
                break;
            case 3: // playing
                errorView.setVisibility(View.GONE);
                callback.onPlayStateChanged(adapter);
                break;
            case 5: // paused
            case 6: // resumed
                callback.onPlayStateChanged(adapter);
                break;
            case 4: // video size
                callback.onVideoSizeChanged(adapter, arg1, arg2);
                break;
            case 10: // seek complete
                callback.onCurrentPositionChanged(adapter);
                break;
            default:
                break;
        }
    }

    /** The stream has ended: back to where it was chosen. */
    @Override
    public void onPlayComplete() {
        finish();
    }
}
