/*
 * Loads the stripe list for the menu id in its arguments from the edge manager on a promise, one
 * StripeRow per stripe. Each stripe's paging promise refills that row's items on every arrival.
 * Selecting a row's last item asks the stripe for more. A click stores the item and opens
 * VodSeriesFragment over home, while setExpand keeps every row expanded.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.os.Bundle;

import androidx.core.util.Pair;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.EpisodicFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-demand page of home: the stripes of its menu entry, one row each, their items loaded page
 * by page as the focus reaches the last one. A superhero stripe shows the focused item in its
 * hover card (SuperheroHoverPresenter). Opening a series or an episode shows it in VodSeriesFragment.
 */
public class VodPageFragment extends RowsSupportFragment implements Refreshable {
    private static final String TAG = "VodPageFragment";
    private static final String ARG_MENU_ID = "menu_id";
    /**
     * The selector returns each row's own presenter, so superhero rows can use a presenter with a
     * hover card while the others share a plain one.
     */
    private final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new PresenterSelector() {
        @Override
        public Presenter getPresenter(Object row) {
            return ((StripeRow) row).presenter;
        }
    });

    /** A stripe's row, with the row presenter it shows with. */
    private static class StripeRow extends ListRow {
        final Stripe stripe;
        final ListRowPresenter presenter;

        StripeRow(Stripe stripe, ListRowPresenter presenter) {
            // A row starts with only its title as the header and an empty card adapter; paging
            // fills it later.
            super(new HeaderItem(stripe.getTitle()), new ArrayObjectAdapter(new CardPresenter()));
            this.stripe = stripe;
            this.presenter = presenter;
        }
    }

    public static VodPageFragment newInstance(long menuId) {
        VodPageFragment fragment = new VodPageFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MENU_ID, menuId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(rowsAdapter);
        // Every clicked item is cast to CommonInfo and opened.
        setOnItemViewClickedListener((itemVh, item, rowVh, row) -> open((CommonInfo) item));
        setOnItemViewSelectedListener((itemVh, item, rowVh, row) -> {
            ArrayObjectAdapter items = (ArrayObjectAdapter) ((StripeRow) row).getAdapter();
            // With 20 items, selecting index 19 calls loadMore, and selecting it again calls it
            // again. A null item is skipped.
            if (item != null && items.indexOf(item) == items.size() - 1) {
                ((StripeRow) row).stripe.loadMore();
            }
        });
        refresh();
    }

    /** The rows stay expanded, also under home's menu: leanback sets up a row's hover card only then. */
    @Override
    public void setExpand(boolean expand) {
        // Whatever value leanback passes, the rows are expanded.
        super.setExpand(true);
    }

    /** (Re)loads the stripes. */
    @Override
    public void refresh() {
        long menuId = getArguments().getLong(ARG_MENU_ID);
        // The stripe JSON is parsed inside the promise, and the managers ride along in the Pair so
        // showStripes can build hover presenters.
        ItvSession.getInstance().home().also(managers -> ItvSession.getInstance().makePromise("stripes", () -> {
            JSONArray list = managers.edge.getStripes(menuId);
            List<Stripe> stripes = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                stripes.add(new Stripe(list.getJSONObject(i), managers.edge));
            }
            return Promise.forValue(new Pair<>(managers, stripes));
        })).subscribe(new Promise.UICallback<Pair<ManagerHolder, List<Stripe>>>(this) {
            @Override
            protected void onArrival(Pair<ManagerHolder, List<Stripe>> result) {
                // The arrival replaces every row, so each refresh rebuilds the page.
                showStripes(result.first, result.second);
            }

            @Override
            protected void onError(Exception error) {
                // On failure only a warning is logged, and the rows shown stay as they were.
                ItvLog.w(TAG, "The stripes could not be loaded", error);
            }
        });
    }

    private void showStripes(ManagerHolder managers, List<Stripe> stripes) {
        // This one presenter is shared by all non-superhero rows.
        ListRowPresenter rowPresenter = new ListRowPresenter();
        List<StripeRow> rows = new ArrayList<>();
        for (Stripe stripe : stripes) {
            ListRowPresenter presenter = rowPresenter;
            // A superhero row gets a presenter of its own, because its hover presenter is bound to
            // that one stripe.
            if (stripe.style.isSuperhero()) {
                SuperheroHoverPresenter hoverPresenter = new SuperheroHoverPresenter(managers, Promise.Fragile.from(this));
                hoverPresenter.setStripe(stripe);
                presenter = new ListRowPresenter();
                presenter.setHoverCardPresenterSelector(hoverPresenter);
            }
            StripeRow row = new StripeRow(stripe, presenter);
            // The callback runs on every page arrival. Each arrival replaces the row's items with
            // the list given, diffed through EpisodicFragment.SAME_URI instead of a full reset.
            stripe.getPagingPromise().subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(this) {
                @Override
                protected void onArrival(List<CommonInfo> items) {
                    ((ArrayObjectAdapter) row.getAdapter()).setItems(items, EpisodicFragment.SAME_URI);
                }

                @Override
                protected void onError(Exception error) {
                    ItvLog.w(TAG, "The items of " + stripe.getTitle() + " could not be loaded", error);
                }
            });
            rows.add(row);
        }
        // A null DiffCallback replaces all rows outright.
        rowsAdapter.setItems(rows, null);
    }

    /** Shows the series (or the episode's series) in VodSeriesFragment over home, which is hidden meanwhile. */
    private void open(CommonInfo item) {
        // The item goes to the app-wide selection before the transaction; the new fragment gets no
        // arguments.
        ItvFusionApp.getInstance().setSelectedMovie(item);
        SingleActivity activity = (SingleActivity) getActivity();
        // Home is hidden rather than removed, so it keeps its state. Popping the back stack entry
        // removes the series fragment and shows home again.
        activity.getSupportFragmentManager().beginTransaction()
                .hide(activity.getHomeFragment())
                .add(R.id.main_container, new VodSeriesFragment(), VodSeriesFragment.TAG)
                .addToBackStack(VodSeriesFragment.TAG)
                .commit();
    }
}
