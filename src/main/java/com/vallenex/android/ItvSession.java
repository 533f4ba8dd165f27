package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.third_party.loggly.LogglyClient;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.vendors.VendorInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's connection to the operator's backend: opens sessions, lists the accounts, logs one in
 * and hands out its managers through home(). One per process, created by the application.
 */
public class ItvSession {
    private static final String TAG = "ItvSession";
    /** Resync commands are acted on this many milliseconds after they arrive. */
    public static final long RESYNC_DELAY = 3000;
    private static final String PREF_MANAGED = "managed_device";
    private static final String PREF_LOGIN_DATA = "login_data";

    private static volatile ItvSession instance;

    public enum DeviceType {
        PHONE, TABLET, ANDROID_TV_STB, ANDROID_TV
    }

    /** Where and as whom to log in. The address, port and https flag come from the server URL. */
    public static class LoginData {
        public final String address;
        public final int port;
        public final boolean https;
        public final String accountId;
        public final String password;
        public final String device;
        public final SessionDataManager.UsernameType type;
        public final boolean remember;
        public final boolean autoProvision;
        public final boolean subAccountsEnabled;

        public LoginData(String serverUrl, String accountId, String password, String device, SessionDataManager.UsernameType type,
                         boolean remember, boolean autoProvision, boolean subAccountsEnabled) {
            URI uri = URI.create(serverUrl);
            https = "https".equalsIgnoreCase(uri.getScheme());
            address = uri.getHost();
            port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
            this.accountId = accountId != null ? accountId : "";
            this.password = password;
            this.device = device;
            this.type = type;
            this.remember = remember;
            this.autoProvision = autoProvision;
            this.subAccountsEnabled = subAccountsEnabled;
        }

        public String getServerUrl() {
            return ItvEdgeManager.makeAddress(address, port, https);
        }

        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("url", getServerUrl()).put("accountId", accountId).put("device", device).put("type", type.name()).put("remember", remember)
                    .put("autoProvision", autoProvision).put("subAccountsEnabled", subAccountsEnabled);
        }
    }

    /** The session's background pipelines. */
    public static class Bus {
        public final Pipeline network = new Pipeline("network", 2);
    }

    private final Context context;
    private final DeviceFollowData.DeviceType deviceType;
    private final List<String> features = new ArrayList<>();
    private final boolean mobileDevice;
    private final long createdAt = SystemClock.elapsedRealtime();
    private volatile long startupDuration = -1;
    private final Bus bus = new Bus();
    private final ImageCacher imageManager = new ImageCacher();
    private final AnalyticsEventListenerImpl analytics = new AnalyticsEventListenerImpl();
    private final UsersDataManager users = new UsersDataManager();
    private final Promise<ManagerHolder> home = Promise.forLater();
    private volatile ItvEdgeManager edgeManager;
    private final StbManager.OnEASCommandReceivedListener easController = message -> Promise.HANDLER.post(() -> {
        ItvLog.w(TAG, "Emergency alert: " + message);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    });
    private volatile SessionDataManager sessionData;

    /** casIdProvider names the DRM library by static methods, so nothing of it is kept. */
    public ItvSession(Context context, DeviceFollowData.DeviceType deviceType, Collection<ServicePackage.Feature> features,
                      boolean mobileDevice, CasIdProvider casIdProvider) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.deviceType = deviceType;
        for (ServicePackage.Feature feature : features) {
            this.features.add(feature.name());
        }
        this.mobileDevice = mobileDevice;
        home.setTag("home");
        instance = this;
    }

    public static ItvSession getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("itv_session", Context.MODE_PRIVATE);
    }

    /** On the operator's managed box an Android TV device counts as a set-top box. */
    public DeviceType getDeviceType() {
        return isMangedDevice() ? DeviceType.ANDROID_TV_STB : DeviceType.valueOf(deviceType.name());
    }

    public boolean isMobileDevice() {
        return mobileDevice;
    }

    /** Whether the backend manages this device (as it said in the last session). */
    public boolean isMangedDevice() {
        return getPreferences().getBoolean(PREF_MANAGED, false);
    }

    /** From the session's creation to the first login, or until now while none has happened. */
    public long getStartupDurationMillis() {
        return startupDuration >= 0 ? startupDuration : SystemClock.elapsedRealtime() - createdAt;
    }

    public ImageCacher getImageManager() {
        return imageManager;
    }

    public Bus getBus() {
        return bus;
    }

    public AnalyticsEventListenerImpl getAnalytics() {
        return analytics;
    }

    public UsersDataManager getUsers() {
        return users;
    }

    /** Null until a session is open. */
    public SessionDataManager getSessionData() {
        return sessionData;
    }

    /** Null until a session is open. */
    public ItvEdgeManager getEdgeManager() {
        return edgeManager;
    }

    /** Shows the emergency alerts that reach the multiscreen manager. */
    public StbManager.OnEASCommandReceivedListener getEasController() {
        return easController;
    }

    public boolean isShowSwitchUsersScreenOnResumeEnabled() {
        return context.getResources().getBoolean(R.bool.show_switch_users_screen_on_resume);
    }

    /** The managers of the logged-in account; it arrives with the first login and changes with each later one. */
    public Promise<ManagerHolder> home() {
        return home;
    }

    /** A promise made by callable on the network pipeline when it is subscribed or poked. */
    public <T> Promise<T> makePromise(String name, Callable<Promise<T>> callable) {
        Promise<T> promise = Promise.forLater(bus.network, callable);
        promise.setTag(name);
        return promise;
    }

    /** Opens a session for the account (an empty id means the primary one) and lists the accounts; cached ones unless forced. */
    public Promise<Pair<LoginData, List<UserAccountObject>>> requestAccounts(LoginData loginData, boolean force) {
        return makePromise("requestAccounts", () -> {
            ItvEdgeManager edge = openSession(loginData, force);
            if (force || !users.areAccountsAvailable()) {
                users.setAccounts(edge.requestAccounts());
            }
            return Promise.forValue(new Pair<>(loginData, users.getAccounts()));
        });
    }

    /** Logs the account in on the backend (its PIN was checked by the screen), then fills and hands out the managers by home(). */
    public Promise<ManagerHolder> login(LoginData loginData, UserAccountObject account) {
        Promise<ManagerHolder> promise = makePromise("login", () -> {
            LoginData data = account == null || account.getAccountId().isEmpty() ? loginData
                    : new LoginData(loginData.getServerUrl(), account.getAccountId(), account.getPassword(), loginData.device,
                    loginData.type, loginData.remember, loginData.autoProvision, loginData.subAccountsEnabled);
            ManagerHolder holder;
            synchronized (this) {
                ItvEdgeManager edge = openSession(data, true);
                holder = new ManagerHolder(edge, sessionData, new EpgDataManager(edge));
            }
            holder.loadAccountData();
            if (data.remember) {
                saveLoginData(data);
            }
            if (startupDuration < 0) {
                startupDuration = SystemClock.elapsedRealtime() - createdAt;
            }
            ItvLog.d(TAG, "logged in account " + holder.sessionData.getAccountId());
            home.resolve(Promise.forValue(holder));
            return Promise.forValue(holder);
        });
        promise.poke();
        return promise;
    }

    /** Keeps the login data as the one to log in with next time. */
    public void saveLoginData(LoginData loginData) {
        try {
            getPreferences().edit().putString(PREF_LOGIN_DATA, loginData.toJSON().toString()).apply();
        } catch (JSONException e) {
            ItvLog.e(TAG, "saveLoginData", e);
        }
    }

    /** Reuses the open session when it is for the same server and account, unless forced. Runs on the network pipeline. */
    private synchronized ItvEdgeManager openSession(LoginData loginData, boolean force) throws Exception {
        String url = loginData.getServerUrl();
        ItvEdgeManager edge = edgeManager;
        if (force || edge == null || sessionData == null || !edge.getBaseUrl().equals(url)
                || !(loginData.accountId.isEmpty() || loginData.accountId.equals(sessionData.getAccountId()))) {
            edge = new ItvEdgeManager(url, new ItvEdgeManager.DeviceData(getDeviceId(), getAppVersion()));
            JSONObject result = edge.openSession(loginData, features);
            sessionData = new SessionDataManager(result);
            edgeManager = edge;
            getPreferences().edit().putBoolean(PREF_MANAGED, result.optBoolean("managed")).apply();
        }
        return edge;
    }

    /** This device's id: the box's hardware address as the device vendor tells it (null if it tells none). */
    private String getDeviceId() {
        return VendorInfo.getImpl().getMac();
    }

    private String getAppVersion() {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private final LogglyClient logglyClient = new LogglyClient();
    private volatile Boolean softwareDecoder;

    public LogglyClient getLogglyClient() {
        return logglyClient;
    }

    /** Whether the player may switch its decoder (the decoder setting is on offer). */
    public boolean canChangePlayerDecoder() {
        return PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled;
    }

    /** The choice made in this process, else the decoder setting. */
    public boolean isSoftwareDecoderEnabled() {
        Boolean software = softwareDecoder;
        return software != null ? software : "software".equals(PreferenceSetting.PLAYER_DECODER_TYPE.getValueWithDefaults(context));
    }

    /** With save, the choice also becomes the decoder setting. */
    public void setSoftwareDecoderEnabled(boolean enabled, boolean save) {
        softwareDecoder = enabled;
        if (save) {
            PreferenceSetting.PLAYER_DECODER_TYPE.setValue(context, enabled ? "software" : "hardware");
        }
    }

    private final ConfigurationManager configurationsManager = new ConfigurationManager();

    /** The navigation of the logged-in account (home's menu). */
    public ConfigurationManager getConfigurationsManager() {
        return configurationsManager;
    }

    /** Forgets the saved login data (the data cleanup). */
    public void clearLoginData() {
        getPreferences().edit().remove(PREF_LOGIN_DATA).apply();
    }

    private volatile boolean configCollectionEnabled = true;

    /** While off (after an account resync, until the UI update decides), home keeps the navigation it has. */
    public void setEnableConfigCollection(boolean enabled) {
        configCollectionEnabled = enabled;
    }

    public boolean isConfigCollectionEnabled() {
        return configCollectionEnabled;
    }
}
