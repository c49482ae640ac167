/*
 * Reads and writes the app's settings and session state as static helpers over one private
 * SharedPreferences file named after the package, committing each change synchronously. Plain
 * values such as the token, theme and flags sit under fixed keys. Metadata and sent login fields
 * are spread over keys built from a prefix plus the caller's key, and clearMetaData and
 * deleteUserData find them again by scanning every stored key. String sets are kept either as a
 * JSON array string or as a native string set, depending on the setting. Logging out removes the
 * session keys and then posts a sticky event on the default EventBus.
 */
package com.pritenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pritenix.core.events.ForcedLoggedOutEvent;
import com.pritenix.core.events.LoggedOutEvent;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PritenixPreferences {

    private static final String USER_TOKEN = "USER_TOKEN";

    private static final String FORCE_DELETE_ON_SYNC = "FORCE_DELETE_ON_SYNC";
    private static final String FORCE_SYNC_DOCUMENTS = "FORCE_SYNC_DOCUMENTS";

    /**
     * Prefixes are joined to caller keys, so metadata key "title" is stored as
     * "META_DATA_PREFIX.title"; removal matches keys that contain the prefix anywhere, not only at
     * the start.
     */
    private static final String META_DATA_PREFIX = "META_DATA_PREFIX.";
    private static final String LOGIN_DATA_PREFIX = "LOGIN_DATA_PREFIX.";
    private static final String LOGIN_CALL_RAW_DATA = "LOGIN_CALL_RAW_DATA";
    private static final String PERMISSIONS_CALL_RAW_DATA = "PERMISSIONS_CALL_RAW_DATA";
    private static final String PERMISSIONS = "PERMISSIONS";

    private static final String LOADED_DOCUMENTS_FOR_FIRST_TIME = "LOADED_DOCUMENTS_FOR_FIRST_TIME";

    /**
     * Stored as a JSON array string through the StringHashSet helpers, unlike PERMISSIONS and
     * NEW_ISSUE_TITLES, which use native string sets; reading one key with the other format's
     * getter throws a ClassCastException.
     */
    private static final String READ_ISSUES = "READ_ISSUES";

    private static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";

    private static final String CURRENT_THEME_ID = "CURRENT_THEME_ID";

    private static final String EXCLUDE_DOCUMENTS_WITH_PERMISSION = "EXCLUDE_DOCUMENTS_WITH_PERMISSION";
    private static final String INCLUDE_DOCUMENTS_WITH_PERMISSION = "INCLUDE_DOCUMENTS_WITH_PERMISSION";

    private static final String NEW_ISSUE_TITLES = "NEW_ISSUE_TITLES";

    /**
     * Holds the versionCode that was current when the GCM id was last stored; see
     * getGcmRegistrationId.
     */
    private static final String PROPERTY_APP_VERSION = "PROPERTY_APP_VERSION";

    private static final String NEEDS_UPDATE_AFTER_MIGRATION = "NEEDS_UPDATE_AFTER_MIGRATION";

    /**
     * Every accessor opens the same file, so keys from all features share one namespace.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Prefers ANDROID_ID, then the telephony device id, then Build.SERIAL. The device id is read
     * only when ANDROID_ID is missing.
     */
    public static String getUniqueDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            String deviceId = telephonyManager.getDeviceId();
            if (deviceId != null) {
                androidId = deviceId;
            } else {
                androidId = Build.SERIAL;
            }
        }

        return androidId;
    }

    public static void setUserToken(Context context, String token) {
        getSharedPreferences(context).edit().putString(USER_TOKEN, token).commit();
    }

    public static String getUserToken(Context context) {
        // The empty default means a missing token reads as logged out, which isLoggedIn relies on;
        // writing null through setUserToken removes the key with the same effect.
        return getSharedPreferences(context).getString(USER_TOKEN, "");
    }

    public static boolean isLoggedIn(Context context) {
        return !getUserToken(context).isEmpty();
    }

    public static HashSet<String> getReadIssues(Context context) {
        return getStringHashSetPref(context, READ_ISSUES);
    }

    public static int getCurrentThemeId(Context context) {
        // -1 means no theme has been saved yet.
        return getSharedPreferences(context).getInt(CURRENT_THEME_ID, -1);
    }

    public static void setCurrentThemeId(Context context, int themeId) {
        getSharedPreferences(context).edit().putInt(CURRENT_THEME_ID, themeId).commit();
    }

    public static void setReadIssues(Context context, HashSet<String> issues) {
        setStringHashSetPref(context, READ_ISSUES, issues);
    }

    /**
     * Reads a set saved by setStringHashSetPref: a missing key gives an empty set, and malformed
     * JSON is logged and also gives an empty set, since the JSONArray constructor throws before
     * any element is added. Elements are read with optString, so ["3",7] yields {"3","7"}.
     */
    public static HashSet<String> getStringHashSetPref(Context context, String pref) {
        String json = getSharedPreferences(context).getString(pref, null);
        HashSet<String> set = new HashSet<>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    String value = array.optString(i);
                    set.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return set;
    }

    public static void setStringHashSetPref(Context context, String pref, HashSet<String> set) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        JSONArray array = new JSONArray();
        for (String value : set) {
            array.put(value);
        }
        // set must not be null. An empty set removes the key by writing null, so
        // getStringHashSetPref later returns an empty set without parsing "[]".
        if (!set.isEmpty()) {
            editor.putString(pref, array.toString());
        } else {
            editor.putString(pref, null);
        }
        editor.commit();
    }

    public static void clearMetaData(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        Map<String, ?> keys = prefs.getAll();

        // All removals go into one editor and one commit, so the file is written once; keys come
        // from the snapshot returned by getAll, so removing them does not disturb the loop.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys.keySet()) {
            if (key.contains(META_DATA_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public static void setLoginCallResponseRawData(Context context, String content) {
        getSharedPreferences(context).edit().putString(LOGIN_CALL_RAW_DATA, content).commit();
    }

    public static String getLoginCallRawData(Context context) {
        return getSharedPreferences(context).getString(LOGIN_CALL_RAW_DATA, "");
    }

    public static void setPermissionsCallRawData(Context context, String content) {
        getSharedPreferences(context).edit().putString(PERMISSIONS_CALL_RAW_DATA, content).commit();
    }

    public static String getPermissionsCallRawData(Context context) {
        return getSharedPreferences(context).getString(PERMISSIONS_CALL_RAW_DATA, "");
    }


    public static String getExcludeDocumentsWithPermission(Context context) {
        return getSharedPreferences(context).getString(EXCLUDE_DOCUMENTS_WITH_PERMISSION, "");
    }

    public static void setExcludeDocumentsWithPermission(Context context, String permission) {
        getSharedPreferences(context).edit().putString(EXCLUDE_DOCUMENTS_WITH_PERMISSION, permission).commit();
    }

    public static String getIncludeDocumentsWithPermission(Context context) {
        return getSharedPreferences(context).getString(INCLUDE_DOCUMENTS_WITH_PERMISSION, "");
    }

    public static void setIncludeDocumentsWithPermission(Context context, String permission) {
        getSharedPreferences(context).edit().putString(INCLUDE_DOCUMENTS_WITH_PERMISSION, permission).commit();
    }


    public static void setLoadedDocumentsForFirstTime(Context context, Boolean loaded) {
        getSharedPreferences(context).edit().putBoolean(LOADED_DOCUMENTS_FOR_FIRST_TIME, loaded).commit();
    }

    public static Boolean getLoadedDocumentsForFirstTime(Context context) {
        // Defaults to true when nothing has been written.
        return getSharedPreferences(context).getBoolean(LOADED_DOCUMENTS_FOR_FIRST_TIME, true);
    }

    public static Boolean getForceDeleteOnSync(Context context) {
        return getSharedPreferences(context).getBoolean(FORCE_DELETE_ON_SYNC, false);
    }

    public static void setForceDeleteOnSync(Context context, Boolean value) {
        getSharedPreferences(context).edit().putBoolean(FORCE_DELETE_ON_SYNC, value).commit();
    }

    public static void setNeedsUpdateAfterMigration(Context context, Boolean value) {
        getSharedPreferences(context).edit().putBoolean(NEEDS_UPDATE_AFTER_MIGRATION, value).commit();
    }

    public static Boolean getNeedsUpdateAfterMigration(Context context) {
        return getSharedPreferences(context).getBoolean(NEEDS_UPDATE_AFTER_MIGRATION, false);
    }

    /**
     * Copying the list into a set drops duplicates and order, so ["a","a","b"] is stored as
     * {"a","b"}; the list must not be null.
     */
    public static void setPermissions(Context context, List<String> permissions) {
        Set<String> mySet = new HashSet<>();
        mySet.addAll(permissions);
        getSharedPreferences(context).edit().putStringSet(PERMISSIONS, mySet).commit();
    }

    /**
     * Returns the set held by SharedPreferences itself, which callers should not modify, unlike
     * getNewIssueTitleList, which hands back a copy.
     */
    public static Set<String> getPermissions(Context context) {
        return getSharedPreferences(context).getStringSet(PERMISSIONS, new HashSet<String>(0));
    }

    public static void setNewIssueTitleList(Context context, Set<String> titles) {
        getSharedPreferences(context).edit().putStringSet(NEW_ISSUE_TITLES, titles).commit();
    }

    public static Set<String> getNewIssueTitleList(Context context) {
        // a copy: a change to the stored set itself would never be written to the file
        return new HashSet<>(getSharedPreferences(context).getStringSet(NEW_ISSUE_TITLES, new HashSet<String>()));
    }

    /**
     * Replaces all metadata: clearMetaData commits the removal first, then the new entries go in a
     * second commit, so a reader between the two sees no metadata. An entry with a null value is
     * removed rather than stored.
     */
    public static void setMetaData(Context context, Map<String, String> keyValues) {
        //delete existing data
        clearMetaData(context);

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            editor.putString(META_DATA_PREFIX + entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public static boolean getMetaDataAsBoolean(Context context, String key) {
        String value = getSharedPreferences(context).getString(META_DATA_PREFIX + key, "");
        // parseBoolean is true only for "true" in any letter case, so a missing key (read as "")
        // or any other text gives false.
        return Boolean.parseBoolean(value);
    }

    public static String getMetaData(Context context, String key) {
        String value = getSharedPreferences(context).getString(META_DATA_PREFIX + key, "");
        return value;
    }

    public static void setSentLoginData(Context context, Map<String, String> keyValues) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            // The entry whose key equals the login_secret_password string resource is skipped, so
            // that field is never written; other entries are added to what is already stored, and
            // earlier keys stay until deleteUserData.
            if (!entry.getKey().equals(context.getString(R.string.login_secret_password)))
                editor.putString(LOGIN_DATA_PREFIX + entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public static String getLoginDataWithKey(Context context, String key) {
        // Missing keys read as "n/a", not the empty string the other getters return.
        String value = getSharedPreferences(context).getString(LOGIN_DATA_PREFIX + key, "n/a");
        return value;
    }

    /**
     * Removes every LOGIN_DATA_PREFIX key plus the token, raw login and permission responses,
     * permissions and both document permission filters in one commit; metadata, read issues,
     * theme, GCM id and version, issue titles and the boolean flags are kept.
     */
    public static void deleteUserData(Context context, boolean forced) {
        SharedPreferences prefs = getSharedPreferences(context);
        Map<String, ?> keys = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();

        //delete logged in user data
        for (String key : keys.keySet()) {
            if (key.contains(LOGIN_DATA_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.remove(USER_TOKEN);
        editor.remove(LOGIN_CALL_RAW_DATA);
        editor.remove(PERMISSIONS);
        editor.remove(PERMISSIONS_CALL_RAW_DATA);
        editor.remove(EXCLUDE_DOCUMENTS_WITH_PERMISSION);
        editor.remove(INCLUDE_DOCUMENTS_WITH_PERMISSION);
        editor.commit();

        // The event is posted only after the commit, so subscribers reading preferences already
        // see the user logged out; being sticky, it also stays available to subscribers that
        // register later for sticky events.
        if (forced) {
            EventBus.getDefault().postSticky(new ForcedLoggedOutEvent());
        } else {
            EventBus.getDefault().postSticky(new LoggedOutEvent());
        }
    }

    public static String getGcmRegistrationId(Context context) {
        // Integer.MIN_VALUE marks that no version was ever stored, so the first call takes the
        // mismatch branch. Example: stored version 12 and installed version 13 mismatch, so the id
        // is cleared, 13 is saved with it and "" is returned; later calls match and return
        // whatever id was set since.
        int registeredVersion = getSharedPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        //if app was updated we need a new registrationId to get gcm working
        if (registeredVersion != currentVersion) {
            setGcmRegistrationId(context, "");
        }
        return getSharedPreferences(context).getString(GCM_REGISTRATION_ID, "");
    }

    /**
     * Reads the versionCode of this app's own package; NameNotFoundException is rethrown
     * unchecked, so callers have no checked exception to handle.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void setGcmRegistrationId(Context context, String id) {
        // The version and id are written in one commit, so the pair stays consistent with the
        // check in getGcmRegistrationId.
        getSharedPreferences(context).edit().putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                .putString(GCM_REGISTRATION_ID, id)
                .commit();
    }

}
