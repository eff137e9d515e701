/*
 * Receives Firebase Messaging token refreshes, logs each new token and passes it to AppsFlyer as
 * the uninstall-tracking token.
 */
package com.valraren.gamesdk.utils

import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService

class MyNewFirebaseManager : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "onNewToken = $token")
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
    }

    companion object {
        private val TAG: String = MyNewFirebaseManager::class.java.simpleName
    }
}
