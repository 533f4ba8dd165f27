package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;

import androidx.leanback.media.PlayerAdapter;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The leanback transport controls' player: a MinervaPlayer, with fast forward and rewind through
 * FastForwardRewindAdapterHelper. In thumbnail mode fast forward/rewind move a user position by
 * the seek interval (onForward/onBackward) and the player seeks there when they stop.
 */
public class CustomPlayerAdapter extends PlayerAdapter {
    public interface CustomPlayerAdapterCallback {
        void onFastForwardRewindTick();

        void onFastForwardRewindStateChanged(String directionLabel, boolean enabled);
    }

    private final MinervaPlayer player;
    private final FastForwardRewindAdapterHelper fastForwardRewindHelper;
    private final long seekStepMillis;
    private long lastUserPosition = -1;

    public CustomPlayerAdapter(Context context, MinervaPlayer player, final CustomPlayerAdapterCallback callback) {
        this.player = player;
        seekStepMillis = context.getResources().getInteger(R.integer.seek_interval_forward) * 1000L;
        fastForwardRewindHelper = new FastForwardRewindAdapterHelper(this, player, new CustomPlayerAdapterCallback() {
            @Override
            public void onFastForwardRewindTick() {
                callback.onFastForwardRewindTick();
            }

            @Override
            public void onFastForwardRewindStateChanged(String directionLabel, boolean enabled) {
                if (!enabled && lastUserPosition >= 0) {
                    seekTo(lastUserPosition);
                    CustomPlayerAdapter.this.player.onUserSeekFinished(true);
                    lastUserPosition = -1;
                }
                callback.onFastForwardRewindStateChanged(directionLabel, enabled);
            }
        });
    }

    @Override
    public void play() {
        player.resume();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void fastForward() {
        fastForwardRewindHelper.fastForward();
    }

    @Override
    public void rewind() {
        fastForwardRewindHelper.rewind();
    }

    @Override
    public void seekTo(long positionInMs) {
        player.seekTo(positionInMs);
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    public boolean isSeekEnabled(boolean backward) {
        return player.isSeekEnabled();
    }

    /** Seeking stops at the ends: no further back than the start, no further on than the end. */
    public boolean shouldBlockSeeking(boolean backward, long position) {
        return backward ? position <= 0 : position >= getDuration();
    }

    public boolean isRestartOrNPLT(PlayMode mode) {
        return mode == PlayMode.RESTART_TV || mode == PlayMode.NPLT;
    }

    /** The position the user moved to while scrubbing thumbnails; -1 while not scrubbing. */
    public long getLastUserPosition() {
        return lastUserPosition;
    }

    public void onForward() {
        moveUserPosition(seekStepMillis);
    }

    public void onBackward() {
        moveUserPosition(-seekStepMillis);
    }

    private void moveUserPosition(long step) {
        if (lastUserPosition < 0) {
            lastUserPosition = getCurrentPosition();
            player.onUserSeekStarted();
        }
        lastUserPosition = Math.max(0, Math.min(getDuration(), lastUserPosition + step));
        player.onUserSeekPositionChanged(lastUserPosition);
    }

    /** The player's seek has landed (its event 10): fast forward/rewind counts its next tick from now. */
    public void onSeekCompleted() {
        fastForwardRewindHelper.onSeekCompleted();
    }
}
