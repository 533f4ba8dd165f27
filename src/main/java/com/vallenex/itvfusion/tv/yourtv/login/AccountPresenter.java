/*
 * Presents user accounts as cards inflated from account_card. Each holder keeps the bound account,
 * so the click, key and focus listeners, set once at creation, act on whichever account is bound
 * at the time. On a real account, D-pad down shows the settings view and up hides it. Losing focus
 * or rebinding always hides it. A click reports the account together with whether the settings
 * were showing.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnAccountSelectedListener;

/**
 * An account card: the name and, when the account asks for it, "PIN". On a real account D-pad
 * down shows the card's settings and up hides them; a click chooses the account or, while shown,
 * its settings. The "add user" entry (empty account id) has no settings.
 */
public class AccountPresenter extends Presenter {
    /**
     * Used only as the inflation context for the cards.
     */
    private final FragmentActivity activity;
    private final OnAccountSelectedListener listener;

    public AccountPresenter(FragmentActivity activity, OnAccountSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    static class CardViewHolder extends Presenter.ViewHolder {
        final TextView name;
        final TextView pinRequired;
        final TextView settings;
        /**
         * Null between unbind and the next bind; every listener checks it before acting.
         */
        UserAccountObject account;

        CardViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.account_name);
            pinRequired = view.findViewById(R.id.account_pin_required);
            settings = view.findViewById(R.id.account_settings);
        }

        /**
         * The view's visibility is the only record of whether the settings are showing.
         */
        boolean isSettingsVisible() {
            return settings.getVisibility() == View.VISIBLE;
        }

        void showSettings(boolean show) {
            // INVISIBLE rather than GONE keeps the settings' layout space, so showing them does
            // not resize the card.
            settings.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.account_card, parent, false);
        CardViewHolder holder = new CardViewHolder(view);
        view.setOnClickListener(v -> {
            // A click on an unbound holder does nothing.
            if (holder.account != null) {
                listener.onAccountClicked(holder.account, holder.isSettingsVisible());
            }
        });
        view.setOnKeyListener((v, keyCode, event) -> {
            // The add-user entry and unbound cards pass every key on, so the D-pad moves focus
            // normally.
            if (holder.account == null || TextUtils.isEmpty(holder.account.getAccountId())) {
                return false;
            }
            boolean show = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            // The key is consumed only when it changes the state: down while hidden shows the
            // settings, while down when they already show falls through and moves focus. Up while
            // showing hides them, while up when hidden falls through.
            if ((show || keyCode == KeyEvent.KEYCODE_DPAD_UP) && holder.isSettingsVisible() != show) {
                // Only the press toggles; by the time the release arrives the state already
                // matches, so the release is not consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    holder.showSettings(show);
                }
                return true;
            }
            return false;
        });
        view.setOnFocusChangeListener((v, hasFocus) -> {
            // Leaving the card hides its settings, so a later click on it picks the account again.
            if (!hasFocus) {
                holder.showSettings(false);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        CardViewHolder holder = (CardViewHolder) viewHolder;
        UserAccountObject account = (UserAccountObject) item;
        holder.account = account;
        holder.name.setText(account.getName());
        // An empty account id marks the add-user entry, which never shows the PIN label.
        boolean addUser = TextUtils.isEmpty(account.getAccountId());
        holder.pinRequired.setVisibility(!addUser && account.isLoginRequired() ? View.VISIBLE : View.GONE);
        // A recycled holder may still show the settings opened for its previous account.
        holder.showSettings(false);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((CardViewHolder) viewHolder).account = null;
    }
}
