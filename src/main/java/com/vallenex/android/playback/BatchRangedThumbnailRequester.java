/*
 * Splits the media timeline into consecutive ranges and asks the player library for thumbnails one
 * range at a time. request() computes the search interval, fills the queue and sends the first
 * range, and each completion callback sends the next head until the queue is empty. Nothing is
 * sent while playback is paused. When the user moves the seek bar, a background thread reorders
 * the pending queue so that ranges ending after the new point go first. The queue is shared
 * between these threads and is guarded by synchronizing on the list itself.
 */
package com.vallenex.android.playback;

import android.widget.SeekBar;

import com.vallenex.android.utils.ItvLog;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * this thumbnail requester will make calls to request thumbnails in batches.
 */
public final class BatchRangedThumbnailRequester extends ThumbnailRequester implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "BatchRangedThumbnailRequester";

    /**
     * Interval stored in m_minInterval when the library reports a zero duration; it is passed to
     * requestThumbnails unchanged.
     */
    private static final long THUMBNAIL_DEFAULT_INTERVAL = -1l;

    /**
     * Search interval sent with every range; it keeps the default until computeMinInterval
     * succeeds and is recomputed on each getSearchRange and request call.
     */
    private long m_minInterval = THUMBNAIL_DEFAULT_INTERVAL;
    /**
     * Pending ranges, sent from the head; every use here locks the list because the reorder thread
     * also rewrites it.
     */
    public final ArrayList<Range> m_requestQueue = new ArrayList<Range>();

    private final long mNumOfBatches;
    private final long mSeekIntervalMillis;
    /**
     * Set while a reorder thread runs so that later progress events are dropped instead of
     * starting another; volatile so the thread's reset is seen by other threads.
     */
    private volatile boolean m_adjustingList = false;
    private final VOCommonPlayer m_commonPlayer;

    /**
     * Rejects a non-positive batch count or seek interval, so the division by the batch count and
     * the ten-interval floor in initRequestQueue work with positive values.
     */
    public BatchRangedThumbnailRequester(VOCommonPlayer commonPlayer, MinervaPlayer minervaPlayer, int numOfBatches, SeekData seekData) {
        super(minervaPlayer, seekData);
        if (numOfBatches <= 0 || seekData.seekIntervalMillis <= 0) {
            throw new IllegalArgumentException();
        }
        mNumOfBatches = numOfBatches;
        mSeekIntervalMillis = seekData.seekIntervalMillis;
        m_commonPlayer = commonPlayer;
    }

    @Override
    public long getSearchRange() {
        // Falls back to Long.MAX_VALUE when the position span is not positive, instead of
        // returning the last stored interval.
        boolean minIntervalComputed = computeMinInterval();
        if (minIntervalComputed) {
            ItvLog.i(TAG, "find minInterval as search range. >> " + m_minInterval);
            return m_minInterval;
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Request thumbnails be created for this movie.
     */
    @Override
    public boolean request() {
        final State thumbnailCurrentState = getState();
        final boolean result = computeMinInterval();
        // Without a positive media span nothing is queued and the state is left unchanged.
        if (!result) {
            return false;
        }

        // If thumbnail request already in progress, return here.
        if (thumbnailCurrentState != State.REQUESTING && thumbnailCurrentState != State.FINISHED) {
            // everything ok, ready for range request.
            setState(State.REQUESTING);
            // Setup only runs from a state other than REQUESTING or FINISHED; the queue is rebuilt
            // under its lock, the first range is sent, and later ranges follow through
            // onThumbnailRequestResultFinished.
            synchronized (m_requestQueue) {
                initRequestQueue();
            }
            requestNext();
        }
        return false;
    }

    protected boolean sendRequest(Range range, VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE thumbnailRequestPreference, long searchInterval) {

        ItvLog.i(TAG, "requestThumbnails: start %d end %d preference %s interval %d", range.m_start, range.m_end, thumbnailRequestPreference, searchInterval);
        final VOOSMPType.VO_OSMP_RETURN_CODE retCode = m_commonPlayer.requestThumbnails(range.m_start, range.m_end, thumbnailRequestPreference, searchInterval);
        // Only VO_OSMP_ERR_NONE counts as success; any other code is logged with the range and
        // yields false.
        final boolean result = (retCode == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE);

        if (!result) {
            ItvLog.w(TAG, "requestThumbnails failed %s: start %d end %d preference %s interval %d",
                    retCode, range.m_start, range.m_end, thumbnailRequestPreference, searchInterval);
        }
        return result;
    }

    public void requestNext() {
        // While paused nothing is dequeued, so the head range waits for a later call.
        if (mnvPlayer.isPaused()) {
            return;
        }
        synchronized (m_requestQueue) {
            if (m_requestQueue.isEmpty()) {
                ItvLog.i(TAG, "Thumbnail requests all done");
                return;
            }
            // The range leaves the queue before sending, so a failed send is not retried from the
            // queue.
            final Range range = m_requestQueue.remove(0);

            final VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE thumbnailRequestPreference = VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE.VO_OSMP_THUMBNAILS_LEFT_TO_RIGHT;
            setState(ThumbnailRequester.State.REQUESTING);
            sendRequest(range, thumbnailRequestPreference, m_minInterval);
        }
    }

    private boolean computeMinInterval() {
        // The span between min and max positions decides whether an interval can be computed at
        // all; getDuration only picks which interval is used.
        final long duration = getPlayerDuration(m_commonPlayer);
        if (duration <= 0) {
            ItvLog.e(TAG, "Cannot get duration " + duration + " to compute min interval");
            return false;
        }

        if (mSeekIntervalMillis <= 0) {
            ItvLog.e(TAG, "Invalid thumbnailCountLimit: " + mSeekIntervalMillis);
            return false;
        }

        // A zero getDuration selects the -1 default; any other value uses the seek interval, for
        // example 10000 ms.
        if (m_commonPlayer.getDuration() == 0) {
            m_minInterval = THUMBNAIL_DEFAULT_INTERVAL;
        } else {
            m_minInterval = mSeekIntervalMillis;
        }
        ItvLog.i(TAG, "Min interval " + m_minInterval);
        return true;
    }

    /**
     * For example, min 5000 and max 65000 give 60000; an empty or inverted range gives zero or
     * less.
     */
    public static long getPlayerDuration(VOCommonPlayer player) {
        final long mediaStartTime = player.getMinPosition();
        final long mediaEndTime = player.getMaxPosition();
        return mediaEndTime - mediaStartTime;
    }

    private void initRequestQueue() {
        m_requestQueue.clear();

        // Takes the longer of the library's position span and the player's duration, so the ranges
        // cover both.
        final long duration = Math.max(getPlayerDuration(m_commonPlayer), mnvPlayer.getDuration());
        // Example: duration 600000, 4 batches, seek interval 10000 give batchSize 150000 and a
        // floor of 100000, so the ranges are 0-150000 up to 450000-600000. With 500000 and 3
        // batches, ceil gives 166667 and the last range ends at 500001, past the duration.
        final long batchSize = (long) Math.ceil((double) duration / mNumOfBatches);
        //make sure each batch is at least ten times mSeekIntervalMillis, but no longer than the duration
        final long batchesActualLength = Math.min(duration, Math.max(mSeekIntervalMillis * 10, batchSize));

        long fromIndex = 0;
        int currentOffsetToUseForAddingRanges = 0;
        // The do-while adds at least one range. On the request path the duration is positive, so
        // each step advances by at least 1 and the loop ends.
        do {
            //indicates end index for this batch
            final long toIndex = fromIndex + batchesActualLength;
            ItvLog.i(TAG, String.format("initRequestQueue add range: %s", new Range(fromIndex, toIndex)));

            // Front placement needs a position above zero. Example: position 200000 and player
            // duration 600000 give the order 150000-300000, 300000-450000, 0-150000,
            // 450000-600000, because the last range's end is not below 600000.
            if (mnvPlayer.getCurrentPosition() > 0
                    && toIndex > mnvPlayer.getCurrentPosition()
                    && toIndex < mnvPlayer.getPlayerDuration()) {
                //ranges ending after the current position are queued ahead of the others, in order
                m_requestQueue.add(currentOffsetToUseForAddingRanges++, new Range(fromIndex, toIndex));
            } else {
                m_requestQueue.add(new Range(fromIndex, toIndex));
            }
            fromIndex = toIndex;

        } while (fromIndex < duration);
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean result, long thumbnailCount) {
        // The base class records the result first, then the next range is sent, so ranges go out
        // one after another.
        super.onThumbnailRequestResultFinished(result, thumbnailCount);
        requestNext();
    }

    public void onProgressChanged(long progress) {
        // Lets callers without a SeekBar reorder as if by the user; the cast keeps only the low 32
        // bits of the long.
        onProgressChanged(null, (int) progress, true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes not made by the user leave the queue order untouched.
        if (!fromUser) {
            return;
        }

        moveLastRequestsAtTheBeginningOfList(progress);
    }

    private void moveLastRequestsAtTheBeginningOfList(final int progress) {

        synchronized (m_requestQueue) {
            // With an empty queue there is nothing to reorder and no thread is started.
            if (m_requestQueue.isEmpty()){
                return;
            }
        }

        // If a reorder is already running, this progress value is dropped rather than queued.
        if(m_adjustingList){
            return;
        }

        m_adjustingList = true;
        // The partition runs on a new thread that holds the queue lock, so the caller returns at
        // once; a requestNext that gets the lock first still sends the old head.
        new Thread(() -> {
            synchronized (m_requestQueue) {

                final long currentPosition = progress;

                final ArrayList<Range> itemsToMoveToFront = new ArrayList<>();
                final ArrayList<Range> itemsToLeaveAtEndOfList = new ArrayList<>();

                for (Range r : m_requestQueue) {
                    // Same rule as initRequestQueue without the positive-position check; for
                    // example, progress 0 moves every range ending above 0 and before the player
                    // duration to the front.
                    if (r.m_end > currentPosition
                            && r.m_end < mnvPlayer.getPlayerDuration()) {
                        itemsToMoveToFront.add(r);
                    } else {
                        itemsToLeaveAtEndOfList.add(r);
                    }
                }

                // Both groups are sorted by start, so each keeps time order whatever earlier
                // reorders did.
                Collections.sort(itemsToLeaveAtEndOfList, (t1, t2) -> Long.compare(t1.m_start, t2.m_start));
                Collections.sort(itemsToMoveToFront, (t1, t2) -> Long.compare(t1.m_start, t2.m_start));

                m_requestQueue.clear();
                m_requestQueue.addAll(itemsToMoveToFront);
                m_requestQueue.addAll(itemsToLeaveAtEndOfList);

            }

            // Cleared outside the lock; progress events arriving before this point are ignored.
            m_adjustingList = false;
        }).start();
    }


    private void adjustRequestPriority(final int targetPosition) {

        synchronized (m_requestQueue) {
            if (m_requestQueue.isEmpty())
                return;
        }

        if(m_adjustingList)
            return;

        m_adjustingList = true;
        new Thread(new Runnable() {

            @Override
            public void run() {

                synchronized (m_requestQueue) {

                    int i = 0;
                    // find out where in the list this position is found
                    for (Range r : m_requestQueue) {
                        if (targetPosition >= r.m_start && targetPosition <= r.m_end) {
                            ItvLog.d(TAG, String.format("seek to %d, move request range (%d-%d) to head of list",
                                    targetPosition, r.m_start, r.m_end));
                            break;
                        }
                        i++;
                    }

                    //then rotate the list moving position `i` at the head of the list
                    final boolean rangeFound = i != m_requestQueue.size();
                    if (rangeFound) {
                        Collections.rotate(m_requestQueue.subList(0, i + 1), 1); //only the specified part of the list needs to be rotated
                    }
                }

                m_adjustingList = false;
            }
        }).start();


    }

    /**
     * Touch start and stop need no handling; in this class reordering comes only from
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void cancel() {
        // Drops all pending ranges without changing the state or any request already sent; the
        // next requestNext then finds the queue empty.
        synchronized (m_requestQueue) {
            m_requestQueue.clear();
        }
    }

}
