package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.itvfusion.tv.yourtv.ondemand.CardPresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.EpisodePresenter;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

import java.util.List;

/**
 * A screen of seasons and episodes: a title, the season row and the episode row. It starts with
 * the app's selected movie and loads its data (loadData) each time it resumes; the subclass answers
 * the rows' clicks and selections. Reaching the last loaded episode loads the season's next page.
 */
public abstract class EpisodicFragment extends RowsSupportFragment {
    /** An argument: play the episode the load puts in focus (see checkAutoPlay). */
    public static final String ARG_AUTO_PLAY = "auto_play";
    /** Items with the same uri are the same; a new object is new content. */
    public static final DiffCallback<CommonInfo> SAME_URI = new DiffCallback<CommonInfo>() {
        @Override
        public boolean areItemsTheSame(@NonNull CommonInfo oldItem, @NonNull CommonInfo newItem) {
            return oldItem.getUri().equals(newItem.getUri());
        }

        @Override
        public boolean areContentsTheSame(@NonNull CommonInfo oldItem, @NonNull CommonInfo newItem) {
            return oldItem == newItem;
        }
    };
    private static final int SEASON_ROW = 0;
    private static final int EPISODE_ROW = 1;

    protected CommonInfo mSelectedMovie;
    protected ManagerHolder managers;
    protected final EpisodePresenter mEpisodePresenter = new EpisodePresenter();
    /** True until the first load has succeeded. */
    protected boolean isInitialLoadData = true;
    private final ArrayObjectAdapter seasonAdapter = new ArrayObjectAdapter(new CardPresenter());
    private final ArrayObjectAdapter episodeAdapter = new ArrayObjectAdapter(mEpisodePresenter);
    private ListRow seasonRow;
    private CommonInfo episodeSource;
    private boolean autoPlay;
    private TextView title;

    public abstract void loadData();

    public abstract void onSeasonSelected(Presenter.ViewHolder vh, Object item);

    public abstract void onSeasonClicked(Presenter.ViewHolder vh, Object item);

    public abstract void onEpisodeClicked(Presenter.ViewHolder vh, CommonInfo ci);

    public abstract void onEpisodeSelected(Presenter.ViewHolder vh, CommonInfo ci);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelectedMovie(ItvFusionApp.getInstance().getSelectedMovie());
        autoPlay = getArguments() != null && getArguments().getBoolean(ARG_AUTO_PLAY);
        seasonRow = new ListRow(new HeaderItem(getString(R.string.vod_seasons)), seasonAdapter);
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        rows.add(seasonRow);
        rows.add(new ListRow(new HeaderItem(getString(R.string.vod_episodes)), episodeAdapter));
        setAdapter(rows);
        setOnItemViewClickedListener((itemVh, item, rowVh, row) -> {
            if (row == seasonRow) {
                onSeasonClicked(itemVh, item);
            } else {
                onEpisodeClicked(itemVh, (CommonInfo) item);
            }
        });
        setOnItemViewSelectedListener((itemVh, item, rowVh, row) -> {
            if (item == null) {
                return;
            }
            if (row == seasonRow) {
                onSeasonSelected(itemVh, item);
                return;
            }
            onEpisodeSelected(itemVh, (CommonInfo) item);
            if (episodeAdapter.indexOf(item) == episodeAdapter.size() - 1 && episodeSource instanceof ItvVodSeasonObject) {
                ((ItvVodSeasonObject) episodeSource).loadMore();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.episodic_fragment, container, false);
        title = root.findViewById(R.id.episodic_title);
        root.addView(super.onCreateView(inflater, root, savedInstanceState));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onDestroyView() {
        if (getActivity() instanceof BaseTvActivity) {
            ((BaseTvActivity) getActivity()).updateBackground(null, managers);
        }
        super.onDestroyView();
    }

    public void setSelectedMovie(CommonInfo movie) {
        mSelectedMovie = movie;
    }

    public void updateTitle(String name, String year) {
        title.setText(DetailedInfoProvider.titleAndYear(name, year));
    }

    public void syncSeasonAdapter(List<ItvVodSeasonObject> seasons, int selectedIdx) {
        seasonAdapter.setItems(seasons, SAME_URI);
        ListRowPresenter.ViewHolder vh = (ListRowPresenter.ViewHolder) getRowViewHolder(SEASON_ROW);
        if (vh != null && selectedIdx >= 0) {
            vh.getGridView().setSelectedPosition(selectedIdx);
        }
    }

    /**
     * Shows the episodes of source loaded so far; replaceVisibleEpisode rebinds the cards of the
     * episodes whose state changed. With forceSelection the focus goes to the episode at newSelected.
     */
    public void syncEpisodeAdapter(boolean forceSelection, int newSelected, List episodes, CommonInfo source, boolean replaceVisibleEpisode) {
        episodeSource = source;
        episodeAdapter.setItems(episodes, SAME_URI);
        if (replaceVisibleEpisode) {
            episodeAdapter.notifyArrayItemRangeChanged(0, episodeAdapter.size());
        }
        if (forceSelection && newSelected >= 0) {
            setSelectedPosition(EPISODE_ROW, false, new ListRowPresenter.SelectItemViewHolderTask(newSelected));
            getVerticalGridView().requestFocus();
        }
    }

    /** With ARG_AUTO_PLAY the episode is clicked once, when the account may play it. */
    protected void checkAutoPlay(Object episode) {
        if (autoPlay && episode instanceof CommonInfo && managers.sessionData.hasPlayback()) {
            autoPlay = false;
            onEpisodeClicked(null, (CommonInfo) episode);
        }
    }

    /** Opens the item's details (the image is where they come from). */
    public void presentDetails(CommonInfo item, ImageView image) {
        SingleActivity.presentDetails(getActivity(), item, 0, true);
    }
}
