package com.vallenex.itvfusion.tv.yourtv.home;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The home screen after login. For now it shows the logged-in account.
 */
public class HomeFragment extends BrowseSupportFragment {
    public static final String TAG = "HomeFragment";

    private final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        setHeadersState(HEADERS_DISABLED);
        setAdapter(rowsAdapter);
        showAccount();
    }

    /** Shows the session's account again. */
    public void refresh() {
        showAccount();
    }

    /** Fills the account row from the session. */
    private void showAccount() {
        ItvSession session = ItvSession.getInstance();
        SessionDataManager sessionData = session.getSessionData();
        ArrayObjectAdapter items = new ArrayObjectAdapter(new TextPresenter());
        if (sessionData != null) {
            String accountId = sessionData.getAccountId();
            UserAccountObject account = session.getUsers().getCurrentAccount(accountId);
            if (account != null) {
                items.add(account.getName());
            }
            items.add(getString(R.string.home_account_id) + " " + accountId);
        }
        rowsAdapter.clear();
        rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.home_account_header)), items));
    }

    private static class TextPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setFocusable(true);
            view.setBackgroundResource(R.drawable.account_card_background);
            view.setTextColor(parent.getContext().getColorStateList(R.color.account_card_text));
            view.setTextSize(20);
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText((String) item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
