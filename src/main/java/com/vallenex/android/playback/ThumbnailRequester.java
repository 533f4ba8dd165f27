package com.vallenex.android.playback;

import java.util.Locale;

/** Asks the player for the seek thumbnails of the content; a finished request leaves it FINISHED. */
public abstract class ThumbnailRequester implements ThumbnailRequestResultListener {
    public enum State {
        IDLE,
        REQUESTING,
        FINISHED
    }

    /** A span of the content in milliseconds. */
    public static class Range {
        public final long m_start;
        public final long m_end;

        public Range(long start, long end) {
            m_start = start;
            m_end = end;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "Range[%d-%d]", m_start, m_end);
        }
    }

    protected final MinervaPlayer mnvPlayer;
    protected final SeekData seekData;
    private volatile State state = State.IDLE;

    protected ThumbnailRequester(MinervaPlayer player, SeekData seekData) {
        this.mnvPlayer = player;
        this.seekData = seekData;
    }

    /** How far (ms) from a position a thumbnail may be shown for it. */
    public abstract long getSearchRange();

    public abstract boolean request();

    public State getState() {
        return state;
    }

    protected void setState(State state) {
        this.state = state;
    }

    @Override
    public void onThumbnailRequestResultUpdated(int keyFrameIndex, byte[] image) {
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean success, long requestId) {
        setState(State.FINISHED);
    }
}
