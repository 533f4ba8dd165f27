package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.media.tv.TvContract;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.vallenex.android.ConnectionListener;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.tvinput.ChannelSyncService;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackActivity;
import com.vallenex.itvfusion.tv.yourtv.uxbyservice.UxByService;

import org.json.JSONException;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's only main activity. It lists the backend's accounts, shows the account screen, logs the
 * chosen account in and then shows home.
 */
public class SingleActivity extends BaseTvActivity {
    private static final String TAG = "SingleActivity";
    private static final String LOGIN_PREFERENCES = "login";
    private static final String LOADING_TAG = "SingleActivityLoading";
    private static final String NO_INTERNET_TAG = "NoInternetErrorFragment";

    private Promise<UserAccountObject> selectAccountPromise = Promise.forLater();
    // true from the choice of an account until its login ends
    private boolean accountSelected;

    public static SharedPreferences getLoginPreferences(Activity activity) {
        return loginPreferences(activity);
    }

    private static SharedPreferences loginPreferences(Context context) {
        return context.getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return LoginUtils.isLoggedIn(loginPreferences(context));
    }

    // held here while the activity lives: the multiscreen manager holds it weakly
    private final OnResyncCommandReceivedListener resyncListener = this::onResyncCommandReceived;

    /** The multiscreen manager the resync and EAS listeners are set on; resyncs no screen takes come to this activity. */
    public static void ensureStbManager(Activity activity, SessionDataManager sessionData, ItvEdgeManager edgeManager) {
        StbManager.instantiate(activity);
        if (activity instanceof SingleActivity) {
            try {
                StbManager.getInstance().setMainResyncCommandReceivedListener(((SingleActivity) activity).resyncListener);
            } catch (InstantiationException ignore) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments keep their listeners only in memory, so a recreated activity starts afresh
        // instead of restoring them.
        super.onCreate(null);
        setContentView(R.layout.activity_single);
        loadAccounts();
    }

    /** Lists the accounts (of the last logged account's customer, else the device's primary one), then shows them. */
    private void loadAccounts() {
        showLoading(true);
        String lastAccountId = LoginUtils.getLastLoggedAccountId(getLoginPreferences(this));
        ItvSession.getInstance().requestAccounts(newLoginData(lastAccountId), true)
                .subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
                    @Override
                    protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> result) {
                        hideLoading();
                        showAccountList(result.second);
                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.d(TAG, "loadAccounts failed: " + error);
                        hideLoading();
                        if (!SharedUtils.isConnectedToInternet(SingleActivity.this)) {
                            showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
                        } else {
                            ErrorActivity.showError(SingleActivity.this, R.string.error_accounts_load);
                        }
                    }
                });
    }

    private ItvSession.LoginData newLoginData(String accountId) {
        return new ItvSession.LoginData(getString(R.string.server_url), accountId, null, Build.MODEL,
                SessionDataManager.UsernameType.ACCOUNT_ID, true, getResources().getBoolean(R.bool.auto_provision_with_account_id),
                getResources().getBoolean(R.bool.support_subaccounts));
    }

    private void showAccountList(List<UserAccountObject> accounts) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, newAccountListFragment(accounts, null), AccountListFragment.TAG)
                .commitAllowingStateLoss();
    }

    /** The account screen at start (initialAccountId null), or opened over home for the logged-in initialAccountId. */
    private AccountListFragment newAccountListFragment(List<UserAccountObject> accounts, String initialAccountId) {
        SharedPreferences prefs = getLoginPreferences(this);
        String lastAccountId = LoginUtils.getLastLoggedAccountId(prefs);
        Bundle args = new Bundle();
        args.putString("server_url", getString(R.string.server_url));
        args.putString("device_name", Build.MODEL);
        args.putBoolean("remember_me", true);
        args.putBoolean("auto_login", LoginUtils.isAutoLoginLastLoggedAccount(prefs) && !TextUtils.isEmpty(lastAccountId));
        args.putString("lastSuccessfulLogin", lastAccountId);
        try {
            args.putString("user_accounts", ItvList.toJSONArray(accounts).toString());
        } catch (JSONException e) {
            ItvLog.e(TAG, e.toString());
            args.putString("user_accounts", "[]");
        }
        if (initialAccountId == null) {
            // the accounts were just requested, so the screen's first request need not force it again
            args.putBoolean(AccountListFragment.KEY_DO_NOT_FORCE_REQUEST_ACCOUNT, true);
        } else {
            args.putString(AccountListFragment.KEY_INITIAL_LOGGED_ACCOUNT_ID, initialAccountId);
        }
        AccountListFragment fragment = new AccountListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAccountSelected(boolean accountSelected) {
        this.accountSelected = accountSelected;
    }

    /** Resolved by the account screen with the chosen account (or an error). */
    public Promise<UserAccountObject> getSelectAccountPromise() {
        return selectAccountPromise;
    }

    /**
     * Logs in the account that getSelectAccountPromise() brings, then opens home.
     *
     * @param initialAccountId the account logged in when the list was opened over home, empty at start
     * @param autoLoginAccount the login was not chosen on the screen (both kinds open home)
     * @param silent           no spinner while logging in
     */
    public void login(ItvSession.LoginData loginData, String initialAccountId, boolean autoLoginAccount, boolean silent) {
        ItvLog.d(TAG, "login initialAccountId=" + initialAccountId + ", autoLoginAccount=" + autoLoginAccount);
        selectAccountPromise = Promise.forLater();
        if (!silent) {
            showLoading(false);
        }
        selectAccountPromise.also(account -> ItvSession.getInstance().login(loginData, account))
                .subscribe(new Promise.UICallback<ManagerHolder>(this) {
                    @Override
                    protected void onArrival(ManagerHolder holder) {
                        hideLoading();
                        accountSelected = false;
                        managers = holder;
                        SharedPreferences prefs = getLoginPreferences(SingleActivity.this);
                        LoginUtils.setLoggedIn(prefs, true);
                        LoginUtils.setLastLoggedAccountId(prefs, holder.sessionData.getAccountId());
                        scheduleChannelSync();
                        showHome();
                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.d(TAG, "login failed: " + error);
                        hideLoading();
                        accountSelected = false;
                        Toast.makeText(SingleActivity.this, R.string.error_login, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showHome() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(AccountListFragment.TAG_ON_TOP_BACKSTACK_ENTRY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.main_container, new HomeFragment(), HomeFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Home reads the account's state when it opens, so only an open home is refreshed. An account resync goes to the
     * UI update, which compares the navigation home has (kept meanwhile) with the backend's; not during a login, which
     * loads the navigation afresh.
     */
    public void onResyncCommandReceived(StbManager.ResyncCommand command) {
        ItvLog.d(TAG, "onResyncCommandReceived " + command);
        if (command.getType() == StbManager.ResyncCommand.Type.ACCOUNT && !accountSelected) {
            ItvSession.getInstance().setEnableConfigCollection(false);
            UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC);
            UxByService.getInstance().onResyncAccountReceived(this);
            return;
        }
        Fragment home = getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        if (home instanceof HomeFragment) {
            ((HomeFragment) home).refresh();
        }
    }

    /** Starts over from the account list; messageId (0 for none) is shown first. */
    public void restartActivity(@StringRes int messageId) {
        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
        recreate();
    }

    /** Starts over as logged out. */
    public void restartActivityAndForgetHome() {
        LoginUtils.setLoggedIn(getLoginPreferences(this), false);
        recreate();
    }

    public void showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase noInternetCase) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.choose_account_view, NoInternetErrorFragment.newInstance(noInternetCase), NO_INTERNET_TAG)
                .commitAllowingStateLoss();
    }

    /** The backend's error text for an app version it no longer serves. */
    public boolean isForceAppUpdateError(String errorMessage) {
        return getString(R.string.force_app_update_error).equals(errorMessage);
    }

    public void showUpdateScreen(Exception error) {
        ItvLog.d(TAG, "app update required: " + error);
        ErrorActivity.showError(this, R.string.force_app_update);
    }

    /** Closes the account list opened over home; home stays as it was in both cases. */
    public void backFromAccountsListOnTop(boolean sameUserChosen) {
        ItvLog.d(TAG, "backFromAccountsListOnTop sameUserChosen=" + sameUserChosen);
        getSupportFragmentManager().popBackStack(AccountListFragment.TAG_ON_TOP_BACKSTACK_ENTRY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showLoading(boolean opaque) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.choose_account_view, LoadingFragment.newInstance(opaque), LOADING_TAG)
                .commitAllowingStateLoss();
    }

    private void hideLoading() {
        Fragment loading = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (loading != null) {
            getSupportFragmentManager().beginTransaction().remove(loading).commitAllowingStateLoss();
        }
    }

    /**
     * Back goes to an open guided step first, then to the error overlay, then to the screen in
     * main_container; while a login runs it is ignored.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm) == null) {
            if (accountSelected) {
                return;
            }
            Fragment overlay = fm.findFragmentById(R.id.choose_account_view);
            if (overlay instanceof BackNavigation && ((BackNavigation) overlay).handleBackKey()) {
                return;
            }
            Fragment main = fm.findFragmentById(R.id.main_container);
            if (main instanceof BackNavigation && ((BackNavigation) main).handleBackKey()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /** Forgets who logged in (the data cleanup). */
    public static void clearLoginPreferences(Context context) {
        loginPreferences(context).edit().clear().apply();
    }

    /** Hands the system's connectivity changes to the account screen, whose first start may wait for a connection. */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment accounts = getSupportFragmentManager().findFragmentByTag(AccountListFragment.TAG);
            if (accounts instanceof ConnectionListener) {
                ((ConnectionListener) accounts).onConnectionChanged(SharedUtils.isConnectedToInternet(context));
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(connectivityReceiver);
        super.onStop();
    }

    /**
     * Back in front (not the first start) with a user logged in and home shown: the account screen opens over home
     * for switching users, unless the screen's "do not show this screen again" switch is on.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        FragmentManager fm = getSupportFragmentManager();
        // onRestart comes before onStart: nothing visible means the app comes back from the background,
        // not from one of its own activities
        if (ItvFusionApp.getInstance().isInBackground() && isLoggedIn(this) && fm.findFragmentByTag(HomeFragment.TAG) != null && fm.findFragmentByTag(AccountListFragment.TAG) == null
                && ItvSession.getInstance().isShowSwitchUsersScreenOnResumeEnabled()
                && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notShowSwitchUserScreenOnResume",
                getResources().getBoolean(R.bool.not_switch_user_on_resume))) {
            String loggedAccountId = LoginUtils.getLastLoggedAccountId(getLoginPreferences(this));
            // the session lists the accounts again only when it has none (they are dropped after a user is added)
            ItvSession.getInstance().requestAccounts(newLoginData(loggedAccountId), false)
                    .subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
                        @Override
                        protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> result) {
                            showAccountListOnTop(loggedAccountId, result.second);
                        }

                        @Override
                        protected void onError(Exception error) {
                            ItvLog.d(TAG, "accounts for the switch-users screen failed: " + error);
                        }
                    });
        }
    }

    /** The account screen over home (hidden meanwhile), opened for the logged-in account; choosing it or back closes it again. */
    private void showAccountListOnTop(String loggedAccountId, List<UserAccountObject> accounts) {
        getSupportFragmentManager().beginTransaction()
                .hide(getHomeFragment())
                .add(R.id.main_container, newAccountListFragment(accounts, loggedAccountId), AccountListFragment.TAG)
                .addToBackStack(AccountListFragment.TAG_ON_TOP_BACKSTACK_ENTRY)
                .commitAllowingStateLoss();
    }

    /** Feeds the system TV guide with the logged-in account's channels: the day ahead now, then periodically. */
    private void scheduleChannelSync() {
        ComponentName service = new ComponentName(this, ChannelSyncService.class);
        String inputId = TvContract.buildInputId(service);
        EpgSyncJobService.setUpPeriodicSync(this, inputId, service);
        EpgSyncJobService.requestImmediateSync(this, inputId, TimeUnit.DAYS.toMillis(1), service);
    }

    /** A message pushed while the app was not in front shows when it comes back. */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationConfig.showCachedNotification(this);
        if (playbackToFront) {
            playbackToFront = false;
            if (UxByService.getInstance().isPendingNavPanelUpdate()) {
                UxByService.getInstance().onResyncAccountReceived(this);
            }
        }
    }

    // ---- home and the TV guide ----

    // the managers of the logged-in account
    private ManagerHolder managers;
    private ChannelListObject channelListObject;
    // the item under focus on home's page
    private CommonInfo focusedAsset;

    public HomeFragment getHomeFragment() {
        Fragment home = getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        return home instanceof HomeFragment ? (HomeFragment) home : null;
    }

    /** Home's page takes the focus unless the user is in home's menu. */
    public boolean allowChildFragmentReceiveFocus() {
        HomeFragment home = getHomeFragment();
        return home == null || !home.isShowingHeaders();
    }

    /** Whether the logged-in account may play content. */
    public boolean hasPlayback() {
        return managers != null && managers.sessionData.hasPlayback();
    }

    /** The channel list chosen in the guide; null until one is chosen. */
    public ChannelListObject getChanelListObject() {
        return channelListObject;
    }

    /** The id of the channel list whose channels the guide shows. */
    public String getChannelListStripe() {
        return managers != null ? managers.epg.getChannelListId() : null;
    }

    /** Chooses the channel list; once its channels arrive they are the lineup and home's page shows them. */
    public void setChannelListObject(ChannelListObject channelList) {
        channelListObject = channelList;
        channelList.getChannels().subscribe(new Promise.UICallback<TvChannel[]>(this) {
            @Override
            protected void onArrival(TvChannel[] channels) {
                if (channelList == channelListObject && managers != null) {
                    managers.epg.setChannelLineup(channelList.getId(), channels);
                    refreshHomePage();
                }
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "channels of " + channelList.getName() + " failed: " + error);
                Toast.makeText(SingleActivity.this, R.string.error_fragment_message, Toast.LENGTH_LONG).show();
                refreshHomePage();
            }
        });
    }

    private void refreshHomePage() {
        HomeFragment home = getHomeFragment();
        Fragment page = home != null ? home.getMainFragment() : null;
        if (page instanceof Refreshable) {
            ((Refreshable) page).refresh();
        }
    }

    /** The lineup of the guide: the channels of the chosen channel list. */
    public TvChannel[] getChannelLineup() {
        return managers != null ? managers.epg.getChannelLineup() : new TvChannel[0];
    }

    public void setFocusedAsset(CommonInfo asset) {
        focusedAsset = asset;
    }

    /** Gives the item at once when the parental settings allow it, else once the parental PIN is entered. */
    public Promise<CommonInfo> unlockParental(CommonInfo item) {
        ParentalControlManager parental = managers.parental;
        if (parental.getPermissions(item, false).isAllowed()) {
            return Promise.forValue(item);
        }
        Promise<CommonInfo> unlocked = Promise.forLater();
        CheckLoginPINFragment pinFragment = CheckLoginPINFragment.newInstance(parental.getPin(), () -> {
            parental.unlock(item);
            GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager()).finishGuidedStepSupportFragments();
            unlocked.resolve(Promise.forValue(item));
        });
        pinFragment.setHelpTexts(R.string.parental_pin_title, R.string.account_chooser_pin_hint, R.string.account_chooser_incorrect_pin);
        GuidedStepSupportFragment.add(getSupportFragmentManager(), pinFragment);
        return unlocked;
    }

    public static void startPlayback(Activity activity, CommonInfo item, int position, PlayMode mode) {
        if (activity instanceof SingleActivity) {
            ((SingleActivity) activity).playbackToFront = true;
        }
        PlaybackActivity.start(activity, item, position, mode);
    }

    /** Opens the details of the item over home, which is hidden meanwhile; startPos is where its play action starts. */
    public static void presentDetails(Activity activity, CommonInfo item, int startPos, boolean addToBackStack) {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment home = fm.findFragmentByTag(HomeFragment.TAG);
        if (home != null) {
            transaction.hide(home);
        }
        transaction.add(R.id.main_container, VideoDetailsFragment.newInstance(item, startPos), VideoDetailsFragment.TAG);
        if (addToBackStack) {
            transaction.addToBackStack(VideoDetailsFragment.TAG);
        }
        transaction.commitAllowingStateLoss();
    }

    // ---- the UI update after a resync ----

    // from the start of a playback until this activity is back in front
    private boolean playbackToFront;

    public boolean isPlaybackToFront() {
        return playbackToFront;
    }

    /** The message over the screen; buttonText -1 for OK. */
    public void showErrorFragmentInContainer(@StringRes int title, @StringRes int message, int buttonText, boolean addToBackStack,
                                             ErrorFragment.Callbacks callbacks) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.choose_account_view, ErrorFragment.newInstance(title, message, buttonText, addToBackStack, callbacks), ErrorFragment.TAG);
        if (addToBackStack) {
            transaction.addToBackStack(ErrorFragment.TAG);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Home in front (what was opened over it closed) on its first menu entry. */
    public void selectHome() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        HomeFragment home = getHomeFragment();
        if (home != null && home.getAdapter().size() > 0) {
            home.setSelectedPosition(0);
        }
    }

    /** Home takes the navigation loaded after the resync. */
    public void RefreshAfterResync() {
        HomeFragment home = getHomeFragment();
        if (home != null) {
            home.refresh();
        }
    }
}
