package com.miui.referrer.api;

/**
 * Stand-in for Xiaomi's optional GetApps referrer library (not on Maven Central); it lives in stubs/ so the app
 * and its tests load AppsFlyer on the JVM. AppsFlyer 6.x checks Class.forName("com.miui.referrer.api.GetAppsReferrerClient")
 * before using the library, so on a device the missing library is harmless; the JVM verifier, however, loads this
 * interface when it verifies AppsFlyer's AFi1lSDK class and throws NoClassDefFoundError from AppsFlyerLib.init().
 * GetAppsReferrerClient stays absent, so AppsFlyer still takes its "not installed" path.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
