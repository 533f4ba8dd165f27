/*
 * Turns the ticks of a FastForwardRewindHelper into actions on a CustomPlayerAdapter and a
 * MinervaPlayer. A static flag read once at class load picks thumbnail mode, where
 * adapter.onForward and onBackward move the user position, or default mode. In default mode,
 * forward uses the player's own playback speed when the speed multiplier is under 10; otherwise it
 * pauses and seeks a step per tick. Rewind always pauses and seeks. fastForward and rewind start a
 * session only when the adapter allows seeking, and show a toast otherwise. stopFastForwardRewind
 * ends a session and restores normal speed and sound; the tick handlers call it at either end of
 * the content or when seeking is refused.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.widget.Toast;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.concurrent.TimeUnit;

public class FastForwardRewindAdapterHelper {
    private static final String TAG = "FastForwardRewindAdapterHelper";

    /**
     * Read once when the class loads, so a change to this setting takes effect only on a fresh
     * process.
     */
    private static final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();

    private Toast toastInteractionDisabled;
    private final CustomPlayerAdapter adapter;
    private MinervaPlayer player;
    private FastForwardRewindHelper fastForwardRewindHelper;
    private final CustomPlayerAdapter.CustomPlayerAdapterCallback listener;

    // ***********************************************************************************************
    // * Setup
    // ***********************************************************************************************
    public FastForwardRewindAdapterHelper(final CustomPlayerAdapter adapter, MinervaPlayer player, CustomPlayerAdapter.CustomPlayerAdapterCallback listener) {
        // The callbacks use the constructor's adapter and listener but read the player through the
        // outer field, so a player passed to setPlayer is used on later ticks.
        fastForwardRewindHelper = new FastForwardRewindHelper(new FastForwardRewindHelper.Callbacks() {
            // Called to perform seek/fast-forward of content
            @Override
            public void onSeekForward(long duration, int speedMultiplier) {
                if (CONFIG_USE_THUMBS) {
                    onSeekForwardWithThumb(duration, speedMultiplier);
                } else {
                    onSeekForwardDefault(duration, speedMultiplier);
                }

                // The listener is told of every forward tick, whichever mode handled it and even
                // when that tick stopped the session.
                listener.onFastForwardRewindTick();
            }

            private void onSeekForwardWithThumb(long duration, int speedMultiplier) {
                if (adapter.getDuration() > -1 && adapter.isSeekEnabled(false)) {
                    adapter.onForward();

                    // onForward moves the last user position; the session ends at the content
                    // duration, or, in restart or NPLT mode, at the player's duration.
                    if (adapter.getLastUserPosition() >= adapter.getDuration()) {
                        stopFastForwardRewind();
                    } else if (adapter.isRestartOrNPLT(FastForwardRewindAdapterHelper.this.player.getMode()) && adapter.getLastUserPosition() >= FastForwardRewindAdapterHelper.this.player.getPlayerDuration()) {
                        stopFastForwardRewind();
                    }

                } else {
                    //seeking not possible, stop
                    stopFastForwardRewind();
                }

                // In thumb mode the play state is reported on every tick, including ticks that
                // were refused.
                adapter.getCallback().onPlayStateChanged(adapter);
            }

            private void onSeekForwardDefault(long duration, int speedMultiplier) {
                // Speed playback
                if (supportsPlaybackSpecificSpeed()) {
                    // A fixed 4000 ms look-ahead from the current position is compared with the
                    // player's duration.
                    long newPosition = adapter.getCurrentPosition() + 4000;
                    if (adapter.isRestartOrNPLT(FastForwardRewindAdapterHelper.this.player.getMode()) && newPosition >= FastForwardRewindAdapterHelper.this.player.getPlayerDuration()) {
                        // In restart or NPLT mode, reaching the player's duration seeks one minute
                        // past the look-ahead and ends the session instead of speeding up.
                        adapter.seekTo(newPosition + TimeUnit.MINUTES.toMillis(1));
                        stopFastForwardRewind();
                    } else {
                        // For speed-playback, mute the content and raise the playback speed.
                        FastForwardRewindAdapterHelper.this.player.mute();
                        // Sound is muted while the player runs at the multiplier, and
                        // stopFastForwardRewind unmutes it.
                        FastForwardRewindAdapterHelper.this.player.setPlaybackSpeed(speedMultiplier);
                    }
                }
                // Mimic speed playback by continually skipping forward
                else {
                    if (adapter.getDuration() > -1 && adapter.isSeekEnabled(false)) {
                        long newPosition = adapter.getCurrentPosition() + duration;
                        if (adapter.isRestartOrNPLT(FastForwardRewindAdapterHelper.this.player.getMode()) && newPosition >= FastForwardRewindAdapterHelper.this.player.getPlayerDuration()) {
                            adapter.seekTo(newPosition + TimeUnit.MINUTES.toMillis(1));
                            stopFastForwardRewind();
                        } else {
                            // The seek target is capped at the duration: at 50000 ms with a 10000
                            // ms step and a 55000 ms duration, 60000 becomes 55000.
                            if (newPosition > adapter.getDuration()) {
                                newPosition = adapter.getDuration();
                            }
                            adapter.seekTo(newPosition);
                            // When the adapter then reports the end, the session stops and normal
                            // playback resumes.
                            if (adapter.getCurrentPosition() == adapter.getDuration()) {
                                stopFastForwardRewind();
                                adapter.play();
                            }
                        }
                    } else {
                        //seeking not possible, stop
                        stopFastForwardRewind();
                    }
                    adapter.getCallback().onPlayStateChanged(adapter);
                }
            }

            // Called to perform seek/rewind of content
            @Override
            public void onSeekBackward(long duration, int speedMultiplier) {
                if (CONFIG_USE_THUMBS) {
                    onSeekBackwardWithThumb(duration, speedMultiplier);
                } else {
                    onSeekBackwardDefault(duration, speedMultiplier);
                }

                listener.onFastForwardRewindTick();
            }

            private void onSeekBackwardWithThumb(long duration, int speedMultiplier) {
                // Seek playback
                if (adapter.isSeekEnabled(true)) {
                    if (adapter.getDuration() > -1) {
                        adapter.onBackward();

                        // Rewind in thumb mode stops once the last user position reaches 0 or
                        // less.
                        if (adapter.getLastUserPosition() <= 0) {
                            stopFastForwardRewind();
                        }
                    } else {
                        stopFastForwardRewind();
                    }
                    // Unlike forward, the state callback here runs only when backward seeking is
                    // allowed.
                    adapter.getCallback().onPlayStateChanged(adapter);
                } else {
                    //seeking not possible, stop
                    stopFastForwardRewind();
                }
            }

            private void onSeekBackwardDefault(long duration, int speedMultiplier) {
                // Seek playback
                if (adapter.isSeekEnabled(true)) {
                    if (adapter.getDuration() > -1) {
                        // The target is floored at 0: at 3000 ms with a 10000 ms step, -7000
                        // becomes 0, and reaching 0 stops the session and resumes play.
                        long newPosition = adapter.getCurrentPosition() - duration;
                        if (newPosition < 0) {
                            newPosition = 0;
                        }
                        adapter.seekTo(newPosition);
                        if (adapter.getCurrentPosition() == 0) {
                            stopFastForwardRewind();
                            adapter.play();
                        }
                    } else {
                        stopFastForwardRewind();
                    }
                    adapter.getCallback().onPlayStateChanged(adapter);
                } else {
                    //seeking not possible, stop
                    stopFastForwardRewind();
                }
            }

            // Called when the current fast forward/rewind state changes
            @Override
            public void onFastForwardRewindStateChanged(String directionLabel, boolean enabled) {
                // State changes go straight to the listener with no other action.
                listener.onFastForwardRewindStateChanged(directionLabel, enabled);
            }
        });

        this.adapter = adapter;
        this.player = player;
        this.listener = listener;
    }

    /**
     * Later ticks and checks use this player.
     */
    public void setPlayer(MinervaPlayer player) {
        this.player = player;
    }

    // ***********************************************************************************************
    // * Helper Functions
    // ***********************************************************************************************
    // Whether the player can use a specific playback speed for fast forward
    private boolean supportsPlaybackSpecificSpeed() {
        // Thumb mode never uses playback speed.
        if (CONFIG_USE_THUMBS) return false;

        int speedMultiplier = fastForwardRewindHelper.getSpeedMultiplier();
        // With multiplier 8 and a player that supports speed, playback runs faster; at 16, forward
        // falls back to seek steps.
        return player != null && player.supportsPlaybackSpeed() && speedMultiplier < 10;
    }

    // ***********************************************************************************************
    // * Fast forward/rewind related
    // ***********************************************************************************************

    // Start action to fast forward
    public void fastForward() {

        // Live content may only start a fast forward when a session is already running, so a press
        // during a rewind can switch direction.
        if(this.adapter.isSeekEnabled(false)&& (player == null || player.getMode()!= PlayMode.LIVE || isInFastForwardRewind())&&!this.adapter.shouldBlockSeeking(false,this.adapter.getCurrentPosition())) {
            fastForwardRewindHelper.onFastForwardButton();

            // For the duration of the fast forward session, update the playback to fast
            // forward the current content.
            if (!CONFIG_USE_THUMBS) {
                // Checked after onFastForwardButton so it uses the multiplier as that call leaves
                // it: speed mode needs the content playing, seek mode needs it paused.
                if (supportsPlaybackSpecificSpeed()) {
                    if (!adapter.isPlaying()) {
                        adapter.play();
                    }
                } else {
                    if (adapter.isPlaying()) {
                        adapter.pause();
                    }
                }
            }
        }else if(player!=null&& player.getActivity()!=null){

            // A refused press shows the toast only when there is a player with an activity to host
            // it.
            showInteractionDisabledToast();
        }
    }

    // Start action to rewind
    public void rewind() {

        if(this.adapter.isSeekEnabled(true)&&!this.adapter.shouldBlockSeeking(true,this.adapter.getCurrentPosition())) {
            // For the duration of the rewind session, reset the speed and pause the playback
            if (!CONFIG_USE_THUMBS) {
                // Rewind never uses speed playback, so a running speed-forward is set back to 1.0
                // and paused before the rewind starts.
                if (adapter.isPlaying()) {
                    player.setPlaybackSpeed(1.0f);
                    adapter.pause();
                }
            }
            fastForwardRewindHelper.onRewindButton();
        }else if(player!=null&& player.getActivity()!=null){
            showInteractionDisabledToast();
        }

    }

    // Checks to see if we're in the middle of a fast forward/rewind event
    public boolean isInFastForwardRewind() {
        return fastForwardRewindHelper.isEnabled();
    }

    public boolean isDoingFFWPlaybackSpeed() {
        // True only for a forward session that runs on playback speed rather than seek steps.
        return fastForwardRewindHelper.isDirectionForward() && supportsPlaybackSpecificSpeed();
    }

    // Stops an on-going fast forward/rewind event
    public void stopFastForwardRewind() {
        ItvLog.d(TAG, "stopFastForwardRewind()");
        fastForwardRewindHelper.stop();

        // Speed and mute are reset on every stop, even for sessions that never changed them.
        player.setPlaybackSpeed(1.0f);
        player.unmute();
    }

    public void onSeekCompleted() {
        fastForwardRewindHelper.onSeekCompleted();
    }

    private void showInteractionDisabledToast(){
        if (toastInteractionDisabled == null) {
            // Built once on first use and reused, so repeated refusals share one toast.
            toastInteractionDisabled = Toast.makeText(player.getActivity(), R.string.playback_msg_interaction_disabled, Toast.LENGTH_LONG);
        }
        // A toast still on screen is not shown again; when the toast gives no view it is shown on
        // every call.
        if (toastInteractionDisabled.getView() == null || !toastInteractionDisabled.getView().isShown()) {
            toastInteractionDisabled.show();
        }
    }
}
