/*
 * Shows the TV guide as rows of focusable cells, all rebuilt from scratch on each change.
 * setChannelData supplies the lineup, and requestEpgData asks the EpgListener for the programs of
 * the visible area. The page the listener posts to the main-thread handler replaces the shown one
 * only if its area still matches the current one. The selection is a row index plus a cursor time,
 * so up and down keep the time, while left and right jump between program boundaries and shift the
 * two-hour window in thirty-minute steps. Logos are fetched once per channel id through the same
 * handler, and each rebuild reports a newly selected item through focusSchedule.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvScheduleObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

/**
 * The TV guide grid: a row per channel of the lineup, at most MAX_ROWS at once: the channel's
 * number, name and logo, then its programs in the visible time window, each as wide as its time in
 * it. The D-pad moves the selection across programs and channels, scrolling the rows and the window
 * (not before its first position going back; there, left selects the channel, when the activity
 * plays). The grid asks its EpgListener for the programs of the visible area (Rect: channel indexes
 * left to right, seconds from the guide's start top to bottom, both inclusive) and shows the page
 * the listener sends to its handler (what -1, obj EpgPage.EpgData).
 */
public class GridView extends LinearLayout {
    public interface EpgListener {
        void onScrollStopped(Rect visibleArea, TvChannel[] channels, Handler handler);

        void needThumbnail(CommonInfo tvItem, ImageUsage imageUsage, int priority, int width, Message handlerMessage);

        void playbackRequested(CommonInfo item, boolean playButton);

        void focusSchedule(CommonInfo schedule);

        void onRecord(TvProgram schedule);
    }

    public interface AppNavigationFromEPGListener {
        void onMoveToDetailsInfoPage(TvProgram schedule);

        void onMoveToApplication(String appLink);

        void onMoveToParentalControl(TvProgram schedule, String appLink);
    }

    /**
     * Rows built at once: indexes firstRow to firstRow + 4.
     */
    private static final int MAX_ROWS = 5;
    /**
     * Width of the time window in seconds (two hours); rebuild uses it as the weight sum, so one
     * second of air time is one unit of width.
     */
    private static final int WINDOW_SECONDS = 2 * 60 * 60;
    /**
     * Window shift in milliseconds (thirty minutes); every window start is a multiple of it since
     * the epoch, because it is floored to it or moved by it.
     */
    private static final long STEP = 30 * 60 * 1000L;
    private static final long AUTO_REFRESH_MILLIS = 60 * 1000L;
    /**
     * The what of the page message the listener sends through the handler.
     */
    static final int MSG_PAGE = -1;
    /**
     * Logo replies carry the channel id in arg1 and the bitmap in obj.
     */
    private static final int MSG_LOGO = 1;

    /**
     * Replies are handled on the main thread by onMessage, which returns true so the handler does
     * nothing more with them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::onMessage);
    /**
     * Re-posts itself after each request, so one enableAutoRefresh(true) keeps asking every minute
     * until the callback is removed.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            requestEpgData();
            handler.postDelayed(this, AUTO_REFRESH_MILLIS);
        }
    };
    private EpgListener epgListener;
    private AppNavigationFromEPGListener appNavigationListener;
    private TvChannel[] channels = new TvChannel[0];
    // by channel id; null while asked for
    private final Map<Integer, Bitmap> logos = new HashMap<>();
    /**
     * Programs of the last matching area; null before any arrives and after the lineup changes.
     */
    private EpgPage page;
    /**
     * Start of the two-hour window in epoch milliseconds.
     */
    private long windowStart = firstWindowStart();
    // the time the selection is at
    private long cursor = System.currentTimeMillis();
    /**
     * Index into channels of the selected row; firstRow is the first index shown.
     */
    private int selectedRow;
    private int firstRow;
    /**
     * True when the selected row's channel cell, not a program, holds the selection.
     */
    private boolean channelSelected;
    private boolean hasPlayback;
    /**
     * Set by any grid move and cleared by onParentResumed; selectCurrentScheduleIfNotScrolled
     * checks it.
     */
    private boolean userNavigated;
    private View selectedView;
    /**
     * Last item reported through focusSchedule, so the same item is not reported twice in a row.
     */
    private CommonInfo focusedItem;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setEpgListener(EpgListener epgListener) {
        this.epgListener = epgListener;
    }

    public void setAppNavigationFromEPGListener(AppNavigationFromEPGListener listener) {
        appNavigationListener = listener;
    }

    public void setChannelData(TvChannel[] channels) {
        this.channels = channels != null ? channels : new TvChannel[0];
        // Clamps the old selection into the new lineup; for an empty lineup min gives -1 and max
        // brings it back to 0.
        selectedRow = Math.max(0, Math.min(selectedRow, this.channels.length - 1));
        // The old page's rows were indexes into the previous lineup, so it is dropped, and the
        // rows are drawn without programs until data is asked for.
        page = null;
        scrollRows();
        rebuild();
    }

    /** Without playback the channels are not offered (left from the first program leaves the grid). */
    public void setHasPlayback(boolean hasPlayback) {
        this.hasPlayback = hasPlayback;
    }

    /** While on, the grid asks for its data every minute (programs begin and end). */
    public void enableAutoRefresh(boolean enable) {
        // Removing first means repeated calls never run two refresh loops.
        handler.removeCallbacks(autoRefresh);
        if (enable) {
            handler.postDelayed(autoRefresh, AUTO_REFRESH_MILLIS);
        }
    }

    public void onParentResumed() {
        userNavigated = false;
    }

    public boolean isUserNavigatedInEPGAfterResume() {
        return userNavigated;
    }

    /** Back to the first channel and the program on air now. */
    public void resetSelectedChannel() {
        selectedRow = 0;
        firstRow = 0;
        channelSelected = false;
        cursor = System.currentTimeMillis();
        windowStart = firstWindowStart();
    }

    /** Selects the program, or the channel's program on air. */
    public void selectCurrentSchedule(CommonInfo item, boolean preventEpgRequest) {
        TvChannel channel = TvChannel.getChannel(item);
        int row = -1;
        // The loop does not stop at a match, so with duplicate channel ids the last row wins; an
        // item of no listed channel changes nothing.
        for (int i = 0; channel != null && i < channels.length; i++) {
            if (channels[i].getChannelId() == channel.getChannelId()) {
                row = i;
            }
        }
        if (row < 0) {
            return;
        }
        selectedRow = row;
        channelSelected = false;
        // A fresh window and the time now; for a program the cursor moves to its start instead.
        windowStart = firstWindowStart();
        cursor = System.currentTimeMillis();
        if (item instanceof TvProgram) {
            cursor = ((TvProgram) item).getStartDateTime();
            if (cursor < windowStart || cursor >= windowEnd()) {
                // A start outside the window opens the window at that start floored to thirty
                // minutes: a program at 20:10 gives 20:00 to 22:00.
                windowStart = cursor - Math.floorMod(cursor, STEP);
            }
        }
        scrollRows();
        // preventEpgRequest redraws with the page already held instead of asking the listener.
        if (preventEpgRequest) {
            rebuild();
        } else {
            requestEpgData();
        }
    }

    /** selectCurrentSchedule, unless the user has moved in the grid since the parent resumed. */
    public void selectCurrentScheduleIfNotScrolled(CommonInfo item, boolean preventEpgRequest) {
        if (!userNavigated) {
            selectCurrentSchedule(item, preventEpgRequest);
        }
    }

    /** Asks the listener for the programs of the visible area. */
    public void requestEpgData() {
        // Without a listener or channels there is nothing to ask for, but the grid is still
        // redrawn.
        if (epgListener == null || channels.length == 0) {
            rebuild();
            return;
        }
        // The reply comes later through the handler as a MSG_PAGE message and is drawn in
        // onMessage.
        epgListener.onScrollStopped(visibleArea(), channels, handler);
    }

    /**
     * The grid asks for its data when it shows, and takes over the focus from its container, which
     * holds it while the grid is hidden.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only the grid's own visibility change counts, not an ancestor's.
        if (changedView == this && getParent() instanceof View) {
            View container = (View) getParent();
            if (isShown() && container.isFocused()) {
                requestFocus();
            }
            // The container is focusable only while the grid is not VISIBLE, so the focus has a
            // place to stay while the grid is hidden.
            container.setFocusable(visibility != VISIBLE);
        }
        if (changedView == this && isShown()) {
            requestEpgData();
        }
    }

    private Rect visibleArea() {
        // Defaults to the window start, which gives a top of 0; only a guide start the callback
        // writes before the next line reads it is used.
        long[] guideStart = {windowStart};
        ItvSession.getInstance().home().subscribe((holder, error) -> {
            if (holder != null) {
                guideStart[0] = holder.epg.getStartTime();
            }
        });
        // Seconds from the guide's start to the window's: a guide from 12:00 and a window from
        // 14:00 give top 7200 and bottom 14399.
        int top = (int) ((windowStart - guideStart[0]) / 1000);
        // Left and right are the first and last channel index shown, both inclusive.
        return new Rect(firstRow, top, Math.min(channels.length, firstRow + MAX_ROWS) - 1, top + WINDOW_SECONDS - 1);
    }

    private boolean onMessage(Message message) {
        if (message.what == MSG_PAGE) {
            EpgPage.EpgData data = (EpgPage.EpgData) message.obj;
            // A page for an area the grid has since left is dropped without a redraw; Rect.equals
            // compares all four edges.
            if (!data.area.equals(visibleArea())) {
                return true;
            }
            page = data.page;
        } else if (message.what == MSG_LOGO) {
            // arg1 is the channel id that setLogo put in the request message.
            logos.put(message.arg1, (Bitmap) message.obj);
        }
        rebuild();
        return true;
    }

    private static long firstWindowStart() {
        long now = System.currentTimeMillis();
        // Now floored to thirty minutes, then one step back: 14:47 gives 14:00, so the first
        // window shows some of the past. moveLeft does not step back once the window starts at or
        // before this.
        return now - Math.floorMod(now, STEP) - STEP;
    }

    private long windowEnd() {
        return windowStart + WINDOW_SECONDS * 1000L;
    }

    private List<TvProgram> programsOf(int row) {
        // Page rows are looked up by channel index in the lineup, the same absolute index rebuild
        // passes.
        return page != null ? page.getChannelWithIndex(row) : Collections.emptyList();
    }

    private TvProgram selectedProgram() {
        // The span is half-open, [start, end), so a cursor exactly at a program's end belongs to
        // the next program.
        for (TvProgram program : programsOf(channelSelected ? -1 : selectedRow)) {
            if (program.getStartDateTime() <= cursor && cursor < program.getEndDateTime()) {
                return program;
            }
        }
        return null;
    }

    /** Keeps the selected row among the rows shown; true when they changed. */
    private boolean scrollRows() {
        // Moves the range of rows only as far as needed: with rows 0 to 4 shown, selecting row 6
        // gives first 2; with first 2, selecting row 1 gives first 1.
        int first = Math.max(Math.min(firstRow, selectedRow), selectedRow - MAX_ROWS + 1);
        boolean scrolled = first != firstRow;
        firstRow = first;
        return scrolled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events while the grid holds the focus are taken; keys onGridKey declines
        // go to the normal dispatch, which lets focus leave the grid at its edges.
        if (event.getAction() == KeyEvent.ACTION_DOWN && hasFocus() && onGridKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean onGridKey(int keyCode) {
        TvProgram program = selectedProgram();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The cursor time is kept, so the new row selects whatever airs at the same time;
                // past the first or last channel the key is not consumed.
                int row = selectedRow + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                if (row < 0 || row >= channels.length) {
                    return false;
                }
                selectedRow = row;
                return moved(scrollRows());
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (channelSelected) {
                    channelSelected = false;
                    return moved(false);
                }
                // With no program at the cursor the key is consumed without a move.
                return program == null || moveRight(program);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // From the channel cell, left is not consumed.
                return !channelSelected && moveLeft(program);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                click(program);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (epgListener != null) {
                    // Plays the selected program, or the channel when none is at the cursor; true
                    // marks the play button, unlike click.
                    epgListener.playbackRequested(program != null ? program : channels[selectedRow], true);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                if (epgListener != null && program != null) {
                    epgListener.onRecord(program);
                }
                return true;
            case KeyEvent.KEYCODE_INFO:
                if (appNavigationListener != null && program != null) {
                    appNavigationListener.onMoveToDetailsInfoPage(program);
                }
                return true;
            default:
                return false;
        }
    }

    /** After a move: the data of a new area is asked for, else the grid is redrawn. */
    private boolean moved(boolean scrolled) {
        userNavigated = true;
        // A new row range or window needs new data, and the redraw follows its arrival; otherwise
        // the held page is redrawn at once.
        if (scrolled) {
            requestEpgData();
        } else {
            rebuild();
        }
        return true;
    }

    private boolean moveRight(TvProgram program) {
        List<TvProgram> programs = programsOf(selectedRow);
        int index = programs.indexOf(program);
        // Jumps to the next program's start, or to this program's end when it is the last one of
        // the page.
        cursor = index + 1 < programs.size() ? programs.get(index + 1).getStartDateTime() : program.getEndDateTime();
        boolean scrolled = false;
        // Steps the window until it holds the cursor: with a window of 14:00 to 16:00 and a next
        // start of 16:15, one step gives 14:30 to 16:30.
        while (cursor >= windowEnd()) {
            windowStart += STEP;
            scrolled = true;
        }
        return moved(scrolled);
    }

    private boolean moveLeft(TvProgram program) {
        List<TvProgram> programs = programsOf(selectedRow);
        int index = programs.indexOf(program);
        if (index > 0) {
            // Clamped to the window start, so the move never needs a scroll and no data request.
            cursor = Math.max(programs.get(index - 1).getStartDateTime(), windowStart);
            return moved(false);
        }
        // First program in view: the cursor goes one millisecond before its start, and the window
        // steps back thirty minutes so the earlier program is selected once the new data arrives.
        if (program != null && windowStart > firstWindowStart()) {
            cursor = program.getStartDateTime() - 1;
            windowStart -= STEP;
            return moved(true);
        }
        // No earlier window and no playback: not consumed, so focus can leave the grid to the
        // left.
        if (!hasPlayback) {
            return false;
        }
        channelSelected = true;
        return moved(false);
    }

    private void click(TvProgram program) {
        // Only schedule objects carry an app link; for other programs and for null the link is
        // empty, and the item is played.
        String appLink = program instanceof ItvScheduleObject ? ((ItvScheduleObject) program).getAppLink() : "";
        if (!TextUtils.isEmpty(appLink) && appNavigationListener != null) {
            // A restricted program with a link goes through parental control, which gets the link
            // too.
            if (program.isRestricted()) {
                appNavigationListener.onMoveToParentalControl(program, appLink);
            } else {
                appNavigationListener.onMoveToApplication(appLink);
            }
        } else if (epgListener != null && channels.length > 0) {
            epgListener.playbackRequested(program != null ? program : channels[selectedRow], false);
        }
    }

    /** Draws the rows shown; the focus, when the grid has it, stays in the grid and goes to the selected cell. */
    private void rebuild() {
        boolean focused = hasFocus();
        // While the grid has the focus, it keeps the focus itself and blocks its children before
        // they are removed, so removing the focused cell does not send focus elsewhere.
        if (focused) {
            setFocusable(true);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            requestFocus();
        }
        removeAllViews();
        selectedView = null;
        CommonInfo selectedItem = null;
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.epg_row_height);
        // Only the rows shown are built; for an empty lineup the loop does nothing.
        for (int i = firstRow; i < Math.min(channels.length, firstRow + MAX_ROWS); i++) {
            LinearLayout row = new LinearLayout(getContext());
            TextView channelCell = cell(channels[i].getChannelNumber() + "  " + channels[i].getTitle());
            setLogo(channelCell, channels[i]);
            row.addView(channelCell, new LayoutParams(getResources().getDimensionPixelSize(R.dimen.epg_channel_container_width), rowHeight));
            LinearLayout programCells = new LinearLayout(getContext());
            // Weights are seconds, so each cell's width is its share of the two hours.
            programCells.setWeightSum(WINDOW_SECONDS);
            long time = windowStart;
            for (TvProgram program : programsOf(i)) {
                // Clipped to the window: a program from 13:30 to 14:45 in a window of 14:00 to
                // 16:00 gives a cell of 2700 seconds, 37.5 percent of the width.
                long from = Math.max(program.getStartDateTime(), windowStart);
                long to = Math.min(program.getEndDateTime(), windowEnd());
                // A gap before a program becomes an empty view of the missing seconds, so later
                // cells keep their place in time.
                if (from > time) {
                    programCells.addView(new View(getContext()), new LayoutParams(0, rowHeight, (from - time) / 1000f));
                }
                TextView programCell = cell(program.getTitle());
                programCell.setActivated(program.isCurrentlyRunning());
                programCells.addView(programCell, new LayoutParams(0, rowHeight, (to - from) / 1000f));
                time = to;
                if (i == selectedRow && !channelSelected && program.getStartDateTime() <= cursor && cursor < program.getEndDateTime()) {
                    selectedView = programCell;
                    selectedItem = program;
                }
            }
            row.addView(programCells, new LayoutParams(0, rowHeight, 1));
            addView(row);
            // When no program in the selected row holds the cursor, or the channel is selected,
            // the channel cell is selected.
            if (i == selectedRow && selectedView == null) {
                selectedView = channelCell;
                selectedItem = channels[i];
            }
        }
        // Once rebuilt, the children may take the focus again; the selected cell takes it, and the
        // grid stops being focusable itself.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        if (focused && selectedView != null) {
            selectedView.requestFocus();
            setFocusable(false);
        }
        // focusSchedule fires only when the selected item differs, by equals, from the last one
        // reported.
        if (selectedItem != null && !selectedItem.equals(focusedItem) && epgListener != null) {
            focusedItem = selectedItem;
            epgListener.focusSchedule(selectedItem);
        }
    }

    private TextView cell(String text) {
        // Cells are single-line with an ellipsis, and focusable so the focus can rest on the
        // selected one.
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(8, 0, 8, 0);
        cell.setBackgroundResource(R.drawable.epg_cell_background);
        cell.setTextColor(getContext().getColorStateList(R.color.epg_cell_text));
        cell.setFocusable(true);
        cell.setFocusableInTouchMode(true);
        return cell;
    }

    private void setLogo(TextView channelCell, TvChannel channel) {
        int id = channel.getChannelId();
        if (logos.get(id) != null) {
            channelCell.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), logos.get(id)), null, null, null);
            channelCell.setCompoundDrawablePadding(8);
        } else if (!logos.containsKey(id) && epgListener != null) {
            logos.put(id, null);
            // Width for a 4:3 logo at the logo height: a height of 48 px gives 64 px.
            int width = getResources().getDimensionPixelSize(R.dimen.epg_channel_logo_height) * 4 / 3;
            epgListener.needThumbnail(channel, ImageUsage.CHANNEL_LOGO, 0, width, handler.obtainMessage(MSG_LOGO, id, 0));
        }
    }

    /** Focus coming into the grid goes to the selected cell. */
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // Focus entering from outside is offered only the selected cell, so the D-pad lands on the
        // selection rather than on the nearest cell.
        if (!hasFocus() && selectedView != null) {
            views.add(selectedView);
        } else {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Focus requests on the grid itself, such as the one in onVisibilityChanged, also go to
        // the selected cell when there is one.
        return selectedView != null ? selectedView.requestFocus() : super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
