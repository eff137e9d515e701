package com.valraren.gamesdk.utils

import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService

class MyNewFirebaseManager : FirebaseMessagingService() {
    /**
     * Runs when FCM issues or rotates the token; AppsFlyer gets every new one for uninstall
     * tracking.
     */
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        Log.i(TAG, "onNewToken = $s")
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, s)
    }

    companion object {
        private val TAG: String = MyNewFirebaseManager::class.java.simpleName
    }
}
