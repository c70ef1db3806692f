/*
 * Static entry point for the app's login, settings, sync services, local survey and respondent
 * data, and messages. init must run first: it initializes Realm, resumes file logging for a user
 * who is already logged in, and expands the survey engine. It also registers a local receiver that
 * records sync times and a system receiver for power and network changes, then lets
 * StateChangeReceiver start or stop the sync services. All members share one SyncManager, the
 * stored app version and the context the state receiver was registered on. Most getters read
 * LanrolorSettings, whose per-user preferences are keyed by the saved username and server URL, so
 * login and logout change what those getters return.
 */
package com.lanrolor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.lanrolor.logging.FLog;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventFacade;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.viewmodels.ContactVM;
import com.lanrolor.models.viewmodels.MessageVM;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.models.viewmodels.SyncEventVM;
import com.lanrolor.network.MessageSyncService;
import com.lanrolor.network.StateChangeReceiver;
import com.lanrolor.network.SyncManager;
import com.lanrolor.network.SyncManager.SyncType;
import com.lanrolor.network.SyncParams;
import com.lanrolor.network.SyncService;
import com.lanrolor.network.syncservices.LoginService;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.PackageExpander;

import io.realm.Realm;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * Declared abstract and holds only static members, so callers use it through the class name.
 */
public abstract class LanrolorApi {

    private final static String TAG = LanrolorApi.class.getSimpleName();

    /**
     * One SyncManager backs startSync, isSynchronizing, getSyncGuid and logSyncWarning, so all of
     * them see the same sync state.
     */
    private static SyncManager syncManager = new SyncManager();
    /**
     * Stays null until init stores the caller's value, so getAppVersion returns null before init.
     */
    private static String appVersion = null;
    private static boolean syncServicesRunning = false;
    /**
     * Holds the application context the state-change receiver was registered on; init compares
     * against it so that repeated init calls within the same application register that receiver
     * only once.
     */
    private static Context stateChangeContext = null;

    public static void init(Context context, String appVersion) {
        // Realm is initialized before anything else here, so later Realm use in this process finds
        // it set up.
        Realm.init(context);
        LanrolorApi.appVersion = appVersion;
        FLog.i(TAG, "Initialized LanrolorApi");
        // File logging resumes only for a user who is already logged in and has debug logs on (the
        // default is on); the log directory depends on the current username and server URL.
        if (LanrolorApi.isLoggedIn(context)) {
            if (isDebugLogsEnabled(context)) {
                FLog.startFileLogging(context, LanrolorApi.getUserDir(context));
            }
            // The suffix is empty when no login time is stored; getLoginDate reads the preferences
            // once for the check and again for formatting.
            String loginDate = LanrolorApi.getLoginDate(context) != null ? " on " + DateHelper.getLocalizedShortDateTimeFormat().format(LanrolorApi.getLoginDate(context)) : "";
            FLog.i(TAG, "User \"" + LanrolorApi.getUsername(context) + "\" was previously logged in " + LanrolorApi.getServerUrl(context) + loginDate);
        }
        // WebView content debugging is enabled only on API 19 and up, where the method exists, and
        // only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= 19 && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Runs on every init call, on the caller's thread, before any receiver is registered.
        new PackageExpander(context).expandSurveyEngine("SurveyEngine.zip");

        // mMessageReceiver updates the stored sync times when a sync reports success; the action
        // string has to match the one used by whoever sends the broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("syncmanager-synchronized-event"));
        // Receivers in the manifest no longer get these broadcasts, so the receiver is registered
        // here, once for the application.
        if (stateChangeContext != context.getApplicationContext()) {
            // Stores the application context rather than the caller's, so the comparison above
            // holds whether an activity or the application is passed in.
            stateChangeContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
            // All six actions (battery low and okay, power connected and disconnected,
            // connectivity and Wi-Fi state) go to one StateChangeReceiver instance.
            for (String action : new String[]{Intent.ACTION_BATTERY_OKAY, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.WIFI_STATE_CHANGED_ACTION}) {
                filter.addAction(action);
            }
            stateChangeContext.registerReceiver(new StateChangeReceiver(), filter);
        }
        // State is initialized before startOrStopServices runs, so its first decision is made
        // after initializeState has been called.
        StateChangeReceiver.initializeState(context);
        StateChangeReceiver.startOrStopServices(context);
    }

    /**
     * Created once when the class loads and shared by every init call.
     */
    private static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "syncmanager-synchronized-event":
                    boolean success = intent.getBooleanExtra("success", false);
                    SyncType syncType = (SyncType) intent.getSerializableExtra("type");
                    // A missing "success" extra counts as failure, and a failed sync leaves both
                    // stored times unchanged.
                    if (!success) {
                        return;
                    }
                    // A FULL sync also covers messages, so it refreshes both timestamps; MESSAGE
                    // refreshes only the message time, and any other or null type changes nothing.
                    if (syncType == SyncType.FULL) {
                        updateSyncTime(context);
                        updateMessageSyncTime(context);
                    } else if (syncType == SyncType.MESSAGE) {
                        updateMessageSyncTime(context);
                    }
            }
        }
    };

    /**
     * Does nothing when no user is logged in. The main sync service is queued only when auto-sync
     * is on (default on) and it is not already running; the message sync service is queued
     * whenever it is not running, whatever the auto-sync setting.
     */
    public static void startSyncServices(Context context) {
        if (!isLoggedIn(context)) {
            return;
        }
        // Both running flags are read once, before either service is queued.
        boolean syncServiceRunning = SyncService.isRunning;
        boolean messageSyncServiceRunning = MessageSyncService.isRunning;
        if (isAutoSyncEnabled(context) && !syncServiceRunning) {
            FLog.i(TAG, "Starting sync service.");
            SyncService.enqueueWork(context);
        }
        if (!messageSyncServiceRunning) {
            FLog.i(TAG, "Starting message sync service.");
            MessageSyncService.enqueueWork(context);
        }
    }

    /**
     * Returns early when no user is logged in, which is why logout calls this before it clears the
     * username.
     */
    public static void stopSyncServices(Context context) {
        if (!isLoggedIn(context)) {
            return;
        }
        if (SyncService.isRunning) {
            FLog.i(TAG, "Stopping sync service.");
            SyncService.stopWork();
        }
        if (MessageSyncService.isRunning) {
            FLog.i(TAG, "Stopping message sync service.");
            MessageSyncService.stopWork();
        }
    }

    /**
     * Gets the current LanrolorInApp version
     */
    public static String getAppVersion() {
        return LanrolorApi.appVersion;
    }

    /**
     * Retrieves the date that the app was first installed
     */
    public static String getAppInstallDate(Context context) {
        // Returns "--" when the package info can't be read, whereas getAppUpdateDate returns an
        // empty string in that case.
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            return DateHelper.getIso8601DateFormat().format(new Date(packageInfo.firstInstallTime));
        } else {
            return "--";
        }
    }

    /**
     * Retrieves the date that the app was last updated
     */
    public static String getAppUpdateDate(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // A lastUpdateTime of zero or less also yields an empty string.
        if (packageInfo != null && packageInfo.lastUpdateTime > 0) {
            return DateHelper.getIso8601DateFormat().format(new Date(packageInfo.lastUpdateTime));
        } else {
            return "";
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Looks up the app's own package with no extra flags; a NameNotFoundException is
            // logged and turned into null.
            return context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            FLog.e(TAG, e);
            return null;
        }
    }

    public static String getSyncGuid() {
        return syncManager.getCurrentSyncGuid();
    }

    public static boolean isAutoSyncEnabled(Context context) {
        // Auto-sync counts as enabled when the setting has never been stored.
        return LanrolorSettings.AUTOSYNC.getBoolean(context, true);
    }

    public static void openApplicationDetailSettings(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * On API 23 and up, returns true as soon as one permission has no rationale to show; an empty
     * array, or any earlier API level, gives false.
     */
    public static boolean shouldGrantPermissionsOnSettings(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setAutoSyncEnabled(Context context, boolean autosyncEnabled) {
        // The setting is committed before startOrStopServices runs, so that call sees the new
        // value.
        LanrolorSettings.AUTOSYNC.set(context, autosyncEnabled);
        StateChangeReceiver.startOrStopServices(context);
    }

    public static void setWifiSyncEnabled(Context context, boolean wifisyncEnabled) {
        // Saved first for the same reason as in setAutoSyncEnabled, so the service decision uses
        // the new Wi-Fi rule.
        LanrolorSettings.WIFISYNC.set(context, wifisyncEnabled);
        StateChangeReceiver.startOrStopServices(context);
    }

    public static boolean isWifiSyncEnabled(Context context) {
        // Wi-Fi-only sync is off when the setting has never been stored.
        return LanrolorSettings.WIFISYNC.getBoolean(context, false);
    }

    public static boolean isDebugLogsEnabled(Context context) {
        // Debug logs count as enabled when the setting has never been stored.
        return LanrolorSettings.DEBUGLOGS.getBoolean(context, true);
    }

    public static void setDebugLogsEnabled(Context context, boolean debugLogsEnabled) {
        if (debugLogsEnabled) {
            // Logging is started or stopped before the flag is saved; the target directory follows
            // the current user, so this must run after login has set the username.
            FLog.startFileLogging(context, LanrolorApi.getUserDir(context));
        } else {
            FLog.stopFileLogging();
        }
        LanrolorSettings.DEBUGLOGS.set(context, debugLogsEnabled);
    }

    public static String getServerUrl(Context context) {
        return LanrolorSettings.getServerUrl(context);
    }

    public static boolean updateSyncTime(Context context) {
        // set commits synchronously and returns whether the write succeeded.
        return LanrolorSettings.SYNCTIME.set(context, new Date());
    }

    public static Date getSyncTime(Context context) {
        return LanrolorSettings.SYNCTIME.getDate(context);
    }

    public static boolean updateMessageSyncTime(Context context) {
        return LanrolorSettings.MESSAGESYNCTIME.set(context, new Date());
    }

    public static Date getMessageSyncTime(Context context) {
        return LanrolorSettings.MESSAGESYNCTIME.getDate(context);
    }

    public static long getUserId(Context context) {
        // Returns 0 when no user id is stored.
        return LanrolorSettings.USERID.getLong(context);
    }

    public static String getDeviceUuid(Context context) {
        return LanrolorSettings.getDeviceUuid(context);
    }

    public static String getFirstName(Context context) {
        return LanrolorSettings.FIRSTNAME.getString(context);
    }

    public static String getLastName(Context context) {
        return LanrolorSettings.LASTNAME.getString(context);
    }

    /**
     * Returns 1, not an error, when either version is null, when version1 contains "dev", or when
     * the two have a different number of dotted parts.
     */
    public static int compareVersions(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return 1;
        }
        if (version1.contains("dev"))
            return 1;
        // Only version2 has everything from its first "-" removed. Example: "1.2.10" against
        // "1.2.9-beta" compares [1,2,10] with [1,2,9], and 10 > 9 gives 1.
        String[] appVersions = version2.split("-");
        String onlineVersion = appVersions[0];
        String[] one = version1.split("\\.");
        String[] two = onlineVersion.split("\\.");
        if (one.length != two.length) {
            return 1;
        }
        for (int i = 0; i < one.length; i++) {
            String subOne = one[i];
            String subTwo = two[i];
            // Parts that are both integers compare numerically, so "10" beats "9"; otherwise the
            // parts are compared as strings.
            if (subOne.matches("-?\\d+") && subTwo.matches("-?\\d+")) {
                int iOne = Integer.parseInt(subOne);
                int iTwo = Integer.parseInt(subTwo);
                if (iOne > iTwo) {
                    return 1;
                } else if (iOne < iTwo) {
                    return -1;
                }
            } else {
                // For non-numeric parts the raw String.compareTo result is returned, so the value
                // can be any nonzero int, not just 1 or -1.
                if (subOne.compareTo(subTwo) != 0) {
                    return subOne.compareTo(subTwo);
                }
            }
        }
        return 0;
    }

    public static List<File> getLogFiles() {
        return FLog.list();
    }

    public static List<SyncEventVM> getEvents(Context context) {
        SyncEventFacade eventFacade = new SyncEventFacade(context);
        try {
            return SyncEventVM.listFromEvents(eventFacade.findAll());
        } finally {
            eventFacade.close();
        }
    }

    public static File getUserDir(Context context) {
        // The directory is named after a per-user UUID that getUuid creates on first use, so a
        // different username or server URL leads to a different directory.
        String uuid = LanrolorSettings.getUuid(context);
        return new File(context.getFilesDir(), uuid);
    }

    public static long getFreeSpace(Context context) {
        // Dividing by 1048576 (1024 × 1024) gives whole mebibytes, rounded down; 5,000,000 free
        // bytes reports 4.
        return getUserDir(context).getFreeSpace() / 1048576;
    }

    public static long getTotalSpace(Context context) {
        return getUserDir(context).getTotalSpace() / 1048576;
    }

    public static File getSurveyEngineDir(Context context) {
        return new File(context.getFilesDir(), "surveyengine");
    }

    public static File getFaqFile(Context context) {
        File surveyEngineDir = getSurveyEngineDir(context);
        // Looks first for the full locale name, for example "en_US", then for the language alone,
        // "en", and finally falls back to faq.html, which is returned even if it does not exist.
        File faqFile = new File(surveyEngineDir, "faq/faq." + Locale.getDefault().toString() + ".html");
        if (faqFile.exists()) {
            return faqFile;
        }

        faqFile = new File(surveyEngineDir, "faq/faq." + Locale.getDefault().getLanguage() + ".html");
        if (faqFile.exists()) {
            return faqFile;
        }

        return new File(surveyEngineDir, "faq/faq.html");
    }

    /**
     * Logs a user off from the application. It stops all running sync services and
     * clears the saved username
     */
    public static void logout(Context context) {
        // The username is read before it is cleared so the log line can name the user;
        // stopSyncServices has to run first because it returns early once no user is logged in.
        String user = LanrolorApi.getUsername(context);
        stopSyncServices(context);

        FLog.stopFileLogging();
        LanrolorSettings.setUsername(context, null);
        FLog.i(TAG, String.format("User %s logged out.", user));
    }

    /**
     * Attempts to login using the given username and password
     *
     * @param username
     * @param password
     * @return a promise resolved with true if the login succeeded, false otherwise
     */
    public static Promise<Boolean, Exception, Object> login(final Context context, final String username, final String password) {
        // The Deferred is returned to the caller and is settled only once the whole retry chain
        // below reaches a final outcome.
        final Deferred<Boolean, Exception, Object> future = DeferredFactory.createBackground();
        // Captures the URL as it was before any redirect or "/api" retry rewrites the stored
        // value.
        final String serverUrl = LanrolorSettings.getServerUrl(context);
        LoginService loginService = new LoginService();
        // The same callback object is passed to every retry through always(this), so one object
        // handles the first attempt, each redirect and the "/api" retry.
        loginService.login(context, username, password).always(new AlwaysCallback<String, Exception>() {
            public void onAlways(Promise.State state, String result, Exception error) {

                // Read fresh on each callback because retries change the stored server URL.
                String currentUrl = LanrolorSettings.getServerUrl(context);

                if (state == Promise.State.RESOLVED) {
                    if (result.startsWith("success")) {

                        // Services are started or stopped only once the login has succeeded, so
                        // the isLoggedIn check in that path sees the new user.
                        StateChangeReceiver.startOrStopServices(context);

                        if (isDebugLogsEnabled(context)) {
                            FLog.startFileLogging(context, getUserDir(context));
                        }
                        FLog.i(TAG, "Login successful " + getUsername(context));

                        future.resolve(true);
                    } else if (result.startsWith("redirect")) {
                        String redirectUrl = result.substring("redirect=".length(), result.indexOf("/offline/authentication/user"));
                        LanrolorSettings.setServerUrl(context, redirectUrl);

                        LoginService loginService = new LoginService();
                        loginService.login(context, username, password).always(this);
                    } else {
                        // Any other resolved result ends the login with false, and the stored URL
                        // is left as it is.
                        future.resolve(false);
                    }
                } else {
                    // Try with the api url suffix
                    if (!currentUrl.endsWith("/api")) {
                        LanrolorSettings.setServerUrl(context, currentUrl + (currentUrl.endsWith("/") ? "" : "/") + "api");
                        LoginService loginService = new LoginService();
                        loginService.login(context, username, password).always(this);
                    } else {
                        // Writes back the URL the login started with, so a failed "/api" retry
                        // leaves no suffix behind.
                        LanrolorSettings.setServerUrl(context, serverUrl);
                        // Rejects with the error from the last attempt, after the stored URL has
                        // been put back.
                        future.reject(error);
                    }
                }
            }
        });
        // Returns the Deferred itself as the Promise, so callers only observe it.
        return future;
    }

    public static SurveyVM getSurvey(Context context, long surveyId) {
        SurveyFacade surveyFacade = new SurveyFacade(context);
        try {
            RealmSurvey survey = surveyFacade.find(surveyId);
            // Returns null when no survey has that id; the facade is closed in finally even if the
            // conversion throws.
            return survey != null ? new SurveyVM(survey) : null;
        } finally {
            surveyFacade.close();
        }
    }

    public static RespondentVM getRespondent(Context context, long respondentId) {
        RespondentFacade respondentFacade = new RespondentFacade(context);
        try {
            // Returns null for an unknown id, and the facade is still closed through the finally
            // block.
            RealmRespondent respondent = respondentFacade.find(respondentId);
            if (respondent == null) {
                return null;
            }
            return new RespondentVM(respondent);
        } finally {
            respondentFacade.close();
        }
    }

    public static List<SurveyVM> getSurveys(Context context) {
        SurveyFacade surveyFacade = new SurveyFacade(context);
        try {
            // The list is converted before close runs, so the view models are built while the
            // facade is still open.
            return SurveyVM.listFromSurveys(surveyFacade.findAll());
        } finally {
            surveyFacade.close();
        }
    }

    public static Promise<List<SurveyVM>, Object, Object> getSurveysAsync(Context context) {
        final Context ctx = context;
        // The query runs on a new plain thread, and the list is resolved through a Deferred made
        // by createUI.
        final Deferred future = DeferredFactory.createUI();
        new Thread() {
            @Override
            public void run() {
                List<SurveyVM> surveys = getSurveys(ctx);
                future.resolve(surveys);
            }
        }.start();
        return future.promise();
    }

    public static List<MessageVM> getReceivedMessages(Context context) {
        return MessageVM.listReceivedMessages(context);
    }

    public static List<MessageVM> getUnreadMessages(Context context) {
        return MessageVM.listUnreadMessages(context);
    }

    public static List<ContactVM> getContacts(Context context) {
        return ContactVM.listAllContacts(context);
    }

    public static List<MessageVM> getSentMessages(Context context) {
        return MessageVM.listSentMessages(context);
    }

    public static void updateMessage(Context context, MessageVM message) {
        MessageVM.update(context, message);
    }

    public static boolean deleteMessage(Context context, long messageId) {
        // The long id is narrowed to int before it is passed to MessageVM.delete.
        return MessageVM.delete(context, (int) messageId);
    }

    public static void createMessage(Context context, MessageVM message) {
        MessageVM.create(context, message);
    }

    /**
     * Starts synchronization with the saved server
     *
     * @param syncType
     */
    public static void startSync(Context context, SyncType syncType) {
        // Uses a default SyncParams instance.
        startSync(context, syncType, new SyncParams());
    }

    /**
     * Starts synchronization with the saved server with the given params
     *
     * @param syncType
     * @param params
     */
    public static void startSync(Context context, SyncType syncType, SyncParams params) {
        // Goes through the shared SyncManager, so isSynchronizing and getSyncGuid reflect this
        // sync.
        syncManager.start(context, syncType, params);
    }

    public static String getUsername(Context context) {
        return LanrolorSettings.getUsername(context);
    }

    public static boolean isLoggedIn(Context context) {
        return LanrolorSettings.isLoggedIn(context);
    }

    /**
     * Gets the date that the user logged in
     *
     * @return the date that we were logged in, or null if we haven't logged in
     */
    public static Date getLoginDate(Context context) {
        // getDate returns null when LOGINTIME has never been stored, rather than the epoch.
        return LanrolorSettings.LOGINTIME.getDate(context);
    }

    /**
     * Checks if we are currently synchronizing or not
     *
     * @return true if synchronizing, false otherwise
     */
    public static boolean isSynchronizing() {
        return syncManager.isSynchronizing();
    }

    /**
     * Checks if the auto-sync has been paused due to a survey being open.
     *
     * @return true if auto-sync is paused, false otherwise
     */
    public static boolean isAutoSyncPaused() {
        // Reports paused whenever SurveyEngine.currentSurveyId holds any value other than -1.
        return SurveyEngine.currentSurveyId != -1;
    }

    /**
     * Logs a warning from the sync service to the global sync log
     *
     * @param message
     */
    public static void logSyncWarning(String message) {
        // Passes the message to the shared SyncManager.
        syncManager.logWarning(message);
    }
}
