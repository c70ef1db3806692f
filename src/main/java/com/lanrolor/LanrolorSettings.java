package com.lanrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public enum LanrolorSettings {

    /**
     * Boolean - whether auto-sync is enabled or not
     * */
    AUTOSYNC,
    /**
     * Boolean - whether debugging is enabled or not
     */
    DEBUGLOGS,
    /**
     * Long -  the date/time in milliseconds of the last sync
     */
    SYNCTIME,
    GETMESSAGESTIME,
    /**
     * Long - the date/time in milliseconds of the last message sync
     */
    MESSAGESYNCTIME,
    /**
     * Long - the date/time in milliseconds of the last log sync
     */
    LOGSYNCTIME,
    /**
     * Long - user id
     */
    USERID,
    /**
     * String - first name of the logged in user
     */
    FIRSTNAME,

    /**
     * String - last name of the logged in user
     */
    LASTNAME,

    /**
     * String - the generated access token;
     */
    ACCESSTOKEN,
    /**
     * Long - the date/time in milliseconds of the last login
     */
    LOGINTIME,
    /**
     * Long - last time we have shown the uninstalling warning
     */
    UNINSTALLWARNING,
    /**
     * Integer - usable text size multiplier
     */
    TEXTSIZE,
    /**
     * String - the server password hash
     */
    HASH,
    /**
     * String - the version of the survey engine already downloaded on the server
     */
    SURVEYENGINEVERSION,
    SALT,

    /**
     * Boolean - whether we sync if wifi is connected only
     * */
    WIFISYNC,

    ;

    public final static String TAG = LanrolorSettings.class.getSimpleName();

    /**
     * Gets the user-specific preferences for the default saved username
     */
    public static SharedPreferences getPreferences(Context context) {
        return getUserPreferences(context, getUsername(context));
    }

    /**
     * Gets the user-specific preferences for the specified username
     */
    public static SharedPreferences getUserPreferences(Context context, String username) {
        return getUserPreferences(context, username, getServerUrl(context));
    }

    public static SharedPreferences getUserPreferences(Context context, String username, String url) {
        String key;
        if (url == null || url.length() <= 0) {
            key = "";
        } else {
            key = url.substring(url.indexOf("://") + 3);
        }

        SharedPreferences prefs = context.getSharedPreferences(generateKey(username, key), Context.MODE_PRIVATE);
        String uuid = prefs.getString("UUID", null);

        List<String> domains = Arrays.asList(
                url,
                (url.startsWith("http:") ? "https://" : "http://") + key
        );
        for (String domain : domains) {
            SharedPreferences oldPrefs = context.getSharedPreferences(generateKey(username, domain), Context.MODE_PRIVATE);
            String oldUuid = oldPrefs.getString("UUID", null);
            // Settings still kept under an older key are moved once, while the current ones have
            // no UUID yet; current settings are never overwritten.
            if (uuid == null && oldUuid != null) {
                migratePreferences(oldPrefs, prefs);
                break;
            }
        }

        return prefs;
    }

    /**
     * Copies values by their runtime type; other types are skipped. A Set is taken to hold
     * strings. Existing keys in the target, UUID included, are overwritten.
     */
    private static void migratePreferences(SharedPreferences fromPrefs, SharedPreferences toPrefs) {
        SharedPreferences.Editor e = toPrefs.edit();

        for (Map.Entry<String, ?> entry : fromPrefs.getAll().entrySet()) {
            String clsName = entry.getValue().getClass().getName();

            if (clsName.equals(Integer.class.getName())) {
                e.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (clsName.equals(Long.class.getName())) {
                e.putLong(entry.getKey(), (Long) entry.getValue());
            } else if (clsName.equals(String.class.getName())) {
                e.putString(entry.getKey(), (String) entry.getValue());
            } else if (clsName.equals(Boolean.class.getName())) {
                e.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else if (clsName.equals(Float.class.getName())) {
                e.putFloat(entry.getKey(), (Float) entry.getValue());
            } else if (entry.getValue() instanceof Set) {
                e.putStringSet(entry.getKey(), (Set<String>) entry.getValue());
            }
        }

        e.apply();
    }

    private static String generateKey(String username, String server) {
        // URL-safe Base64 without line breaks gives a valid preferences file name for any username
        // and server.
        return Base64.encodeToString((username + "|" + server).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Gets the application-specific default preferences, independent of any specific user
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        return context.getSharedPreferences("lanrolorInAppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Gets the unique identifier for this device used for sync comparisons. If it has not
     * been created yet, it will be created and added to the default preferences.
     *
     * @param context the application context
     * @return unique device identifier
     */
    public static String getDeviceUuid(Context context) {
        // Created once per install in the shared preferences, so it outlives logins and user
        // switches.
        String deviceUuid = getDefaultPreferences(context).getString("DEVICEUUID", null);
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
            getDefaultPreferences(context).edit().putString("DEVICEUUID", deviceUuid).apply();
        }
        return deviceUuid;
    }

    public static String getUuid(Context context) {
        String uuid = getPreferences(context).getString("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
            getPreferences(context).edit().putString("UUID", uuid).apply();
        }
        return uuid;
    }

    /**
     * Gets the currently saved server url
     */
    public static String getServerUrl(Context context) {
        return getDefaultPreferences(context).getString("SERVERURL", "");
    }

    /**
     * Sets a new server url
     */
    public static void setServerUrl(Context context, String serverUrl) {
        getDefaultPreferences(context).edit().putString("SERVERURL", serverUrl).apply();
    }

    /**
     * Retrieves the username currently saved
     */
    public static String getUsername(Context context) {
        // Moves a value stored under the older "EMAIL" key to "USERNAME" on first read and removes
        // the old key.
        if (getDefaultPreferences(context).getString("EMAIL", null) != null) {
            getDefaultPreferences(context).edit().putString("USERNAME", getDefaultPreferences(context).getString("EMAIL", "")).remove("EMAIL").apply();
        }
        return getDefaultPreferences(context).getString("USERNAME", "");
    }

    /**
     * Sets the default username to have settings saved under
     */
    public static void setUsername(Context context, String username) {
        getDefaultPreferences(context).edit().putString("USERNAME", username).apply();
    }

    /**
     * Checks if a username is currently set
     */
    public static boolean isLoggedIn(Context context) {
        // Logout stores null, which the empty-string default then reports as not logged in.
        return !TextUtils.isEmpty(getUsername(context));
    }

    public long getLong(Context context) {
        return getPreferences(context).getLong(toString(), 0);
    }

    public int getInt(Context context) {
        return getPreferences(context).getInt(toString(), 0);
    }

    public int getInt(Context context, int defaultValue) {
        return getPreferences(context).getInt(toString(), defaultValue);
    }

    public String getString(Context context) {
        return getString(getPreferences(context));
    }

    public String getString(Context context, String defaultValue) {
        return getString(getPreferences(context), defaultValue);
    }

    public String getString(SharedPreferences prefs) {
        return getString(prefs, "");
    }

    public String getString(SharedPreferences prefs, String defaultValue) {
        return prefs.getString(toString(), defaultValue);
    }

    public boolean getBoolean(Context context) {
        return getBoolean(context, false);
    }

    public boolean getBoolean(Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean(toString(), defaultValue);
    }

    public boolean hasValue(Context context) {
        return getPreferences(context).contains(toString());
    }

    /**
     * Returns null when the key is absent, since getLong alone would give 0, the epoch.
     */
    public Date getDate(Context context) {
        if (!hasValue(context)) {
            return null;
        }
        return new Date(getLong(context));
    }

    /**
     * Sets the given setting to the value of a long, this value can then be retrieved
     * by using the matching "get" function
     *
     * @param context the application context
     * @param value   the value to set
     */
    public boolean set(Context context, long value) {
        // These setters use commit, which writes synchronously and returns whether it succeeded;
        // the other setters in this file use apply.
        return getPreferences(context).edit().putLong(toString(), value).commit();
    }

    /**
     * Sets the given setting to the value of an integer, this value can then be retrieved
     * by using the matching "get" function
     *
     * @param context the application context
     * @param value   the value to set
     */
    public boolean set(Context context, int value) {
        return getPreferences(context).edit().putInt(toString(), value).commit();
    }

    /**
     * Sets the given setting to the value of a string, this value can then be retrieved
     * by using the matching "get" function
     *
     * @param context the application context
     * @param value   the value to set for the setting
     */
    public boolean set(Context context, String value) {
        return getPreferences(context).edit().putString(toString(), value).commit();
    }

    /**
     * Sets the given setting to the value of a boolean, the variable can later be
     * retrieved by using the matching "get" method
     *
     * @param context the application context
     * @param value   the value to set for the setting
     */
    public boolean set(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean(toString(), value).commit();
    }

    /**
     * Sets the given setting to the value of a date, this value can then be retrieved
     * by using the matching "get" function
     *
     * @param context the application context
     * @param date    the value to set
     */
    public boolean set(Context context, Date date) {
        // Stored as milliseconds so getDate can rebuild it; a null date throws.
        return getPreferences(context).edit().putLong(toString(), date.getTime()).commit();
    }
}
