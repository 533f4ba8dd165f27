/*
 * Decides how the UI reacts to an account resync by comparing the active navigation panel id and a
 * services fingerprint with what the edge manager now reports. When they match, it reloads
 * navigation without a toast. When they differ, it either asks the user first, updates at once, or
 * defers while playback is in front. A process-wide singleton holds the state shared between
 * calls: the last fingerprint, a sticky show-message flag, the pending and active flags, and the
 * trigger. The activity is held weakly, so each UI step re-reads it. updateNow runs
 * initNavigation, then refreshUi ends the cycle by resetting the trigger to NONE.
 */
package com.vallenex.itvfusion.tv.yourtv.uxbyservice;

import android.text.TextUtils;
import android.widget.Toast;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UxByService {

    public final static String TAG = "UxByService";
    private static UxByService instance = null;

    /**
     * Hold only the most recent promise and callback: each call to onResyncAccountReceived or
     * updateNow overwrites both.
     */
    private Promise<Void> navPanelConfig = null;
    private Promise.UICallback<Void> dataCallback = null;
    /**
     * Weak, so the singleton never keeps the activity alive; getContext returns null once it is
     * collected.
     */
    private WeakReference<SingleActivity> mContext = null;

    /**
     * Fingerprint from the previous resync; while null or empty no comparison is made, so the
     * first resync never counts as a services change.
     */
    private String mServicesFingerprint;
    /**
     * Sticky: once set it stays true across later resyncs until the trigger is reset to NONE.
     */
    private boolean mShowUpdateMessage;
    /**
     * Set when an update was needed but playback was in front, so callers can run it after
     * playback is left.
     */
    private boolean isPendingNavPanelUpdate = false;
    /**
     * Guards against overlapping resyncs; cleared by the callback's deferral and no-change paths
     * or by a reset to NONE.
     */
    private boolean isUpdateActive = false;

    public enum UxByServiceTrigger {
        UX_BY_SERVICE_TRIGGER_NONE,
        UX_BY_SERVICE_TRIGGER_RESYNC,
        UX_BY_SERVICE_TRIGGER_PURCHASE_SCREEN
    }

    /**
     * RESYNC makes a needed update wait for a confirmation dialog; any other value updates
     * immediately.
     */
    private UxByServiceTrigger uiUpdateTrigger = UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE;

    public static UxByService getInstance() {
        if (instance == null) {
            instance = new UxByService();
        }
        return instance;
    }

    private void setContext(SingleActivity context){
        mContext = new WeakReference<>(context);
    }

    public void setServicesFingerprint(String fingerPrint){
        mServicesFingerprint = fingerPrint;
    }

    /**
     * NONE marks the end of an update cycle and also clears the three flags; other values only
     * change the trigger.
     */
    public void setUiUpdateTrigger(UxByServiceTrigger uiUpdateTrigger) {
        ItvLog.d(TAG, "setUiUpdateTrigger(): %s", uiUpdateTrigger);
        this.uiUpdateTrigger = uiUpdateTrigger;
        if(uiUpdateTrigger == UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE){
            mShowUpdateMessage = false;
            isPendingNavPanelUpdate = false;
            isUpdateActive = false;
        }
    }

    public boolean isPendingNavPanelUpdate() {
        return isPendingNavPanelUpdate;
    }

    public void onResyncAccountReceived(SingleActivity context) {

        // The context is stored before the early return, so a running update still reaches the
        // newest activity.
        setContext(context);

        if (isUpdateActive){
            ItvLog.d(TAG, "onResyncAccountReceived is ignored since previous request is being processed");
            return;
        }

        ItvLog.d(TAG, "onResyncAccountReceived being processed");
        isUpdateActive = true;

        navPanelConfig = ItvSession.getInstance().makePromise("promiseNavPanelConfiguration", () -> {

            ConfigurationManager configurationsManager = ItvSession.getInstance().getConfigurationsManager();
            ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();

            // If either manager is null nothing is compared, and the callback acts on whatever
            // mShowUpdateMessage already holds.
            if (configurationsManager != null && edgeManager != null) {

                int activeNavId = configurationsManager.getActiveNavPanelId();
                final String activeNavPanelName = configurationsManager.getActiveNavPanelName();
                JSONObject interfaceJson = edgeManager.getConfigurableNavigation();
                JSONObject navPanelJson = interfaceJson.getJSONObject("navPanel");
                int newNavId = navPanelJson.getInt("id");
                String newNavPanelName = navPanelJson.getString("name");
                String newFingerPrint = edgeManager.getServicesFingerprint();

                boolean isServicesChanged = false;

                // For example, stored "a" and new "b" counts as changed, but a stored empty value
                // never does, whatever arrives.
                if(!TextUtils.isEmpty(mServicesFingerprint) && !TextUtils.equals(newFingerPrint, mServicesFingerprint)){
                         isServicesChanged = true;
                }

                // ORed with the previous value, so an earlier detected change is not lost.
                // Example: ids 3 and 3, same fingerprints, previous false gives false.
                mShowUpdateMessage = mShowUpdateMessage || activeNavId != newNavId || isServicesChanged;

                ItvLog.d(TAG, "onResyncAccountReceived (showUpdateMessage : %s) (activeNavId : %d)  (activeNavPanelName : %s) (newNavPanelId : %d) (newNavPanelName : %s) (changedServices : %s) (mServicesFingerprint : %s) (newFingerprint : %s)", mShowUpdateMessage, activeNavId, activeNavPanelName, newNavId, newNavPanelName, isServicesChanged, mServicesFingerprint, newFingerPrint);

                // Stored even when unchanged, so the next resync compares against this one.
                mServicesFingerprint = newFingerPrint;

            }
            return Promise.forValue(null);
        });

        dataCallback = new Promise.UICallback<Void>(context) {
            @Override
            protected void onArrival(Void i) {
                // An update is needed; while playback is in front it is postponed instead.
                if(mShowUpdateMessage) {
                    if(!context.isPlaybackToFront()) {
                        if(uiUpdateTrigger == UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC){
                            selectOkayBeforeUpdate();
                        } else {
                            updateNow(true);
                        }
                        // isUpdateActive stays true here until refreshUi or an error resets the
                        // trigger.
                        isPendingNavPanelUpdate = false;
                    }else{
                        // playback is in front: defer the update until it is left
                        ItvLog.d(TAG, "Pending Nav Panel update");
                        isPendingNavPanelUpdate = true;
                        // Cleared so the next resync is processed; mShowUpdateMessage stays true,
                        // so that resync still shows the update.
                        isUpdateActive = false;
                    }
                } else {
                    // Nothing changed: flags are cleared and navigation is reloaded without a
                    // toast.
                    isPendingNavPanelUpdate = false;
                    isUpdateActive = false;
                    updateNow(false);
                    ItvSession.getInstance().setEnableConfigCollection(true);
                }
            }

            @Override
            protected void onError(Exception e) {
                // On failure config collection is re-enabled and all flags are cleared, so the
                // next resync starts fresh.
                ItvSession.getInstance().setEnableConfigCollection(true);
                setUiUpdateTrigger(UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
            }
        };

        navPanelConfig.subscribe(dataCallback);
    }

    /**
     * Shows an informational dialog whose button and back key both close it and then run updateNow
     * with a toast; does nothing if the activity is gone.
     */
    public void selectOkayBeforeUpdate(){
        SingleActivity context = getContext();
        if(context == null){
            return;
        }

        ErrorFragment.Callbacks callbacks = new ErrorFragment.Callbacks() {
            @Override
            public void onButtonClicked() {
                doReload();
            }

            @Override
            public void onDismissByBackKey() {
                doReload();
            }

            private void doReload() {
                // The dialog is popped first, so the refresh and home selection are not left under
                // it.
                context.onBackPressed();
                updateNow(true);
            }
        };
        context.showErrorFragmentInContainer(R.string.uiassignment_msg_uiupdated_title,R.string.uiassignment_msg_uiupdated, -1, false, callbacks);

    }

    /**
     * Re-enables config collection, reinitialises navigation inside a promise, then refreshes the
     * UI on arrival; on error it clears the flags and can show a failure toast.
     */
    public void updateNow(boolean showToast) {
        ItvSession.getInstance().setEnableConfigCollection(true);
        navPanelConfig = ItvSession.getInstance().makePromise("promiseGetConfiguration", () -> {
            ConfigurationManager configurationsManager = ItvSession.getInstance().getConfigurationsManager();
            configurationsManager.initNavigation();
            return Promise.forValue(null);
        });

        dataCallback = new Promise.UICallback<Void>(getContext()) {
            @Override
            protected void onArrival(Void i) {
                refreshUi(showToast);
            }

            @Override
            protected void onError(Exception e) {
                setUiUpdateTrigger(UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
                if (showToast) {
                        TvUtils.showToast(UxByService.this.getContext(), R.string.uiassignment_msg_er_failed, Toast.LENGTH_LONG);
                    }
            }
        };

        navPanelConfig.subscribe(dataCallback);
    }

    /**
     * With fragments on the back stack it pops one; otherwise it refreshes the home fragment and
     * selects home, if the activity and home fragment exist.
     */
    public void updateLater(){
        SingleActivity context = getContext();
        if(context != null) {
            if (context.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                context.getSupportFragmentManager().popBackStack();
            } else {
                HomeFragment homeFragment = context.getHomeFragment();
                if (homeFragment != null) {
                    homeFragment.refresh();
                    context.selectHome();
                }
            }
        }
    }

    public void refreshUi(boolean showToast) {
        SingleActivity context = getContext();
        if(context != null){
            context.RefreshAfterResync();

            if(showToast) {

                // Posted rather than called directly, so selecting home runs on a later pass of
                // the handler's queue, after RefreshAfterResync has returned.
                Promise.HANDLER.post(() -> context.selectHome());

                TvUtils.showToast(context, R.string.uiassignment_msg_nt_success, Toast.LENGTH_LONG);
            }

        }
        // Runs even when the activity is gone, so the update cycle always ends and the flags are
        // cleared.
        setUiUpdateTrigger(UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);

    }

    private SingleActivity getContext() {
        return mContext != null ? mContext.get(): null;
    }

}
