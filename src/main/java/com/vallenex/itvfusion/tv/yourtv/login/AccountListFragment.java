/*
 * Shows a leanback account-selection screen: one horizontal row of account cards, plus an "add
 * user" card while there are fewer than six accounts. From this row it drives login, account
 * creation, editing and deletion. onStart picks one of three paths: auto-login, waiting for
 * internet, or recreating a session for the account that was logged in when the screen was opened
 * as an overlay. Most actions go through sessionAndRequestAccountsFor, which opens a session for
 * an account id, refetches the list, rebuilds the row and then runs a continuation. The final
 * choice is handed to the hosting SingleActivity through login and its select-account promise,
 * while resync commands and connectivity changes re-trigger the same request or auto-login.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.BackNavigation;
import com.vallenex.itvfusion.tv.yourtv.CheckLoginPINFragment;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.login.user.AddUserErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginCheckMasterPINFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnAccountSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnWizardFinishListener;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * PIN dialogs, the user wizard, account cards, resync commands, connectivity changes and the back
 * key all call back into this one fragment through these interfaces, so they all share its fields.
 */
public class AccountListFragment extends BrandedSupportFragment implements OnPinConfirmationListener, OnWizardFinishListener, OnAccountSelectedListener, OnResyncCommandReceivedListener,
        ConnectionListener, BackNavigation {
    /**
     * Tag under which the loading overlay is added to the activity's fragment manager;
     * showLoadingFragment and hideLoadingFragment look it up by this tag so only one spinner
     * exists at a time.
     */
    private static final String ACCOUNT_LOADING_TAG = "AccountListFragmentLoading";
    /**
     * Caps both the number of cards used for the row width and the add-user card: at six accounts
     * no add-user card is appended.
     */
    private static final int MAX_USERS_COUNT = 6;
    public static final String TAG = "AccountListFragment";

    private ConstraintLayout parentView;
    private FrameLayout accountsView;
    private ItvSession session;
    private UserAccountObject currentUser;
    private AccountListRowPresenter accountRowPresenter;
    /**
     * Working copy of the accounts shown in the row, possibly ending with an add-user placeholder
     * whose account id is empty; index 0 is treated as the primary account throughout.
     */
    private List<UserAccountObject> mAccounts;
    private CustomObjectAdapter mCustomAccountAdapter;
    /**
     * Set after an account is created so that the next login wipes the session's cached users
     * before handing over to the activity.
     */
    private boolean wipeAccounts;
    /**
     * Passed to session.requestAccounts and reset right after each request, so only the first
     * request after onStart or a resync is forced.
     */
    private boolean mForceRequestAccounts;
    /**
     * True while the first start waits for connectivity; onConnectionChanged auto-logs in only
     * while it is set, and login, autoLogin, onStop and the timeout runnable clear it.
     */
    private boolean autoLoginOnInternet = false;
    private SwitchCompat switchDoNotShowThisScreen;
    private TextView deviceId;
    /**
     * At most one accounts request is outstanding; a new request cancels the previous one, and so
     * does onDestroyView.
     */
    private Promise<Pair<ItvSession.LoginData, List<UserAccountObject>>> requestAccountsPromise;

    public static final String USER_ID_TO_BE_DELETED = "userIdToBeDeleted";
    private boolean subAccountsEnabled;
    private boolean autoProvisionWithAccountId;
    private boolean disableRequiresPin; // flag to disable requires pin  for sub accounts

    /**
     * Row view holder created by hand in setupAccountView, since the row presenter is used
     * standalone instead of inside a rows fragment.
     */
    private Presenter.ViewHolder viewHolder;

    public static final String KEY_INITIAL_LOGGED_ACCOUNT_ID = "initialLoggedUserAccountId";
    public static final String TAG_ON_TOP_BACKSTACK_ENTRY = "accountsListOnTop";
    public static final String KEY_DO_NOT_FORCE_REQUEST_ACCOUNT = "initiallyDoNotForceRequestAccount";
    /**
     * Read from the arguments and consumed by the first onStart only, so that start skips the
     * forced accounts request.
     */
    private boolean initiallyDoNotForceRequestAccount;

    // skip auto-login on start unless auto-login of the last logged account is enabled
    public static final String KEY_SKIP_AUTOLOGIN_ON_START = "skipAutologinOnStart";
    private boolean skipAutologinOnStart;

    // account that was logged in when this screen was opened, empty when opened on startup
    private String initialLoggedUserAccountId;

    // true until the first onStart
    private boolean isInitialStart = true;

    /**
     * Latest resync command; it is replayed to the activity after a login and cleared whenever an
     * accounts request finishes, successfully or not.
     */
    private StbManager.ResyncCommand mResyncCommand;

    /**
     * Runs RESYNC_DELAY after a resync command and forces a fresh fetch keyed by the first account
     * that getAccounts returns (session cache or the user_accounts argument), not by the selected
     * user.
     */
    private Runnable mAutoLoginForceRequestAccountsRunnable = new Runnable() {
        @Override
        public void run() {
            mForceRequestAccounts = true;
            sessionAndRequestAccountsFor(getAccounts().get(0).getAccountId(), null);
        }
    };

    /**
     * Posted 8000 ms after a first start without internet; if no connection has triggered
     * autoLogin by then, it stops waiting and removes the spinner.
     */
    private Runnable cancelWaitInternetRunnable = () -> {
        if (isAdded() && autoLoginOnInternet) {
            autoLoginOnInternet = false;
            hideLoadingFragment();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional: without a bundle the screen forces requests, allows auto-login
        // and runs in startup mode with no initial user.
        initiallyDoNotForceRequestAccount = getArguments() != null ? getArguments().getBoolean(KEY_DO_NOT_FORCE_REQUEST_ACCOUNT) : false;
        skipAutologinOnStart = getArguments() != null ? getArguments().getBoolean(KEY_SKIP_AUTOLOGIN_ON_START) : false;
        initialLoggedUserAccountId = getArguments() != null ? getArguments().getString(KEY_INITIAL_LOGGED_ACCOUNT_ID) : null;
        session = ItvSession.getInstance();
        subAccountsEnabled = getResources().getBoolean(R.bool.support_subaccounts);
        autoProvisionWithAccountId = getResources().getBoolean(R.bool.auto_provision_with_account_id);
        disableRequiresPin = getResources().getBoolean(R.bool.disable_requires_pin_on_sub_account_selection);
        // Fills mAccounts before the view exists, because setupAccountView and getLayoutParams
        // size the row from it.
        updateAccount(getAccounts());
        if (getActivity() != null) {
            // Registered for the whole fragment lifetime (removed in onDestroy, not
            // onDestroyView), so it can fire while the view is gone; it recreates the initial
            // user's session when this screen returns to the top of the back stack.
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = (ConstraintLayout) inflater.inflate(R.layout.account_selection_layout, container, false);
        deviceId = parentView.findViewById(R.id.deviceId);
        deviceId.setVisibility(View.VISIBLE);

        switchDoNotShowThisScreen = parentView.findViewById(R.id.switchDoNotShowThisScreen);

        // The title view comes from BrandedSupportFragment; the cast below requires the inflated
        // title to be a BadgeTitleView, otherwise it throws ClassCastException.
        installTitleView(inflater, parentView, savedInstanceState);
        BadgeTitleView titleView = (BadgeTitleView) getTitleView();
        titleView.showTitle(true);

        setTitle(getString(R.string.account_selection_fragment_title));
        setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));

        // Must run after switchDoNotShowThisScreen is found and the title view is installed,
        // because getLayoutParams constrains the row to both of their ids.
        setupAccountView();
        Button buttonSettings = parentView.findViewById(R.id.button_settings);
        Activity activity = getActivity();
        // The settings button is only made visible and wired here when Wi-Fi settings can be
        // opened on this device.
        if (TvUtils.canOpenWiFiSettings(activity)) {
            buttonSettings.setVisibility(View.VISIBLE);
            buttonSettings.setOnClickListener(v -> TvUtils.openWiFiSettings(activity));
        }

        initShowSwitchUserScreenToggle();

        return parentView;
    }

    /**
     * Called only from a successful accounts request, because the device id comes from session
     * data that exists only after a session has been created; isAdded guards getString.
     */
    private void updateDeviceId() {
        SessionDataManager sessionDataManager = session.getSessionData();
        if (sessionDataManager != null && isAdded()) {
            String text = getString(R.string.login_device_id) + " " + sessionDataManager.getDeviceId();
            deviceId.setText(text);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In overlay mode, selection is forced on the row's focus; on startup only currentUser is
        // resolved and the row is not moved.
        selectLastLoggedUser(!TextUtils.isEmpty(initialLoggedUserAccountId));
        AnalyticsEventListenerImpl.screenPresented("SelectUser");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start forces the accounts request, except the first start when the arguments asked
        // not to.
        mForceRequestAccounts = true;
        if ( initiallyDoNotForceRequestAccount){
            initiallyDoNotForceRequestAccount = false;
            mForceRequestAccounts = false;
        }

        // Overlay mode acts only on the first start: it either deletes the passed user or
        // recreates a session for the initial user. Later starts, such as returning from a dialog,
        // change nothing here.
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            if (isInitialStart) {
                // getArguments is non-null here because initialLoggedUserAccountId can only be
                // non-empty when it was read from the arguments.
                String userIdToBeDeleted = getArguments().getString(USER_ID_TO_BE_DELETED);
                if (!TextUtils.isEmpty(userIdToBeDeleted)) {
                    deleteUser(userIdToBeDeleted);
                } else {
                    // recreate session and request accounts again for the initial user
                    sessionAndRequestAccountsFor(initialLoggedUserAccountId, null);
                }
            }
        } else {
            if (SharedUtils.isConnectedToInternet(AndroidTvApp.getInstance())) {
                // Startup mode with internet: auto-login runs unless the skip flag is set, and the
                // skip flag is overridden when auto-login of the last logged account is enabled.
                if (!skipAutologinOnStart || LoginUtils.isAutoLoginLastLoggedAccount(SingleActivity.getLoginPreferences(getActivity()))){
                    autoLogin();
                }
            } else {
                // Without internet only the first start waits: the spinner is shown,
                // onConnectionChanged will call autoLogin, and the timeout runnable gives up after
                // 8000 ms.
                if (isInitialStart) {
                    autoLoginOnInternet = true;
                    showLoadingFragment();
                    getView().postDelayed(cancelWaitInternetRunnable, 8000);
                }
            }
        }
        // Cleared after the branches above, so both isInitialStart checks see true only during the
        // first onStart.
        isInitialStart = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the layout focus again on resume so D-pad navigation lands in this screen.
        if (!parentView.hasFocus()) {
            parentView.requestFocus();
        }
    }

    @Override
    public void onStop() {
        // Stops the waiting state and drops pending runnables so no auto-login or forced fetch
        // fires while stopped. The resync listener is removed here and added back by
        // subscribeForResync after the next successful request.
        autoLoginOnInternet = false;
        getView().removeCallbacks(mAutoLoginForceRequestAccountsRunnable);
        getView().removeCallbacks(cancelWaitInternetRunnable);
        try {
            StbManager.getInstance().removeOnResyncCommandReceivedListener();
        } catch (java.lang.InstantiationException e) {
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late result from updating views that no longer exist.
        cancelRequestAccountsPromise();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        }
        super.onDestroy();
    }

    /**
     * Uses the row presenter standalone: it creates a view holder inside the frame, binds a
     * ListRow backed by the custom adapter, then adds the holder's view to the frame.
     */
    private void setupAccountView() {
        accountsView = parentView.findViewById(R.id.accounts_view);
        accountsView.setLayoutParams(getLayoutParams(parentView));
        accountRowPresenter = new AccountListRowPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false);

        accountRowPresenter.setShadowEnabled(false);
        accountRowPresenter.setSelectEffectEnabled(true);
        viewHolder = accountRowPresenter.onCreateViewHolder(accountsView);
        mCustomAccountAdapter = new CustomObjectAdapter(new AccountPresenter(getActivity(), this));
        ListRow row = new ListRow(null, mCustomAccountAdapter);

        accountRowPresenter.onBindViewHolder(viewHolder, row);
        mCustomAccountAdapter.replaceAll(mAccounts);
        accountsView.addView(viewHolder.view);
    }

    /**
     * Width fits at most six cards. Example: three accounts plus the add-user card give 4 items,
     * so width = 4 × card width + 5 × spacing + 2 × padding. Height wraps content, and the row is
     * constrained between the title and the switch and centred horizontally.
     */
    private ConstraintLayout.LayoutParams getLayoutParams(ConstraintLayout rootView) {
        int itemSpacing = (int) getResources().getDimension(R.dimen.lb_browse_item_horizontal_spacing);
        int itemWidth = (int) getResources().getDimension(R.dimen.account_card_width);
        int paddingLayout = (int) getResources().getDimension(R.dimen.grid_browse_padding_start);
        int itemsCount = mAccounts.size() > MAX_USERS_COUNT ? MAX_USERS_COUNT : mAccounts.size();

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(itemWidth * itemsCount +
                itemSpacing * (itemsCount + 1) + paddingLayout * 2, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.bottomToTop = switchDoNotShowThisScreen.getId();
        params.topToBottom = getTitleView().getId();
        params.startToStart = rootView.getId();
        params.endToEnd = rootView.getId();
        return params;
    }

    /**
     * Does nothing once instance state is saved, so no fragment transactions run too late.
     * Otherwise the order is: remove the spinner, wipe the cached users if needed, mark an account
     * as selected, save the login data in overlay mode, ask the activity to log in, resolve the
     * select-account promise with currentUser, then replay any pending resync command.
     */
    private void login(boolean autoLoginAccount) {
        if (isStateSaved()) {
            return;
        }
        autoLoginOnInternet = false;
        hideLoadingFragment();
        if (wipeAccounts) {
            session.getUsers().wipeAccounts();
            wipeAccounts = false;
        }
        if (getActivity() != null) {
            SingleActivity activity = (SingleActivity) getActivity();
            activity.setAccountSelected(true);
            if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
                // Only in overlay mode is the chosen login data persisted before the activity logs
                // in.
                session.saveLoginData(getLoginData());
            }
            activity.login(getLoginData(), initialLoggedUserAccountId, autoLoginAccount, false);
            activity.getSelectAccountPromise().resolve(Promise.forValue(currentUser));

            if (mResyncCommand != null) {
                activity.onResyncCommandReceived(mResyncCommand);
                mResyncCommand = null;
            }

        }
    }

    /**
     * Prefers the session's cached accounts and falls back to parsing the "user_accounts" argument
     * JSON; if parsing throws JSONException, it logs and returns null.
     */
    private List<UserAccountObject> getAccounts() {
        List<UserAccountObject> accounts = session.getUsers().getAccounts();
        if (accounts == null) {
            try {
                String userAccountData = getArguments().getString("user_accounts", null);
                accounts = UserAccountObject.parseFromJSONArray(new JSONArray(userAccountData), true);
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        return accounts;
    }

    /**
     * An existing currentUser wins over the "lastSuccessfulLogin" argument. The match is looked up
     * in mAccounts, its index is clamped to the adapter size, and otherwise the first account is
     * used. The force flag decides whether the row focus also moves.
     */
    private void selectLastLoggedUser(boolean force) {
        UserAccountObject lastLoggedUser = null;
        String userId = getArguments().getString("lastSuccessfulLogin", null);
        UsersDataManager usersDataManager = session.getUsers();

        if (userId != null && usersDataManager.areAccountsAvailable()) {
            lastLoggedUser = usersDataManager.getCurrentAccount(userId);
        }

        if (currentUser != null) {
            lastLoggedUser = currentUser;
        }

        if (lastLoggedUser != null && mAccounts != null) {
            for (int i = 0; i < mAccounts.size(); i++) {
                if (mAccounts.get(i).getAccountId().equals(lastLoggedUser.getAccountId())) {
                    // Example: a match at index 3 while the adapter holds 3 items gives position
                    // 2, the last card.
                    int position = (i > mCustomAccountAdapter.size() - 1) ? mCustomAccountAdapter.size() - 1 : i;
                    if (force) {
                        selectAccountIndex(position);
                    }
                    currentUser = mAccounts.get(position);
                    break;
                }
            }
        }

        // No remembered or matching user: fall back to the primary account at index 0.
        if (currentUser == null) {
            if (force) {
                selectAccountIndex(0);
            }
            currentUser = mAccounts.get(0);
        }
    }

    /**
     * Combines fixed values from the launch arguments with currentUser's id and password, so
     * currentUser must be set before this is called.
     */
    private ItvSession.LoginData getLoginData() {
        Bundle args = getArguments();
        return new ItvSession.LoginData(args.getString("server_url"), currentUser.getAccountId(),
                currentUser.getPassword(), args.getString("device_name"),
                SessionDataManager.UsernameType.ACCOUNT_ID, args.getBoolean("remember_me"),
                autoProvisionWithAccountId, subAccountsEnabled);
    }

    /**
     * Auto-login needs both the "auto_login" argument and a resolved currentUser.
     */
    private boolean shouldAutoLogin(Bundle args) {
        boolean isAutoLogin = args.getBoolean("auto_login");
        return currentUser != null && isAutoLogin;
    }

    /**
     * Runs only in startup mode. It may first swap currentUser for the last logged account; with
     * "auto_login" it logs in, otherwise it opens a session for the first account so the list is
     * refreshed and the user picks a card.
     */
    private void autoLogin() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            return;
        } else {
            updateCurrentUserIfNeeded();
        }

        autoLoginOnInternet = false; //prevent auto relogin
        if (currentUser == null) {
            return;
        }
        if (shouldAutoLogin(getArguments())) {
            // Posted to the view's message queue, so login runs after the current callback returns
            // rather than inside it.
            getView().post(() -> login(false));
        } else {
            sessionAndRequestAccountsFor(getAccounts().get(0).getAccountId(), null);
        }
    }

    /**
     * Unsubscribes before cancelling so this fragment's callback is not delivered for the
     * abandoned request, then drops the reference.
     */
    private void cancelRequestAccountsPromise() {
        if (requestAccountsPromise != null) {
            requestAccountsPromise.unsubscribe(this);
            requestAccountsPromise.cancel();
            requestAccountsPromise = null;
        }
    }

    /**
     * If the deleted account is the initial one, the last-logged-user and logged-in preferences
     * are cleared, the primary account becomes current and its login data is saved. In every case
     * the list is refreshed from getAccounts.
     */
    public void onUserAccountDeleted(String accountId) {
        if (accountId != null && accountId.equals(initialLoggedUserAccountId)) {
            SharedPreferences loginPrefs = SingleActivity.getLoginPreferences(getActivity());
            LoginUtils.clearLastLoggedUser(loginPrefs);
            LoginUtils.setLoggedIn(loginPrefs, false);
            currentUser = getPrimaryAccount();
            ItvSession.LoginData ld = getLoginData();
            session.saveLoginData(ld);
        }
        updateUserAccountsList(getAccounts());
    }

    /**
     * Removal is done in a session for the primary account and uses the primary account's PIN, so
     * a primary session is opened first. On success the account leaves the session cache and the
     * list is rebuilt.
     */
    public void deleteUser(String userId) {
        sessionAndRequestAccountsFor(session.getUsers().getPrimaryAccount().getAccountId(), () -> {
            ItvEdgeManager itvEdgeManager = session.getEdgeManager();
            itvEdgeManager.removeAccountPromise(userId, session.getSessionData().getCustomerId(),
                    session.getUsers().getPrimaryAccount().getPIN()).subscribe(new Promise.UICallback<String>(AccountListFragment.this) {
                @Override
                protected void onArrival(String removedAccountId) {
                    session.getUsers().removeAccount(removedAccountId);
                    onUserAccountDeleted(userId);
                }

                @Override
                protected void onError(Exception error) {
                    ErrorActivity.showError(getActivity(), R.string.error_account_delete);
                }
            });
        });
    }

    /**
     * The order matters: rebuild mAccounts (with placeholder), resize the frame for the new count,
     * refill the adapter, then force the selection onto currentUser or the first card.
     */
    private void updateUserAccountsList(List<UserAccountObject> userAccountsList) {
        ItvLog.d(TAG, "updateUserAccountsList, userAccountsList=" + userAccountsList.size());
        updateAccount(userAccountsList);
        accountsView.setLayoutParams(getLayoutParams(parentView));
        mCustomAccountAdapter.replaceAll(mAccounts);
        selectLastLoggedUser(true);
    }

    /**
     * Only overlay mode has an initial account to refresh; in startup mode this does nothing.
     */
    public void tryRefreshAccounts() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            sessionAndRequestAccountsFor(initialLoggedUserAccountId, null);
        }
    }

    /**
     * Builds login data from the arguments and currentUser, but with the address composed by
     * makeAddress and with the given account id. It then shows the spinner, replaces any
     * outstanding request, and starts a new one with the current force flag. On success it
     * rebuilds the list, re-subscribes for resync, updates the device id and runs
     * onSuccessRunnable.
     */
    private void sessionAndRequestAccountsFor(String accountId, final Runnable onSuccessRunnable) {
        ItvSession.LoginData loginData = getLoginData();
        loginData = new ItvSession.LoginData(ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https), accountId, loginData.password, loginData.device, loginData.type, loginData.remember,
                loginData.autoProvision, loginData.subAccountsEnabled);
        showLoadingFragment();
        cancelRequestAccountsPromise();
        requestAccountsPromise = session.requestAccounts(loginData, mForceRequestAccounts);
        requestAccountsPromise.subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(AccountListFragment.this) {
            @Override
            protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> result) {
                ItvLog.d(TAG, "sessionAndRequestAccountsFor onArrival");
                mResyncCommand = null;
                hideLoadingFragment();
                updateUserAccountsList(result.second);
                subscribeForResync();
                updateDeviceId();
                if (onSuccessRunnable != null) {
                    onSuccessRunnable.run();
                }
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "sessionAndRequestAccountsFor onError cause=" + error);
                mResyncCommand = null;
                hideLoadingFragment();
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    SingleActivity singleActivity = ((SingleActivity) activity);
                    // Error handling depends on the situation. With no accounts at all it fails
                    // the select-account promise and restarts the activity. Offline it shows the
                    // no-internet screen. On a forced-update error it restarts the activity in
                    // overlay mode or shows the update screen on startup. Anything else shows the
                    // generic error fragment.
                    if (getAccounts() == null || getAccounts().size() == 0) {
                        singleActivity.getSelectAccountPromise().resolve(Promise.forError(error));
                        singleActivity.restartActivity(R.string.error_accounts_load);
                    } else {
                        if (!SharedUtils.isConnectedToInternet(activity)) {
                            singleActivity.showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
                        } else {
                            String error_message = EdgeCommError.getMessageForError(error);
                            if (singleActivity.isForceAppUpdateError(error_message )) {
                                if (!TextUtils.isEmpty(initialLoggedUserAccountId)){
                                    singleActivity.restartActivityAndForgetHome();
                                } else {
                                    singleActivity.showUpdateScreen(error);
                                }
                            } else {
                                showError(R.string.error_accounts_load);
                            }
                        }
                    }
                }
            }

        });
        // Runs synchronously right after subscribing, so only this one request used the forced
        // flag.
        mForceRequestAccounts = false;
    }

    /**
     * Closes the whole stack of guided-step dialogs (PIN checks) that may cover this screen.
     */
    private void finishGuidedStepFragments() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        GuidedStepSupportFragment guidedStepFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        if (guidedStepFragment != null) {
            guidedStepFragment.finishGuidedStepSupportFragments();
        }
    }

    /**
     * The PIN was confirmed: close the dialogs, then log in as currentUser.
     */
    @Override
    public void onSuccess() {
        finishGuidedStepFragments();
        login(false);
    }

    /**
     * Skips adding a PIN dialog when one is already the current guided step, so repeated clicks do
     * not stack dialogs.
     */
    private void checkPin() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        GuidedStepSupportFragment guidedStepFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        if (!(guidedStepFragment instanceof CheckLoginPINFragment)) {
            GuidedStepSupportFragment.add(fm, CheckLoginPINFragment.newInstance(currentUser.getPIN(), this));
        }
    }

    /**
     * Copies the list and appends the add-user placeholder only for 1 to 5 accounts; an empty list
     * gets no placeholder. Example: 2 accounts give 3 items, 6 give 6. Old and new sizes are then
     * compared.
     */
    private void updateAccount(List<UserAccountObject> userAccounts) {
        List<UserAccountObject> old = mAccounts;
        mAccounts = (userAccounts != null) ? new ArrayList<>(userAccounts) : new ArrayList<>();
        if (mAccounts.size() < MAX_USERS_COUNT && mAccounts.size() > 0) {
            mAccounts.add(getAddUserButton());
        }
        selectFistItemOnDeletion(old, mAccounts);
    }

    /**
     * Both lists may include the placeholder; when the new list is shorter (for example after a
     * deletion), focus moves to the first card.
     */
    private void selectFistItemOnDeletion(List<UserAccountObject> oldData, List<UserAccountObject> newData) {
        if (oldData != null && newData != null && oldData.size() > 0 && newData.size() > 0) {
            if (oldData.size() > newData.size()) {
                selectAccountIndex(0);
            }
        }
    }

    /**
     * Runs leanback's select-item task directly on the row view holder that the presenter created.
     */
    private void selectAccountIndex(int position) {
        ItvLog.d(TAG, "selectAccountIndex(): " + position);
        new ListRowPresenter.SelectItemViewHolderTask(position).run(accountRowPresenter.getCreatedRowViewHolder());
    }

    /**
     * The placeholder carries only a name; its empty account id is how onAccountClicked, onFinish
     * and addNewAccountToList tell it apart from real accounts.
     */
    private UserAccountObject getAddUserButton() {
        UserAccountObject addObject = new UserAccountObject();
        addObject.setName(getString(R.string.add_user));
        return addObject;
    }

    /**
     * The creation wizard is gated by the primary account's PIN at index 0 and receives this
     * fragment as its finish listener.
     */
    private void showUserCreationWizard() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        GuidedStepSupportFragment.add(fm, LoginCheckMasterPINFragment.newInstance(mAccounts.get(0).getPIN(), null, this, mAccounts, getInitialDefaultUser()));
    }

    /**
     * Builds a new UserAccountObject from the primary account (with the constructor's flag set to
     * true), or returns null for an empty list.
     */
    private UserAccountObject getInitialDefaultUser() {
        return (mAccounts != null && mAccounts.size() > 0) ? new UserAccountObject(mAccounts.get(0), true) : null;
    }

    /**
     * Creates the wizard's account on the backend with the primary PIN. On success the list is
     * rebuilt with the new account last, the row is resized and refilled, and the new card becomes
     * current.
     */
    @Override
    public void onFinish(UserAccountObject newAccount) {
        showLoadingFragment();
        ItvEdgeManager itvEdgeManager = session.getEdgeManager();
        itvEdgeManager.addAccountPromise(newAccount, mAccounts.get(0).getPIN())
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo addedAccount) {
                        addNewAccountToList(addedAccount);
                        accountsView.setLayoutParams(getLayoutParams(parentView));
                        mCustomAccountAdapter.replaceAll(mAccounts);
                        // the last item may be the "add user" button, which has no account id
                        int position = TextUtils.isEmpty(mAccounts.get(mAccounts.size() - 1).getAccountId()) ? mAccounts.size() - 2
                                : mAccounts.size() - 1;
                        currentUser = mAccounts.get(position);
                        int finalPosition = position;
                        // Posted so the selection happens after the adapter has rebound the
                        // replaced items.
                        accountsView.post(() -> { selectAccountIndex(finalPosition); });

                        // Forces the next login to wipe the cached users so they are reloaded with
                        // the new account.
                        wipeAccounts = true;
                        try {
                            // Stores only real accounts, without the placeholder, into
                            // "user_accounts" so that getAccounts' fallback also contains the new
                            // account.
                            JSONArray userAccountsJson = TextUtils.isEmpty(mAccounts.get(mAccounts.size() - 1).getAccountId()) ? ItvList
                                    .toJSONArray(mAccounts.subList(0, mAccounts.size() - 1)) : ItvList.toJSONArray(mAccounts);
                            Bundle args = getArguments();
                            args.putString("user_accounts", userAccountsJson.toString());
                            setArguments(args);
                        } catch (JSONException e) {
                        }
                        session.getUsers().addAccount(addedAccount);
                        hideLoadingFragment();
                    }

                    @Override
                    protected void onError(Exception error) {
                        hideLoadingFragment();
                        showError(R.string.error_account_create);
                    }
                });
    }

    @Override
    public boolean shouldShowRatingsScreens() {
        return getResources().getBoolean(R.bool.show_ratings_in_add_user_flow);
    }

    /**
     * Subscribes only when session data reports MSCS: it makes sure the STB manager exists, then
     * registers this fragment for resync commands and the session's EAS controller for EAS
     * commands. If getInstance throws InstantiationException, no listener is set.
     */
    private void subscribeForResync() {
        ItvLog.d(TAG, "subscribeForResync");
        ItvSession session = ItvSession.getInstance();
        SessionDataManager mSessionDataManager = session.getSessionData();
        ItvEdgeManager itvEdgeManager = ItvSession.getInstance().getEdgeManager();

        if (mSessionDataManager != null && mSessionDataManager.hasMSCS()) {
            try {
                SingleActivity.ensureStbManager(getActivity(), mSessionDataManager, itvEdgeManager);
                StbManager stbManager = StbManager.getInstance();
                stbManager.setOnResyncCommandReceivedListener(this);
                stbManager.setOnEASCommandReceivedListener(session.getEasController());
                ItvLog.d(TAG, "subscribeForResync success");
            } catch (java.lang.InstantiationException ignore) {
            }
        }
    }

    /**
     * Index 0 of mAccounts is treated as the primary account; an empty list throws here.
     */
    private UserAccountObject getPrimaryAccount() {
        return mAccounts.get(0);
    }

    private String getPrimaryAccountId() {
        return getPrimaryAccount().getAccountId();
    }

    /**
     * The account of the live session, which can differ from currentUser, the card last chosen on
     * this screen.
     */
    private String getLoggedUserAccountId() {
        return session.getSessionData().getAccountId();
    }

    private void processLoginPrimaryUser(Runnable onSuccessRunnable) {
        String accountId = getPrimaryAccountId();
        sessionAndRequestAccountsFor(accountId, onSuccessRunnable);
    }

    /**
     * In overlay mode, when the live session belongs to a non-primary account and the click opens
     * settings or the add-user card, a primary-account session is opened first and the click is
     * processed afterwards.
     */
    @Override
    public void onAccountClicked(final UserAccountObject userAccountObject, final boolean settingsVisible) {
        final boolean addUser = TextUtils.isEmpty(userAccountObject.getAccountId());
        if ( !TextUtils.isEmpty(initialLoggedUserAccountId)
                && !getPrimaryAccountId().equals(getLoggedUserAccountId())
                && (settingsVisible || addUser)){
            processLoginPrimaryUser(new Runnable() {
                @Override
                public void run() {
                    processAccountItemClick(userAccountObject, settingsVisible);
                }
            });
        } else {
            processAccountItemClick(userAccountObject, settingsVisible);
        }
    }

    /**
     * The placeholder always counts as a change. A new session is opened when the account changed
     * while the current one isn't primary, or when no edge session exists. Example: current
     * sub-account B and click on C opens a primary session first; clicking B again with a live
     * session goes straight through.
     */
    private void processAccountItemClick(UserAccountObject userAccountObject, boolean settingsVisible) {
        String newAccountId = userAccountObject.getAccountId();
        // check if the account has changed
        boolean accountChanged = (currentUser == null || !TextUtils.equals(newAccountId, currentUser.getAccountId()) ||
                TextUtils.isEmpty(newAccountId));
        boolean currentAccountIsPrimary = currentUser != null && TextUtils.equals(currentUser.getAccountId(), getPrimaryAccountId());
        if ((accountChanged && !currentAccountIsPrimary) || session.getEdgeManager() == null || session.getEdgeManager().getSessionResult() == null) {
            final String sessionAccountId = accountChanged ? getPrimaryAccountId() : newAccountId;
            sessionAndRequestAccountsFor(sessionAccountId, () -> processAccountItemClickWithSession(userAccountObject, settingsVisible));

        } else {
            processAccountItemClickWithSession(userAccountObject, settingsVisible);
        }
    }

    /**
     * The placeholder opens the wizard; settings open the main or sub-account editor depending on
     * index 0. A plain click on the initial account while its session is live just closes the
     * overlay. Otherwise accounts that need login get a PIN check unless that is disabled, and the
     * rest log in directly.
     */
    private void processAccountItemClickWithSession(UserAccountObject userAccountObject, boolean settingsVisible) {
        currentUser = userAccountObject;
        boolean newUser = TextUtils.isEmpty(userAccountObject.getAccountId());
        if (newUser) {
            showUserCreationWizard();
        } else if (settingsVisible) {
            if (mAccounts.indexOf(currentUser) == 0) {
                editMainAccount();
            } else {
                editSubAccount();
            }
        } else {
            if (!TextUtils.isEmpty(initialLoggedUserAccountId)
                    && currentUser != null
                    && initialLoggedUserAccountId.equals(currentUser.getAccountId())
                    && initialLoggedUserAccountId.equals(getLoggedUserAccountId())) {
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    ((SingleActivity) activity).backFromAccountsListOnTop(true);
                }
            } else {
                if (currentUser.isLoginRequired() && !disableRequiresPin) {
                    checkPin();
                } else {
                    login(false);
                }
            }
        }
    }

    /**
     * Removes placeholders (empty id) before appending, so updateAccount can put a single
     * placeholder back at the end if there is room.
     */
    private void addNewAccountToList(UserAccountObject newAccount) {
        List<UserAccountObject> accounts = new ArrayList<>();
        for (UserAccountObject accountObject : mAccounts) {
            if (!TextUtils.isEmpty(accountObject.getAccountId())) {
                accounts.add(accountObject);
            }
        }
        accounts.add(newAccount);
        updateAccount(accounts);
    }

    /**
     * Uses commitAllowingStateLoss because it is called from async callbacks that may arrive after
     * state is saved.
     */
    private void hideLoadingFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(ACCOUNT_LOADING_TAG);
            if (f != null) {
                fm.beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }
    }

    /**
     * The spinner replaces whatever sits in choose_account_view, the same container the error
     * fragment uses, so an error replaces the spinner.
     */
    private void showLoadingFragment() {
        if (!isLoadingShowing()) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.choose_account_view, LoadingFragment.newInstance(false), ACCOUNT_LOADING_TAG)
                    .commitAllowingStateLoss();
        }
    }

    private boolean isLoadingShowing() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(ACCOUNT_LOADING_TAG);
            return f != null;
        }
        return false;
    }

    private void showError(int errorMessageId) {
        final Fragment fragment = AddUserErrorFragment.newInstance(errorMessageId);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.choose_account_view, fragment, "AddUserErrorFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Editing the main account is gated by currentUser's own PIN, which here is the primary
     * account's.
     */
    private void editMainAccount() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        GuidedStepSupportFragment.add(fm,
                LoginCheckMasterPINFragment.newInstance(currentUser.getPIN(), currentUser, null, mAccounts, getInitialDefaultUser()));
    }

    /**
     * Login-required sub-accounts are gated by the primary PIN; other sub-accounts open profile
     * settings directly, with the primary PIN handed on.
     */
    private void editSubAccount() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (currentUser.isLoginRequired()) {
            GuidedStepSupportFragment.add(fm,
                    LoginCheckMasterPINFragment.newInstance(mAccounts.get(0).getPIN(),
                            currentUser, null, mAccounts, getInitialDefaultUser()));
        } else {
            GuidedStepSupportFragment.add(fm, ProfileSettingsFragment.newInstance(currentUser, mAccounts.get(0).getPIN(), mAccounts));
        }
    }

    /**
     * Re-runs the startup auto-login decision; in overlay mode this returns immediately.
     */
    public void refresh() {
        autoLogin();
    }

    /**
     * Rebinds the same account objects after an edit without fetching from the backend.
     */
    public void reloadUserDataOnEdit(){
        mCustomAccountAdapter.replaceAll(mAccounts);
    }

    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand command) {
        ItvLog.d(TAG, "Resync command received: " + command.toString());
        // Only GENERAL, DEVICE and ACCOUNT commands are kept and trigger a debounced forced fetch.
        // Without a view the command is still kept and replayed after the next login.
        switch (command.getType()) {
            case GENERAL:
            case DEVICE:
            case ACCOUNT:
                mResyncCommand = command;
                if (getView() != null) {
                    // if several resync commands are received, only the latest one is processed after the delay
                    getView().removeCallbacks(mAutoLoginForceRequestAccountsRunnable);
                    getView().postDelayed(mAutoLoginForceRequestAccountsRunnable, ItvSession.RESYNC_DELAY);
                }
                break;
            default:
                // not handled
                break;
        }
    }

    @Override
    public void onConnectionChanged(boolean hasConnection) {
        // Acts only while the first start is still waiting for internet; once autoLogin runs, the
        // flag is cleared, so later connection changes are ignored.
        if (isAdded() && autoLoginOnInternet && hasConnection) {
            autoLogin();
        }
    }

    /**
     * Only in overlay mode is back consumed. If the session moved to another account, it logs back
     * in as the initial account (with autoLoginAccount true when that account is primary). If the
     * initial account is gone, back is swallowed; otherwise the overlay simply closes. Startup
     * mode returns false so the host handles back.
     */
    @Override
    public boolean handleBackKey() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            boolean currentUserChanged = !isSessionWithInitialUser();

            ItvLog.d(TAG, "handleBackKey currentUserChanged=" + currentUserChanged + ", currentUser.getAccountId()=" + getLoggedUserAccountId() + ", initialLoggedUserAccountId="
                    + initialLoggedUserAccountId);

            if (currentUserChanged && mAccounts != null && mAccounts.size() > 0) {
                UserAccountObject initialUserAccount = findUerAccountById(mAccounts, initialLoggedUserAccountId);
                if (initialUserAccount != null) {
                    currentUser = initialUserAccount;
                    ItvLog.d(TAG, "handleBackKey login() currentUser=" + currentUser.getAccountId());

                    boolean isInitialUserPrimary = getPrimaryAccountId().equals(currentUser.getAccountId());

                    login(isInitialUserPrimary);
                } else {
                    ItvLog.d(TAG, "handleBackKey, 'initialLoggedUserAccountId' not found (probably deleted), Disable back key");
                }
                return true;
            } else {
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    ((SingleActivity) activity).backFromAccountsListOnTop(false);
                }
                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * Linear search by account id; the parameter shadows the field of the same name.
     */
    private static UserAccountObject findUerAccountById(List<UserAccountObject> mAccounts, String id) {
        if (mAccounts != null && mAccounts.size() > 0) {
            for (int i = 0; i < mAccounts.size(); i++) {
                if (mAccounts.get(i).getAccountId().equals(id)) {
                    return mAccounts.get(i);
                }
            }
        }
        return null;
    }

    /**
     * When this overlay's back-stack entry is on top again (for example after a dialog closes) and
     * the session is not for the initial account, it opens a session for that account again so the
     * live session matches the account the overlay was opened from.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentActivity activity = getActivity();
            if (activity != null && isOnTopOfBackstackWhenOpenedForExistingUser()) {
                ItvLog.d(TAG, "onBackStackChangedListener TOP fragment is current fragment opened like overlay");

                // re-create the session with the initial user
                if (!TextUtils.isEmpty(initialLoggedUserAccountId) && !isSessionWithInitialUser()) {
                    UserAccountObject initialUserAccount = findUerAccountById(mAccounts, initialLoggedUserAccountId);

                    if (initialUserAccount != null) {
                        ItvLog.d(TAG, "onBackStackChangedListener Create session again with 'initialLoggedUserAccountId'=" + initialLoggedUserAccountId);
                        sessionAndRequestAccountsFor(initialLoggedUserAccountId, () -> {
                            if (isAdded()) {
                                if (activity instanceof SingleActivity) {
                                }
                            }
                        });
                    } else {
                        ItvLog.d(TAG,
                                "onBackStackChangedListener USER NOT FOUND(probably deleted) 'initialLoggedUserAccountId'=" + initialLoggedUserAccountId);
                    }
                }
            }
        }
    };

    /**
     * True only when the top back-stack entry is named TAG_ON_TOP_BACKSTACK_ENTRY, the name used
     * when this screen is pushed as an overlay.
     */
    public boolean isOnTopOfBackstackWhenOpenedForExistingUser() {
        boolean result = false;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            int backStackEntryCount = fm.getBackStackEntryCount();
            if (backStackEntryCount > 0 && TAG_ON_TOP_BACKSTACK_ENTRY.equals(fm.getBackStackEntryAt(backStackEntryCount - 1).getName())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Indicates if the fragment was opened for switching from an already logged in user.
     */
    public boolean isWithInitialLoggedUser() {
        return !TextUtils.isEmpty(initialLoggedUserAccountId);
    }

    /**
     * Check if current loged in account is initial account
     */
    public boolean isSessionWithInitialUser() {
        return !TextUtils.isEmpty(initialLoggedUserAccountId) && initialLoggedUserAccountId.equals(getLoggedUserAccountId());
    }

    /**
     * The switch is shown only when the switch-users-on-resume feature is on and auto-login of the
     * last account is off. Its state comes from the "notShowSwitchUserScreenOnResume" default
     * preference, defaulting to a resource value, and each change is written back with apply.
     */
    private void initShowSwitchUserScreenToggle() {
        boolean switchUserScreenOnResumeEnabled = ItvSession.getInstance().isShowSwitchUsersScreenOnResumeEnabled();
        boolean autoLoginLastLoggedAccount = LoginUtils.isAutoLoginLastLoggedAccount(SingleActivity.getLoginPreferences(getActivity()));
        if (switchUserScreenOnResumeEnabled && !autoLoginLastLoggedAccount) {
            if (getActivity() != null) {
                switchDoNotShowThisScreen.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("notShowSwitchUserScreenOnResume",
                        getActivity().getResources().getBoolean(R.bool.not_switch_user_on_resume)));

                switchDoNotShowThisScreen.setOnCheckedChangeListener((compoundButton, checked) -> {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("notShowSwitchUserScreenOnResume", checked).apply();
                });
                switchDoNotShowThisScreen.setVisibility(View.VISIBLE);
            }
        } else {
            switchDoNotShowThisScreen.setVisibility(View.GONE);
        }
    }

    /**
     * When auto-login of the last logged account is enabled and that account differs from
     * currentUser, the matching entry in mAccounts becomes current; with no match, currentUser
     * stays unchanged. currentUser must already be set.
     */
    private void updateCurrentUserIfNeeded() {
        SharedPreferences loginPreferences = SingleActivity.getLoginPreferences(getActivity());
        String lastLoggedAccountId = LoginUtils.getLastLoggedAccountId(loginPreferences);
        if (LoginUtils.isAutoLoginLastLoggedAccount(loginPreferences) && !currentUser.getAccountId().equals(lastLoggedAccountId)) {
            for (UserAccountObject account : mAccounts) {
                if (account.getAccountId().equals(lastLoggedAccountId)) {
                    currentUser = account;
                    break;
                }
            }
        }
    }


}
