/*
 * Serves as an open Application base that applies the LocaleManager locale to the base context and
 * again on every configuration change. At creation it reads onesignal_app_id from the manifest
 * meta-data, stores it in SplayPrefHelper and initializes OneSignal only when that id is
 * non-empty.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.onesignal.OneSignal
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager

open class SplayApplication : MultiDexApplication() {
    private val TAG: String = "SplayApplication"
    private var showingConsentDialog = false

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "SplayApplication")
        setUpOneSignalAppId()
    }

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context before the app uses it lets resources resolve in the chosen
        // locale from the start.
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
        Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.language)
    }

    /**
     * Setup onesignal app_id
     */
    private fun setUpOneSignalAppId() {
        var onesignal_app_id = ""
        try {
            val app: ApplicationInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            val bundle: Bundle? = app.metaData
            if (null != bundle) {
                // A missing key makes getString return null, and the !! throws a
                // NullPointerException. The outer catch handles it by resetting the id to empty,
                // so OneSignal is skipped.
                onesignal_app_id  = bundle.getString("onesignal_app_id")!!
                try {
                    SplayPrefHelper.getInstance(applicationContext)!!.onesignal_key = onesignal_app_id
                } catch (e: NullPointerException) {
                    Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            onesignal_app_id  = ""
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            onesignal_app_id  = ""
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
        Log.i(TAG, "onesignal_app_id = $onesignal_app_id")

        if (!TextUtils.isEmpty(onesignal_app_id)) {
            // OneSignal Initialization
            OneSignal.initWithContext(this);
            OneSignal.setAppId(onesignal_app_id)
            // promptForPushNotifications will show the native Android notification permission prompt.
            OneSignal.promptForPushNotifications()

        } else {
            Log.e(TAG, "onesignal_app_id not exist")
        }
    }

}
