/*
 * Passes the player's level to OneSignalCustom.requestDataOnesignalLevel off the main thread. Any
 * exception, including one from a null context, is only logged, and the task always returns an
 * empty string.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.valraren.gamesdk.utils.OneSignalCustom

class OnesignalLevelTask( private val context: Context? , private val level: Int) : AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg params: Void?): String {
        try {
            OneSignalCustom.requestDataOnesignalLevel(context!!, level)

        } catch (e: Exception) {
            Log.e(SplayGameSDK.TAG, "requestAccessToken - Exception = ${e.message}")
        }

        return ""
    }

    override fun onPostExecute(result: String) {
        Log.i(SplayGameSDK.TAG, "onPostExecute")
    }
}
