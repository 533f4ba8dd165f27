/*
 * Shows the seasons and episodes of one on-demand series and starts playback or details for a
 * chosen episode. loadData waits for the session managers, then loads details for the selected
 * episode; from the series and season in those details, update fills the title and season row and
 * subscribes to that season. mSeasonCallback turns each delivery of the season's episodes into an
 * episode row. mSeason and mNewSeason tie these steps together: a click on another season moves
 * the subscription there, and the season's first delivery after the move also sets which episode
 * gets focus.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.EpisodicFragment;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.VideoDetailsFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

public class VodSeriesFragment extends EpisodicFragment implements Promise.Hopeful {
    public static final String TAG = "VodSeriesFragment";
    /**
     * Promises passed to hope are kept here until onDestroyView drops them, so callbacks are tied
     * to the view's lifetime.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private ItvVodSeriesObject mSeries;
    private ItvVodSeasonObject mSeason;
    /**
     * Set by subscribeToSeason and cleared after the next episode delivery, so only the first
     * delivery after a season change forces the focus.
     */
    private boolean mNewSeason;
    /**
     * The app-wide selected movie as last seen by loadData, compared by identity to notice a new
     * selection between loads.
     */
    private CommonInfo mInitialPlayback;

    @Override
    public void onDestroyView() {
        // Dropped before super so held promises are let go before the parent class tears down the
        // view.
        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    /**
     * Subscribed as a recurring callback, so it can run many times for one season, once per
     * delivery from the season's paging promise.
     */
    private Promise.UICallback<List<CommonInfo>> mSeasonCallback = new Promise.UICallback<List<CommonInfo>>(this) {
        @Override
        protected void onArrival(List<CommonInfo> data) {
            ItvLog.d(TAG, "onArrival size:  " + data.size());

            // -1 asks for no forced focus; a season change focuses the selected episode if the
            // delivered page holds its URI, otherwise the season's suggested index.
            int newSeasonFocusIndex = -1;
            if (mNewSeason) {
                newSeasonFocusIndex = ListUtils.indexOfUri(data, mSelectedMovie.getUri());
                if (newSeasonFocusIndex == -1) {
                    //episode not found, fall back to the suggested episode
                    newSeasonFocusIndex = mSeason.getSuggestedEpisodeIdx();
                }
            }

            //copy watched state and position of the selected episode into the season list
            boolean replaceEpisode = false;
            List<ItvVodAssetObject> seasonEpisodes = mSeason.getEpisodeList();
            int sLength = seasonEpisodes.size();
            // Only the first episode with the same episode number gets the selected asset's
            // position and watched flag; replaceEpisode tells the adapter such a match was found.
            for (int i = 0; i < sLength; i++) {
                if (seasonEpisodes.get(i).getEpisodeNumber() == ((ItvVodAssetObject) mSelectedMovie).getEpisodeNumber()) {
                    seasonEpisodes.get(i).setPosition(((ItvVodAssetObject) mSelectedMovie).getPosition());
                    seasonEpisodes.get(i).setIsWatched(((ItvVodAssetObject) mSelectedMovie).isWatched());
                    replaceEpisode = true;
                    break;
                }
            }

            syncEpisodeAdapter(mNewSeason, newSeasonFocusIndex, data, mSeason, replaceEpisode);
            mNewSeason = false;
        }

        @Override
        protected void onError(Exception exc) {
            ItvLog.d(TAG, "Can't display season episodes", exc);
        }
    };

    private void subscribeToSeason(final ItvVodSeasonObject season) {
        if (mSeason != null) {
            // Unsubscribing first keeps deliveries from the old season from reaching the shared
            // callback and overwriting the new season's row.
            mSeason.getPagingPromise().unsubscribe(mSeasonCallback);
        }
        mSeason = season;
        mNewSeason = true;
        season.getPagingPromise().subscribeRecurring(mSeasonCallback);
    }

    @Override
    public void onSeasonSelected(Presenter.ViewHolder vh, Object item) {
    }

    @Override
    public void onSeasonClicked(Presenter.ViewHolder vh, Object item) {
        subscribeToSeason((ItvVodSeasonObject) item);
    }

    @Override
    public void onEpisodeClicked(Presenter.ViewHolder vh, CommonInfo ci) {
        // The clicked episode becomes the selection before the playback check, so both playback
        // and details use it.
        setSelectedMovie(ci);

        final boolean isAuthorized = managers.sessionData.hasPlayback();
        if (isAuthorized) {
            // Resume only when the position is still before the end credits: with duration 3000,
            // credits 120 and position 2900, 2880 > 2900 is false, so playback starts at 0.
            boolean shouldResume =
                    ((ItvVodAssetObject) mSelectedMovie).getDuration() - ((ItvVodAssetObject) mSelectedMovie).getEndCreditsDuration() > ((ItvVodAssetObject) mSelectedMovie).getPosition();
            int startPos = shouldResume ? ((ItvVodAssetObject) mSelectedMovie).getPosition() : 0;
            VideoDetailsFragment.startPlayback(getActivity(), mSelectedMovie, startPos, PlayMode.getDefault(mSelectedMovie), false, null);
        } else {
            // Without playback rights the episode's details open instead, using the row's image
            // view.
            presentDetails(mSelectedMovie, ((EpisodePresenter.EpisodeVH) vh).getImageView());
        }
    }

    @Override
    public void onEpisodeSelected(Presenter.ViewHolder vh, CommonInfo ci) {
        if (ci instanceof ItvVodAssetObject) {
            final ItvVodAssetObject vod = (ItvVodAssetObject) ci;
            // The focused asset is given this fragment's season and series.
            vod.setSeason(mSeason);
            vod.setSeries(mSeries);

            SingleActivity activity = ((SingleActivity) getActivity());
            if (activity != null) {
                activity.setFocusedAsset(ci);
            }
            ((BaseTvActivity) getActivity()).updateBackground(ci, managers);
        }
    }

    @Override
    public void loadData() {
        hope(ItvSession.getInstance().home()
                .also(managers -> {
                    ItvLog.d(TAG, "onArrival() (ManagerHolder: " + managers);
                    this.managers = managers;

                    CommonInfo ci = ItvFusionApp.getInstance().getSelectedMovie();
                    if (ci != mInitialPlayback) {
                        mInitialPlayback = ci;
                        // A new app-wide selection replaces the current one only when both are
                        // on-demand assets of the same series.
                        if (mSelectedMovie instanceof ItvVodAssetObject
                                && ci instanceof ItvVodAssetObject
                                && ((ItvVodAssetObject) mSelectedMovie).getSeriesUri().equals(((ItvVodAssetObject) ci).getSeriesUri())) {
                            setSelectedMovie(ci);
                        }
                    }
                    // The details promise is built for whatever mSelectedMovie is after the check
                    // above, whether or not it changed.
                    return this.managers.edge.createPresentDetailsPromise(mSelectedMovie);
                })
        ).subscribe(new Promise.UICallback<VideoDetails>(getActivity()) {
            @Override
            protected void onArrival(VideoDetails data) {
                // Restricted details are ignored once the fragment is detached, and are otherwise
                // routed into onError, which leaves the screen.
                if (data.isRestricted() && isAdded()) {
                    //parental restriction changed, handle it as an error
                    onError(new ParentallyRestrictedException("Parental is changed!"));
                    return;
                }
                // The loaded season replaces mSeason only in subscribeToSeason, which first moves
                // the callback off the season shown so far.
                ItvVodSeasonObject season = mSeason;
                // Only asset details bring a series and season; other details reuse the current
                // series and season.
                if (data instanceof ItvVodAssetObject) {
                    final ItvVodAssetObject vod = (ItvVodAssetObject) data;
                    mSeries = vod.getSeries();
                    season = vod.getSeason();
                    setSelectedMovie(vod);
                }
                update(season);
                // After the first good load, later errors leave the screen without the toast.
                isInitialLoadData = false;
            }

            @Override
            protected void onError(Exception exc) {
                ItvLog.d(TAG, "Won't initialize because of error", exc);
                /* we can't continue without the details */
                if(isInitialLoadData) {
                    Toast.makeText(getActivity(), TvUtils.getErrorMessage(getActivity()), Toast
                            .LENGTH_LONG).show();
                }
                // Removes this fragment and anything above it whose back-stack entry is named TAG.
                getActivity().getSupportFragmentManager()
                        .popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    private void update(ItvVodSeasonObject season) {
        updateTitle(mSeries.getTitle(), PlaybackUtils.getYear(mSeries));
        // Gives -1 when the season is not in the series list, and that index goes to
        // syncSeasonAdapter unchanged.
        int seasonIdx = mSeries.getSeasonsList().indexOf(season);
        syncSeasonAdapter(mSeries.getSeasonsList(), seasonIdx);
        subscribeToSeason(season);
    }

    @Override
    public void syncEpisodeAdapter(boolean forceSelection, int newSelected, List episodes, CommonInfo source, boolean replaceVisibleEpisode) {
        // The presenter gets the series before the parent class rebuilds the rows.
        mEpisodePresenter.setSeries(mSeries);
        super.syncEpisodeAdapter(forceSelection, newSelected, episodes, source, replaceVisibleEpisode);
        // Auto-play is checked only for an index inside the delivered list, so -1 or an index past
        // the end skips it.
        if (newSelected >= 0 && episodes.size() > newSelected) {
            checkAutoPlay(episodes.get(newSelected));
        }
    }
}
