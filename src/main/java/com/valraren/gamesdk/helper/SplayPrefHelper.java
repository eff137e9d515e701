/*
 * Wraps one private SharedPreferences file as typed getters and setters, shared through a
 * singleton tied to the application context. Each setter writes its single key with apply, so the
 * new value is readable at once while the disk write finishes in the background. setSession and
 * clear batch the sign-in keys into one edit each. Reads fall back to null for strings, 0 for
 * numbers and false for flags. As a result getSession returns null until a user id is stored, and
 * logging stays off until enableLogging is set.
 */
package com.valraren.gamesdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.utils.Utils;

/**
 * The SDK's stored state, in its own preferences file (apart from utils/SharedPrefHelper's).
 * Java on purpose: Kotlin callers use both property syntax and getX()/setX() on the same members.
 */
public class SplayPrefHelper {
    /**
     * The file name is the storage identity; changing it would start from an empty file and lose
     * every stored value.
     */
    private static final String PREF_NAME = "SPLAY_SDK_PREFERENCES";

    /**
     * Named constants mark the sign-in keys that setSession, getSession and clear share; the
     * install-wide keys below are plain literals.
     */
    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCOUNT_TYPE = "account_type";
    private static final String EMAIL = "user_email";
    private static final String MOBILE = "user_mobile";
    private static final String LOGIN_METHOD = "login_method";

    private static SplayPrefHelper instance;

    /**
     * Always an application context, because getInstance only ever passes one.
     */
    private final Context context;
    private final SharedPreferences prefs;

    private SplayPrefHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null context returns the existing instance, or null when there is none yet.
     */
    public static synchronized SplayPrefHelper getInstance(Context context) {
        // The comparison is by identity. Any application context other than the stored one builds
        // a new helper over the same file, so stored values persist across the swap.
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            instance = new SplayPrefHelper(context.getApplicationContext());
        }
        return instance;
    }

    private String getString(String key) {
        // Null is the default, so "never set" and "stored null" read the same.
        return prefs.getString(key, null);
    }

    private void putString(String key, String value) {
        // apply writes asynchronously; a later read in the same process already sees the value.
        prefs.edit().putString(key, value).apply();
    }

    private long getLong(String key) {
        // A never-set long reads as 0, for example a service id that was never stored.
        return prefs.getLong(key, 0L);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores what the session carries; getSession() rebuilds it.
     */
    public void setSession(SplaySession session) {
        // All six keys go out in one edit, so a reader never sees a half-written session. The
        // login method is not part of it and keeps its earlier value.
        prefs.edit()
                .putString(USER_ID, session.getUserId())
                .putString(USER_NAME, session.getUserName())
                .putString(ACCESS_TOKEN, session.getAccessToken())
                .putInt(ACCOUNT_TYPE, session.getAccountType())
                .putString(EMAIL, session.getEmail())
                .putString(MOBILE, session.getMobile())
                .apply();
    }

    /**
     * Null when no user is signed in.
     */
    public SplaySession getSession() {
        // Only the user id decides presence; the other fields may each be null, and the account
        // type reads 0 when absent.
        if (getUserId() == null) {
            return null;
        }
        return new SplaySession(getUserId(), getUserName(), getAccessToken(), getAccountType(), getEmail(), getMobile());
    }

    /**
     * Forgets the signed-in user; install-wide keys (api keys, service id, package name, first open,
     * AppsFlyer/OneSignal ids, ...) stay.
     */
    public void clear() {
        // The login method is also removed here, but server_id, role_id, role_name and client_ip
        // are kept across a sign-out.
        prefs.edit()
                .remove(USER_ID)
                .remove(USER_NAME)
                .remove(ACCESS_TOKEN)
                .remove(ACCOUNT_TYPE)
                .remove(EMAIL)
                .remove(MOBILE)
                .remove(LOGIN_METHOD)
                .apply();
    }

    public String getAgencyId() {
        // Not read from this file; the value comes from Utils with the stored application context.
        return Utils.Companion.getAgencyId(context);
    }

    public String getUserId() { return getString(USER_ID); }

    public void setUserId(String value) { putString(USER_ID, value); }

    public String getUserName() { return getString(USER_NAME); }

    public void setUserName(String value) { putString(USER_NAME, value); }

    public String getAccessToken() { return getString(ACCESS_TOKEN); }

    public void setAccessToken(String value) { putString(ACCESS_TOKEN, value); }

    /**
     * Stored with putInt, unlike the string keys, and reads 0 when absent.
     */
    public int getAccountType() { return prefs.getInt(ACCOUNT_TYPE, 0); }

    public void setAccountType(int value) { prefs.edit().putInt(ACCOUNT_TYPE, value).apply(); }

    public String getEmail() { return getString(EMAIL); }

    public void setEmail(String value) { putString(EMAIL, value); }

    public String getMobile() { return getString(MOBILE); }

    public void setMobile(String value) { putString(MOBILE, value); }

    public String getLogin_method() { return getString(LOGIN_METHOD); }

    public void setLogin_method(String value) { putString(LOGIN_METHOD, value); }

    public String getServerID() { return getString("server_id"); }

    public void setServerID(String value) { putString("server_id", value); }

    public String getRoleID() { return getString("role_id"); }

    public void setRoleID(String value) { putString("role_id", value); }

    public String getRoleName() { return getString("role_name"); }

    public void setRoleName(String value) { putString("role_name", value); }

    public String getApiKey() { return getString("api_key"); }

    public void setApiKey(String value) { putString("api_key", value); }

    public String getSandboxApiKey() { return getString("sandbox_api_key"); }

    public void setSandboxApiKey(String value) { putString("sandbox_api_key", value); }

    public long getServiceId() { return getLong("service_id"); }

    public void setServiceId(long value) { putLong("service_id", value); }

    public String getClientIp() { return getString("client_ip"); }

    public void setClientIp(String value) { putString("client_ip", value); }

    /**
     * Defaults to false, so SplayLogHelper writes nothing until this is set to true.
     */
    public boolean getEnableLogging() { return getBoolean("enable_logging"); }

    public void setEnableLogging(boolean value) { putBoolean("enable_logging", value); }

    public boolean getUseGTM() { return getBoolean("use_gtm"); }

    public void setUseGTM(boolean value) { putBoolean("use_gtm", value); }

    public boolean getIngameButton() { return getBoolean("ingame_button"); }

    public void setIngameButton(boolean value) { putBoolean("ingame_button", value); }

    public String getFacebookApplicationId() { return getString("facebook_application_id"); }

    public void setFacebookApplicationId(String value) { putString("facebook_application_id", value); }

    public String getGoogleAds() { return getString("google_ads"); }

    public void setGoogleAds(String value) { putString("google_ads", value); }

    public String getGoogleAdvertising() { return getString("google_advertising"); }

    public void setGoogleAdvertising(String value) { putString("google_advertising", value); }

    public String getInstanceId() { return getString("instance_id"); }

    public void setInstanceId(String value) { putString("instance_id", value); }

    public String getPackageName() { return getString("package_name"); }

    public void setPackageName(String value) { putString("package_name", value); }

    /**
     * Kept as a string, so a never-set value reads as null rather than false.
     */
    public String getFirstOpen() { return getString("first_open"); }

    public void setFirstOpen(String value) { putString("first_open", value); }

    public String getFirstLogin() { return getString("first_login"); }

    public void setFirstLogin(String value) { putString("first_login", value); }

    public String getAppsFlyerId() { return getString("apps_flyer_id"); }

    public void setAppsFlyerId(String value) { putString("apps_flyer_id", value); }

    public String getAppFlyerKey() { return getString("app_flyer_key"); }

    public void setAppFlyerKey(String value) { putString("app_flyer_key", value); }

    public String getOnesignal_key() { return getString("onesignal_key"); }

    public void setOnesignal_key(String value) { putString("onesignal_key", value); }

    /**
     * Both time keys are stored as longs and read 0 until first written.
     */
    public long getTimeOpenApp() { return getLong("time_open_app"); }

    public void setTimeOpenApp(long value) { putLong("time_open_app", value); }

    public long getTimeVisit() { return getLong("time_visit"); }

    public void setTimeVisit(long value) { putLong("time_visit", value); }

    /**
     * The _en and _vi variants are stored independently; nothing in this class chooses between
     * them.
     */
    public String getPrivacy_url_en() { return getString("privacy_url_en"); }

    public void setPrivacy_url_en(String value) { putString("privacy_url_en", value); }

    public String getPrivacy_url_vi() { return getString("privacy_url_vi"); }

    public void setPrivacy_url_vi(String value) { putString("privacy_url_vi", value); }

    public String getTos_url_en() { return getString("tos_url_en"); }

    public void setTos_url_en(String value) { putString("tos_url_en", value); }

    public String getTos_url_vi() { return getString("tos_url_vi"); }

    public void setTos_url_vi(String value) { putString("tos_url_vi", value); }
}
