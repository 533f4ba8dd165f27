/*
 * Shows the programme guide as a leanback browse page: a GridView of channels and schedules, with
 * a horizontal row of channel lists above it. On resume the fragment waits for the session's home
 * ManagerHolder, then connects the EPG and recordings managers, hands the channel lineup to the
 * grid, asks it for EPG data and loads the channel lists. The grid stays invisible until
 * checkChannelListFade first runs after the lists load or fail. The grid calls back through the
 * EpgListener methods for page data, thumbnails, playback, focus and recording, and the answers go
 * back through its handler or through the activity. A child LoadingFragment covers slow actions
 * and is removed by hideLoadingFragment or by a delayed timeout runnable.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdateListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.home.HeaderFragmentListener;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

public class EpgFragment extends Fragment implements GridView.EpgListener, GridView.AppNavigationFromEPGListener, Promise.Hopeful, BrowseSupportFragment.MainFragmentAdapterProvider, DataUpdateListener, Refreshable, OnPlayModeSelectedListener, HeaderFragmentListener, MainSecondaryPlaybackIndexListener {

    /**
     * Log tag for this fragment's ItvLog and Log output.
     */
    static final String TAG = "EpgFragment";
    /**
     * Gives the BrowseSupportFragment host a handle to this fragment, used to hide the title view
     * and to report when data is ready.
     */
    private BrowseSupportFragment.MainFragmentAdapter<EpgFragment> mMainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);
    /**
     * Parent view of the guide; checkChannelListFade moves focus into the grid only when this
     * group already holds focus.
     */
    private ViewGroup childGroup;
    private GridView grid;
    private View clockView;
    private BrowseFrameLayout rootView;
    private BrowseFrameLayout channelListsContainer;
    private Presenter.ViewHolder channeListViewHolder;
    private boolean isPlaybackEnabled;
    private EpgDataManager mEpg;
    private RecordingsDataManager_v3 recordingsDataManager;
    private RecordingsDataManager_v3.RecordingsDataListener recordingsDataListener;
    private ListRowPresenter channeListRowPresenter;
    private CustomObjectAdapter mChannelListsAdapter;

    /**
     * Kept as fields so the same Runnable instances can be removed from Promise.HANDLER in
     * hideLoadingFragment and onPause.
     */
    private final Runnable mShowLoadingRunnable = this::showLoadingFragment;
    private final Runnable mHideLoadingRunnable = this::hideLoadingFragment;
    /**
     * Holds promises passed through hope(), bound to this fragment through Promise.Fragile.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    /**
     * Receives requests to present details when an item cannot be played directly.
     */
    private ActionListener clickListener;
    /**
     * Asset that playChannel starts; set by playbackRequested and selectCurrentSchedule.
     */
    private CommonInfo mItemForPlay;

    /**
     * Channel lists loaded once from the EPG manager; while null, loadChannelLists fetches them
     * and the back-key shortcut stays off.
     */
    private List<ChannelListObject> channelLists;
    /**
     * Selected entry, compared by identity in ChannelListObjectVH.bind, so it must be the very
     * instance held in channelLists.
     */
    private ChannelListObject selectedChannelList;

    /**
     * Scratch rectangle that every channel-list bind reuses to measure text bounds.
     */
    static Rect MAX_RECT = new Rect();

    /**
     * The listener is assigned straight to the new instance rather than stored in the fragment
     * arguments.
     */
    public static EpgFragment newInstance(ActionListener clickListener) {
        EpgFragment f = new EpgFragment();
        f.clickListener = clickListener;
        return f;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Answers from the insufficient-quota screen shown by startRecording. Both answers remove the
     * loading screen, and Continue also asks the grid for fresh EPG data so the new recording
     * state appears.
     */
    private QuotaView.QuotaViewListener mQuotaResponseListener = new QuotaView.QuotaViewListener() {
        @Override
        public void onInsufficientQuotaCancel() {
            hideLoadingFragment();
        }

        @Override
        public void onInsufficientQuotaContinue() {
            hideLoadingFragment();
            grid.requestEpgData();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than in onCreateView, so the adapter and its items outlive
        // view recreation.
        mChannelListsAdapter = new CustomObjectAdapter(new ChannelListObjectPresenter());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (BrowseFrameLayout) inflater.inflate(R.layout.epg_item, container, false);
        childGroup = rootView.findViewById(R.id.child_group);
        grid = rootView.findViewById(R.id.grid);
        // Hidden until checkChannelListFade first runs, so the guide does not appear before the
        // channel-list row above it is laid out.
        grid.setVisibility(View.INVISIBLE);
        clockView = rootView.findViewById(R.id.clock_view);

        // The empty override keeps the row presenter from re-padding the row vertically on selection.
        channeListRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
            @Override
            protected void onRowViewSelected(androidx.leanback.widget.RowPresenter.ViewHolder vh, boolean selected) {
            }
        };
        channeListRowPresenter.setShadowEnabled(false);
        channeListRowPresenter.setSelectEffectEnabled(false);
        channelListsContainer = rootView.findViewById(R.id.channel_lists_container);

        // The single channel-list row is built by hand from the presenter and placed in its
        // container, without a RowsFragment.
        channeListViewHolder = channeListRowPresenter.onCreateViewHolder(channelListsContainer);
        ListRow channelListsRow = new ListRow(null, mChannelListsAdapter);
        channeListRowPresenter.onBindViewHolder(channeListViewHolder, channelListsRow);
        ListRowPresenter.ViewHolder channelListsRowViewHolder = (ListRowPresenter.ViewHolder) channeListRowPresenter.getRowViewHolder(channeListViewHolder);
        // Clicking a list switches the guide to that list through selectChannelListObject.
        channelListsRowViewHolder.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            selectChannelListObject((ChannelListObject) item);
        });
        // Marks the row as selected once, so item selection callbacks fire for it.
        channeListRowPresenter.setRowViewSelected(channelListsRowViewHolder, true);
        // Debounces focus moves: each move cancels the pending poke and posts it again 750 ms
        // later, so only the list the user stops on is poked.
        channelListsRowViewHolder.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Promise.HANDLER.removeCallbacks(mPokeFocusedChannelList);
            Promise.HANDLER.postDelayed(mPokeFocusedChannelList, 750);
        });
        channelListsContainer.addView(channeListViewHolder.view);
        HorizontalGridView channelListGridView = channelListsRowViewHolder.getGridView();
        // Fade length equals the safe-zone dimension; checkChannelListFade turns the fading on or
        // off.
        int xFade = rootView.getResources().getDimensionPixelSize(R.dimen.safe_zone);
        channelListGridView.setFadingLeftEdgeLength(xFade);
        channelListGridView.setFadingRightEdgeLength(xFade);

        channelListsContainer.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int i, Rect rect) {
                // Scrolls the row to the selected list whenever focus enters the container.
                // Returning false lets normal focus search go on.
                scrollToSelectedChannelObject();
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
            }
        });

        rootView.setOnDispatchKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // BACK on key-up moves focus from the guide to the channel-list row and consumes
                // the event. This happens only when there is more than one list, the row does not
                // already have focus, and the press is not a cancelled long press. Otherwise the
                // key is left for normal handling.
                if ( keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0
                        && channelLists != null && channelLists.size() > 1
                        && !channelListsContainer.hasFocus()
                ) {
                    channelListsContainer.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The guide takes the whole page, so the browse host's title view is hidden.
        getMainFragmentAdapter().getFragmentHost().showTitleView(false);
        // Grid focus is requested only when the hosting SingleActivity allows child fragments to
        // receive focus.
        if (getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).allowChildFragmentReceiveFocus())
            tryFocusOnGrid();
    }

    @Override
    public void onResume() {
        super.onResume();
        ItvLog.d(TAG, "onResume()");
        // Registers for data-manager updates so onDataManagerUpdate can reload the grid when the
        // EPG manager changes.
        AbsDataManager.setDataUpdateListener(this);
        refresh();
        // Auto refresh is turned on after the data reload starts and turned off again in onPause
        // and by onIndexViewChanged.
        grid.enableAutoRefresh(true);
    }

    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh()");
        // Tells the grid first that its parent resumed, then rebinds the managers and data through
        // selfRefresh.
        grid.onParentResumed();
        selfRefresh();
    }

    /**
     * Every call subscribes again to the session's home promise and rebinds the grid from the
     * managers that arrive. It runs on resume, on refresh, and from the recordings listener.
     */
    public void selfRefresh() {
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override protected void onArrival(ManagerHolder holder) {
                ItvLog.d(TAG, "home().onArrival()");
                // Any loading screen left over, such as the one posted after a channel-list
                // switch, is removed once home data arrives.
                hideLoadingFragment();
                // mEpg is null only before the first arrival, so the selected-asset jump below
                // happens once per fragment instance, not on every refresh.
                boolean freshStart = mEpg == null;
                mEpg = holder.epg;
                recordingsDataManager = holder.recordings_v3;
                // Registers at most one recordings listener. onPause unregisters it and sets it to
                // null, so the next refresh after resume registers a new one.
                if ( recordingsDataManager != null && recordingsDataListener == null ) {
                    recordingsDataListener = new RecordingsDataManager_v3.RecordingsDataListener() {
                        @Override
                        public void onUpdate() {
                            // Recording updates can arrive off the UI thread, so the refresh is
                            // moved onto the activity's UI thread.
                            getActivity().runOnUiThread(EpgFragment.this::selfRefresh);
                        }
                    };
                    recordingsDataListener.setDebugTag(TAG);
                    recordingsDataManager.registerListener(recordingsDataListener);
                } else
                    ItvLog.d(TAG, "home().onArrival() | not registering for recording data because: " + recordingsDataManager + ", " + recordingsDataListener);
                isPlaybackEnabled = holder.sessionData.hasPlayback();
                grid.setEpgListener(EpgFragment.this);
                grid.setAppNavigationFromEPGListener(EpgFragment.this);
                grid.setChannelData(getChannelLineup());

                if (freshStart) {
                    CommonInfo asset = ItvFusionApp.getInstance().getSelectedMovie();
                    // Only a live TvProgram that is not a SingleRecording, or a TvChannel, can be
                    // located in the guide. Other assets leave the grid's own position as it is.
                    if ((asset instanceof TvProgram && !(asset instanceof SingleRecording)) || asset instanceof TvChannel) {
                        // Not forced, so the jump goes through the grid's IfNotScrolled variant.
                        selectCurrentSchedule(asset, false);
                    }
                }
                grid.setHasPlayback(((SingleActivity) getActivity()).hasPlayback());
                grid.requestEpgData();

                loadChannelLists();

                // Tells the browse host the page is ready. onError sends the same notice so the
                // host is never left waiting.
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }

            @Override protected void onError(Exception e) {
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }
        });
    }

    private void scrollToSelectedChannelObject() {
        if (channelLists == null)
            return;
        // indexOf uses equals, so an equal object stands in for the stored one; a list missing
        // from channelLists causes no scroll.
        int selectedIndex = channelLists.indexOf(selectedChannelList);
        if ( selectedIndex >= 0 )
            getChannelListGridView().setSelectedPositionSmooth(selectedIndex);
    }

    private HorizontalGridView getChannelListGridView() {
        if ( channeListRowPresenter == null )
            return null;
        // Returns null once onDestroyView has cleared the presenter.
        return ((ListRowPresenter.ViewHolder) channeListRowPresenter.getRowViewHolder(channeListViewHolder)).getGridView();
    }

    /**
     * Picks the selected list in this order: the one stored on the activity, then a match for the
     * activity's stripe, then the first list. A stored list missing from the current lists is
     * replaced by the first one and written back to the activity.
     */
    private void updateChannelListsUI() {
        SingleActivity activity = ((SingleActivity) getActivity());
        if (activity == null)
            return;
        selectedChannelList = activity.getChanelListObject();
        if (selectedChannelList == null) {
            selectedChannelList = ChannelListObject.findChannelListByStripe(activity.getChannelListStripe(), channelLists);
            if (selectedChannelList == null && !channelLists.isEmpty())
                selectedChannelList = channelLists.get(0);
        } else {
            int selectedIndex = channelLists.indexOf(selectedChannelList);
            // Swaps in the element held by channelLists, so the identity check in bind matches it
            // even when the activity holds a separate but equal object.
            if (selectedIndex >= 0)
                selectedChannelList = channelLists.get(selectedIndex);
            else if (!channelLists.isEmpty()) {
                selectedChannelList = channelLists.get(0);
                activity.setChannelListObject(selectedChannelList);
            }
        }
        // Rebinds every item, so each text view picks up the selected or unselected colours from
        // the new selection.
        mChannelListsAdapter.replaceAll(channelLists, true);
    }

    public void loadChannelLists() {
        // Lists are fetched only once. Later calls just re-run the UI update, posted to the root
        // view so it runs after pending layout.
        if ( channelLists != null ) {
            rootView.post(this::updateChannelListsUI);
            return;
        }

        hope(mEpg.promiseChannelLists()).subscribe(new Promise.UICallback<List<ChannelListObject>> (this) {
            @Override
            protected void onArrival(List<ChannelListObject> channelLists) {
                EpgFragment.this.channelLists = channelLists;
                updateChannelListsUI();
                // The 500 ms delay lets the row lay out its items before checkChannelListFade
                // measures their positions and reveals the guide.
                rootView.postDelayed(EpgFragment.this::checkChannelListFade, 500);
            }

            @Override
            protected void onError(Exception e) {
                Log.e(TAG, "Failed to load channel lists", e);
                // Fade checking still runs on failure, so the grid becomes visible even without
                // channel lists.
                checkChannelListFade();
            }
        }, Pipeline.Priority.CRITICAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        ItvLog.d(TAG, "onPause()");
        if ( null != grid ) {
            grid.enableAutoRefresh(false);
        }
        if ( recordingsDataManager != null ) {
            recordingsDataManager.unregisterListener(recordingsDataListener);
            // Any delayed mark-for-recording that is still pending is cancelled while the fragment
            // is paused.
            recordingsDataManager.cancelDelayedMarkForRecording();
            recordingsDataListener = null;
        }
        // A pending show or timeout would run on a fragment that may be gone by then; the resume's
        // refresh hides the loading screen.
        Promise.HANDLER.removeCallbacks(mShowLoadingRunnable);
        Promise.HANDLER.removeCallbacks(mHideLoadingRunnable);
    }

    @Override
    public void onDestroyView() {
        // View references are cleared; callbacks that can come later check grid or the presenter
        // for null before using them.
        grid = null;
        clockView = null;
        rootView = null;
        channelListsContainer = null;
        channeListRowPresenter = null;
        channeListViewHolder = null;
        super.onDestroyView();
    }

    /**
     * Focus is requested in a post so it runs after the current layout pass, and it is skipped if
     * the fragment has been detached by then.
     */
    private void tryFocusOnGrid() {
        if (grid != null && !grid.hasFocus()) {
            grid.post(() -> {
                if (isAdded())
                    grid.requestFocus();
            });
        }
    }

    @Override
    public void onScrollStopped(Rect visibleArea, TvChannel[] channels, Handler handler) {
        // visibleArea.top is counted in seconds from the EPG start time; for example, top = 3600
        // gives a start one hour, 3,600,000 ms, after mEpg.getStartTime().
        long startTime = mEpg.getStartTime() + (1000L * visibleArea.top);
        int leftPosition = visibleArea.left;
        // The +1 counts the right and bottom edges as inclusive: a Rect from left 2 to right 6
        // gives a width of 5.
        int width = visibleArea.width() + 1;
        int height = visibleArea.height() + 1;
        EpgPage epgPage = mEpg.optEpgPage(leftPosition, width, startTime, height, channels);
        // Whatever optEpgPage returns is sent at once to the grid's handler as MSG_PAGE, together
        // with the area it covers. After that, a multithreaded fetch over the same area is
        // started.
        Message msg = handler.obtainMessage(GridView.MSG_PAGE, new EpgPage.EpgData(visibleArea, epgPage));
        handler.sendMessage(msg);
        mEpg.getMultithreadedEpgPage(leftPosition, width, startTime, height, channels);
    }

    @Override
    public void needThumbnail(CommonInfo tvItem, ImageUsage imageUsage, int priority, int width, Message handlerMessage) {
        mEpg.getBitmap(tvItem, imageUsage, priority, width, handlerMessage);
    }

    @Override
    public void playbackRequested(CommonInfo item, boolean playButton) {
        // Stored before the parental check so that playChannel, here or after onPlayModeSelected,
        // starts this item.
        mItemForPlay = item;
        ((SingleActivity)getActivity()).unlockParental(item).subscribe(new Promise.UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo x) {
                // Plays only when the session has playback and the item is technically playable,
                // and only for a channel, a running programme, or any programme when the play
                // button was pressed. Every other case shows the details page.
                if (isPlaybackEnabled && item.isTechnicallyPlayable() && (item instanceof TvChannel || (item instanceof TvProgram && (((TvProgram) item).isCurrentlyRunning() || playButton)))) {
                    PlayMode mode = PlayMode.LIVE;
                    Ppv.PpvItemStatus status = PpvUiMgr.getInstance().getPpvItemStatus(item);
                    // PPV items that still need buying or are in free preview open details instead
                    // of playing.
                    if (Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE == status || Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW == status) {
                        clickListener.presentDetails(item, null);
                    } else {// in technical playable, for current channel or current playing program or CTRL + PLAY event
                        // Play pressed on a programme that is not running starts catch-up (CUTV);
                        // otherwise the mode stays LIVE.
                        if (playButton && item instanceof TvProgram && !((TvProgram) item).isCurrentlyRunning()) {
                            mode = PlayMode.CUTV;
                        }
                        playChannel(mode);
                    }
                } else {
                    clickListener.presentDetails(item, null);
                }
            }

            @Override
            protected void onError(Exception e) {
            }
        });
    }

    @Override
    public void focusSchedule(CommonInfo schedule) {
        // The focused schedule is passed to the activity, which is skipped when the fragment is
        // detached.
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null)
            activity.setFocusedAsset(schedule);
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    @Override
    public void onDataManagerUpdate(AbsDataManager adm, CommonInfo object, Exception exception) {
        // Reacts only to updates from its own EPG manager, and asks for data only while the grid
        // is on screen.
        if (adm == mEpg && null != grid) {
            if (grid.isShown())
                grid.requestEpgData();
        }
    }

    /**
     * Falls back to the first channel of the lineup when the app's selected asset cannot be shown
     * in the guide.
     */
    public void selectCurrentOrFirstSchedule(boolean force) {
        CommonInfo asset = ItvFusionApp.getInstance().getSelectedMovie();
        if ((asset instanceof TvProgram && !(asset instanceof SingleRecording)) || asset instanceof TvChannel) {
            selectCurrentSchedule(asset, force);
        } else {
            selectFirstFromSchedule(force);
        }
    }

    public TvChannel[] getChannelLineup() {
        return ((SingleActivity) getActivity()).getChannelLineup();
    }

    public void selectFirstFromSchedule(boolean forceUpdate) {
        TvChannel[] channels = getChannelLineup();
        // Reads index 0, so the lineup is expected to contain at least one channel.
        CommonInfo obj = channels[0];
        selectCurrentSchedule(obj, forceUpdate);
    }

    public void selectCurrentSchedule(CommonInfo tvItem, boolean forceUpdate) {
        selectCurrentSchedule(tvItem, forceUpdate, false);
    }

    /**
     * preventEpgRequest is passed on to the grid's selection call, which is also told whether to
     * force the move.
     */
    public void selectCurrentSchedule(CommonInfo tvItem, boolean forceUpdate, boolean preventEpgRequest) {
        mItemForPlay = tvItem;
        setCurrentSchedule(forceUpdate, preventEpgRequest);
    }

    private void setCurrentSchedule(boolean forceUpdate, boolean preventEpgRequest) {
        ItvLog.d(TAG, "setCurrentSchedule()");
        // Nothing happens until both the grid view and a target item exist.
        if (null != grid && null != mItemForPlay) {
            // forceUpdate moves the selection in any case; otherwise the grid's IfNotScrolled
            // variant is used.
            if (forceUpdate)
                grid.selectCurrentSchedule(mItemForPlay, preventEpgRequest);
            else
                grid.selectCurrentScheduleIfNotScrolled(mItemForPlay, preventEpgRequest);
        }
    }

    @Override
    public void onPlayModeSelected(PlayMode mode) {
        // The guidance container that offered the modes is removed before playback starts.
        GuidanceContainerFragment.removeInstance(getActivity());
        playChannel(mode);
    }

    private void playChannel(PlayMode mode) {
        // Starts playback of mItemForPlay at position 0 in the chosen mode.
        SingleActivity.startPlayback(getActivity(), mItemForPlay, 0, mode);
    }

    /**
     * Returns false when the view is gone.
     */
    public boolean isUserNavigatedInEPGAfterResume() {
        if (grid != null)
            return grid.isUserNavigatedInEPGAfterResume();
        return false;
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        // Registers the promise with this fragment's holder and returns it, so callers can chain
        // subscribe directly.
        return hopes.hold(promise);
    }

    /**
     * Works as a toggle: an existing future task for the schedule is stopped, otherwise a new
     * recording is started. The loading screen stays up until the start or stop answer arrives.
     */
    @Override
    public void onRecord(final TvProgram schedule) {
        if (isRecordableAsset(schedule)) {
            showLoadingFragment();
            hope(schedule.getFutureTaskPromise()).subscribe(new Promise.UICallback<RecordingsDataManager_v3.RecordChunk>(this) {
                @Override
                protected void onArrival(RecordingsDataManager_v3.RecordChunk chunk) {
                    ItvLog.d(TAG, "schedule.getFutureTaskPromise().onArrival()");
                    // A null chunk or an empty id means nothing is scheduled yet.
                    String futureTaskId = (chunk != null) ? chunk.id : null;
                    if (!TextUtils.isEmpty(futureTaskId)) {
                        stopRecording(schedule, futureTaskId);
                    } else {
                        startRecording(schedule);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    hideLoadingFragment();
                    toast(R.string.error_fragment_message, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * True only when the programme starts strictly after the current time, which picks the
     * scheduled/cancelled messages over the started/stopped ones.
     */
    private boolean isFuture(TvProgram schedule) {
        long startTime = schedule.getStartDateTime();
        long currentTime = System.currentTimeMillis();

        return (currentTime < startTime);
    }

    /**
     * Smart-highlight objects and sessions without a recordings manager cannot be recorded,
     * whatever RecordingsDataManager_v3.isRecordable says.
     */
    private boolean isRecordableAsset(TvProgram schedule) {
        return (!(schedule instanceof ItvSmartHighlightObject) &&
                recordingsDataManager != null &&
                RecordingsDataManager_v3.isRecordable(schedule));
    }

    private void startRecording(TvProgram schedule) {
        // RecordParameters(false) is used for this direct record request.
        recordingsDataManager.promiseRecord(schedule, new RecordingsDataManager_v3.RecordParameters(false), false).subscribe(new Promise.UICallback<String>(this) {
            @Override
            protected void onArrival(String recordingId) {
                int messageId = isFuture(schedule) ? R.string.program_scheduled_for_recording : R.string.recording_started;
                toast(messageId, Toast.LENGTH_SHORT);
                ItvLog.d(TAG, "startRecording().promiseRecord().onArrival()");
                // EPG data is reloaded so the grid shows the new recording state.
                grid.requestEpgData();
                hideLoadingFragment();
            }

            @Override
            protected void onError(Exception e) {
                hideLoadingFragment();
                ItvLog.d(TAG, "startRecording().promiseRecord().onError()");
                // A quota failure opens the insufficient-quota screen with mQuotaResponseListener,
                // whose Continue reloads the grid. Every other error shows a generic toast.
                if (e instanceof InsufficientQuotaException) {
                    InsufficientQuotaFragment.showQuotaFragment((SingleActivity) getActivity(), mQuotaResponseListener, schedule, new RecordingsDataManager_v3.RecordParameters());
                } else {
                    toast(R.string.error_fragment_message, Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void stopRecording(TvProgram schedule, String futureTaskId) {
        // Nothing is done without a recordings manager, and in that case the loading screen stays
        // until its timeout.
        if ( recordingsDataManager != null ) {
            hope(recordingsDataManager.promiseStopRecording(futureTaskId)).subscribe(new Promise.UICallback<String>(this) {
                @Override
                protected void onArrival(String recordingTaskId) {
                    ItvLog.d(TAG, "stopRecording().promiseStopRecording().onArrival()");
                    int messageId = isFuture(schedule) ? R.string.recording_cancelled : R.string.recording_stopped;
                    toast(messageId, Toast.LENGTH_SHORT);
                    grid.requestEpgData();
                    hideLoadingFragment();
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.d(TAG, "stopRecording().promiseStopRecording().onError()");
                    hideLoadingFragment();
                    toast(R.string.error_fragment_message, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Shows the string resource through TvUtils on the current activity.
     */
    private void toast(@StringRes int messageId, int duration) {
        TvUtils.showToast(getActivity(), messageId, duration);
    }


    /**
     * Cancels a pending delayed show and the timeout first, so a scheduled show cannot reopen the
     * screen after this removal.
     */
    private void hideLoadingFragment() {
        Promise.HANDLER.removeCallbacks(mHideLoadingRunnable);
        Promise.HANDLER.removeCallbacks(mShowLoadingRunnable);
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("LoadingFragment");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
            // The fragment was added with addToBackStack, so the back-stack entry is popped as
            // well as the fragment being removed.
            fm.popBackStack();
        }
    }

    private void showLoadingFragment() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("LoadingFragment");
        // At most one loading fragment is added, found by its tag.
        if (fragment == null) {
            fm.beginTransaction().replace(R.id.fl_epg_item, LoadingFragment.newInstance(false), "LoadingFragment").addToBackStack("LoadingFragment").commit();
        }
        // Schedules the timeout even if the fragment already existed, so the screen goes away
        // after LOADING_TIMEOUT even if no answer arrives.
        Promise.HANDLER.postDelayed(mHideLoadingRunnable, LoadingFragment.LOADING_TIMEOUT);
    }

    @Override public void onMoveToDetailsInfoPage(TvProgram schedule) {
        // Opens the details page for the schedule through SingleActivity.
        SingleActivity.presentDetails(getActivity(), schedule, 0, true);
    }

    @Override
    public void onMoveToApplication(String appLink) {
        // Skipped when the fragment is detached.
        if (getActivity() != null)
            TvUtils.startApplication(getActivity(), appLink);
    }

    @Override
    public void onMoveToParentalControl(TvProgram schedule, String appLink) {
        // The app link opens only after the parental unlock succeeds; a failed unlock does
        // nothing.
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.unlockParental(schedule).subscribe(new Promise.UICallback<CommonInfo>(this) {
                @Override
                protected void onArrival(CommonInfo x) {
                    onMoveToApplication(appLink);
                }

                @Override
                protected void onError(Exception e) {
                }
            });
        }
    }

    @Override
    public void onHeaderFragmentTransitionStart(boolean isShown) {
        // The clock is hidden while the header panel is shown and visible again when it hides.
        if (clockView != null)
            clockView.setVisibility(isShown ? View.INVISIBLE : View.VISIBLE);
    }

    /// CHANNEL LISTS

    private void selectChannelListObject(ChannelListObject channelListObject) {
        // The loading screen appears only if switching takes longer than 750 ms; any later
        // hideLoadingFragment call, such as the one when home data arrives, cancels it.
        Promise.HANDLER.postDelayed(mShowLoadingRunnable, 750);
        // Clears the grid's selected channel before the activity is given the new list.
        grid.resetSelectedChannel();
        ((SingleActivity) getActivity()).setChannelListObject(channelListObject);
    }

    /**
     * Builds the one-line, focusable text views used in the channel-list row.
     */
    class ChannelListObjectPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            Context context = parent.getContext();
            TextView textView = new AppCompatTextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.epg_channel_list_text_size));
            textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
            textView.setMaxLines(1);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            return new ChannelListObjectVH(textView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ChannelListObjectVH vh = (ChannelListObjectVH) viewHolder;
            vh.bind((ChannelListObject) item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            TextView textView = (TextView) viewHolder.view;
            textView.setText(null);
        }

        public class ChannelListObjectVH extends ViewHolder {
            TextView textView;

            ChannelListObjectVH(TextView textView) {
                super(textView);
                this.textView = textView;
            }

            public void bind(ChannelListObject channelListObject) {
                String name = channelListObject.getName();

                // Selection is compared by identity with selectedChannelList, which
                // updateChannelListsUI keeps pointing at an element of channelLists.
                textView.setSelected(channelListObject == selectedChannelList);
                if ( channelListObject == selectedChannelList )
                    textView.setTextColor(getResources().getColorStateList(R.color.channel_list_text_selector_selected));
                else
                    textView.setTextColor(getResources().getColorStateList(R.color.channel_list_text_selector));

                textView.getPaint().getTextBounds(name, 0, name.length(), MAX_RECT);
                // widen by one average character width
                float addition = ((float)MAX_RECT.width() / (float) name.length());
                textView.setWidth(MAX_RECT.width() + (int) addition);

                textView.setText(name);
            }
        }
    }

    /**
     * Fades both edges of the channel-list row when either end is out of view. On its first run it
     * also reveals the row and the guide grid.
     */
    void checkChannelListFade() {
        if ( grid == null ) {
            return;
        }
        boolean hideLeft = false, hideRight = false;
        // With no lists loaded, or after a failed load, no fading is applied.
        final int channelListObjectCount = channelLists != null ? channelLists.size() : 0;
        if ( channelListObjectCount == 0 ) {
            hideLeft = hideRight = false;
        } else {
            HorizontalGridView gridView = getChannelListGridView();

            {
                // The last list counts as visible only when its view is laid out and its right
                // edge lies within the row width.
                RecyclerView.ViewHolder vh = gridView.findViewHolderForLayoutPosition(channelListObjectCount - 1);
                boolean lastChannelListIsVisible = vh != null && vh.itemView.getRight() <= gridView.getWidth();
                hideRight = !lastChannelListIsVisible;
            }

            {
                RecyclerView.ViewHolder vh = gridView.findViewHolderForLayoutPosition(0);
                // The first list counts as hidden when its view is not laid out or starts left of
                // the row.
                hideLeft = vh == null || vh.itemView.getLeft() < 0;
            }
        }

        boolean fade = hideLeft || hideRight;
        HorizontalGridView gridView = getChannelListGridView();
        gridView.setFadingLeftEdge(fade);
        gridView.setFadingRightEdge(fade);

        // The grid is invisible only before the first reveal, so this block runs once per view.
        if ( grid.getVisibility() != View.VISIBLE ) {
            channelListsContainer.setVisibility(View.VISIBLE);
            grid.setVisibility(View.VISIBLE);

            // Focus that was already inside the guide area is handed to the now visible grid.
            if (childGroup != null && childGroup.hasFocus())
                grid.requestFocus();
            scrollToSelectedChannelObject();
        }
    }

    /**
     * Runs 750 ms after the row's selection settles and calls poke() on the focused list's
     * channels. Position 0 and positions outside the adapter are skipped.
     */
    private Runnable mPokeFocusedChannelList = () -> {
        HorizontalGridView gridView = getChannelListGridView();
        int pos = gridView != null ? gridView.getSelectedPosition() : 0;
        if ( pos > 0 && pos < mChannelListsAdapter.size() )
            ((ChannelListObject) mChannelListsAdapter.get(pos)).getChannels().poke();
    };

    @Override
    public void onIndexViewChanged(int mainContentCurrentIndex) {
        if ( grid != null ) grid.enableAutoRefresh(mainContentCurrentIndex == 0);
    }
}
