/*
 * Builds the home browse screen from the navigation entries that the session's configuration
 * manager promises. Each entry becomes a PageRow whose header id also keys its type in pageTypes.
 * PageFactory later reads that type to create the page: EpgFragment, VodPageFragment, or EmptyPage
 * for an id with no known type. refresh runs from onCreate and rebuilds the headers only when the
 * entries' JSON text changed; otherwise it asks the shown page to refresh, if that page is
 * Refreshable. Header transitions are forwarded to a page that implements HeaderFragmentListener.
 * A page's new view takes the focus while nothing else in home holds it.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodPageFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The home screen after login: the menu of the backend's nav panel (ConfigurationManager) on the
 * side, and the page of the chosen entry: the TV guide ("EPG"), on demand ("VOD"). It opens on the
 * first entry, with the menu hidden.
 */
public class HomeFragment extends BrowseSupportFragment implements ActionListener {
    public static final String TAG = "HomeFragment";
    private static final String PAGE_EPG = "EPG";
    private static final String PAGE_VOD = "VOD";

    /**
     * Holds one PageRow per menu entry; showMenu clears and refills it on every menu change.
     */
    private final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
    // the page type of each menu entry, by header id
    private final Map<Long, String> pageTypes = new HashMap<>();
    /**
     * The JSON text of the last menu shown; it stays null until the first arrival, so the first
     * arrival always builds the menu.
     */
    private String menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        // Home opens with the headers closed, showing the page of the selected entry.
        setHeadersState(HEADERS_HIDDEN);
        // With this on, back from a page opens the headers again instead of passing the key on.
        setHeadersTransitionOnBackEnabled(true);
        // Registered before the adapter and the menu are set, so every PageRow added later gets
        // its page from PageFactory.
        getMainFragmentRegistry().registerFragment(PageRow.class, new PageFactory());
        setAdapter(rowsAdapter);
        setBrowseTransitionListener(new BrowseTransitionListener() {
            @Override
            public void onHeadersTransitionStart(boolean withHeaders) {
                // Only pages implementing the interface are told; withHeaders is true when the
                // headers open and false when they close.
                if (getMainFragment() instanceof HeaderFragmentListener) {
                    ((HeaderFragmentListener) getMainFragment()).onHeaderFragmentTransitionStart(withHeaders);
                }
            }
        });
        // Passing false limits these callbacks to direct children of home's child fragment
        // manager, not to fragments nested inside them.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                // the page shown takes the focus that nothing in home has (as after the login)
                if (f == getMainFragment() && !isShowingHeaders() && getView() != null && getView().findFocus() == null) {
                    // Posting defers the request to a later pass of the UI thread, after the newly
                    // created view is attached.
                    v.post(v::requestFocus);
                }
            }
        }, false);
        // Loads the menu as soon as home is created; later calls come from outside.
        refresh();
    }

    /** Reloads the menu (rebuilt only when it changed) and refreshes the page shown. */
    public void refresh() {
        ItvSession.getInstance().getConfigurationsManager().promiseNavigation().subscribe(new Promise.UICallback<JSONArray>(this) {
            @Override
            protected void onArrival(JSONArray entries) {
                // Comparing the serialized text keeps an unchanged menu and its page in place: a
                // second refresh with identical entries only calls refresh on a Refreshable page.
                if (!entries.toString().equals(menu)) {
                    menu = entries.toString();
                    showMenu(entries);
                } else if (getMainFragment() instanceof Refreshable) {
                    ((Refreshable) getMainFragment()).refresh();
                }
            }

            @Override
            protected void onError(Exception error) {
                // On failure only a warning is logged; the current menu and page stay as they
                // were.
                ItvLog.w(TAG, "The menu could not be loaded", error);
            }
        });
    }

    /**
     * Both structures are cleared first, so ids of entries that disappeared lose their type. If
     * two entries share an id, both get a row, but both map to the type of the later one.
     */
    private void showMenu(JSONArray entries) {
        rowsAdapter.clear();
        pageTypes.clear();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            pageTypes.put(entry.optLong("id"), entry.optString("type"));
            rowsAdapter.add(new PageRow(new HeaderItem(entry.optLong("id"), entry.optString("title"))));
        }
        // Selecting position 0 opens the first entry's page each time the menu is rebuilt.
        setSelectedPosition(0);
    }

    @Override
    public void presentDetails(CommonInfo item, View view) {
        // Any item a page hands here opens its details through the activity; the view argument is
        // not used.
        SingleActivity.presentDetails(getActivity(), item, 0, true);
    }

    private class PageFactory extends BrowseSupportFragment.FragmentFactory<Fragment> {
        @Override
        public Fragment createFragment(Object row) {
            long id = ((PageRow) row).getHeaderItem().getId();
            String type = pageTypes.get(id);
            // The EPG page receives this home fragment, and the VOD page receives the entry id it
            // loads its stripes for. An id with a missing or other type falls through to
            // EmptyPage.
            return PAGE_EPG.equals(type) ? EpgFragment.newInstance(HomeFragment.this) : PAGE_VOD.equals(type) ? VodPageFragment.newInstance(id) : new EmptyPage();
        }
    }

    /** A page of a type this version does not have. */
    public static class EmptyPage extends Fragment implements MainFragmentAdapterProvider {
        /**
         * BrowseSupportFragment talks to a page through this adapter, which is why EmptyPage
         * implements MainFragmentAdapterProvider.
         */
        private final MainFragmentAdapter<EmptyPage> adapter = new MainFragmentAdapter<>(this);

        @Override
        public MainFragmentAdapter<EmptyPage> getMainFragmentAdapter() {
            return adapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The whole page is an empty FrameLayout.
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Tells the browse host that the page's content is ready at once, since an empty page
            // has nothing to wait for.
            adapter.getFragmentHost().notifyDataReady(adapter);
        }
    }
}
