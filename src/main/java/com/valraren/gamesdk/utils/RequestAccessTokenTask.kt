/*
 * Runs the OneSignal login data request off the main thread as an AsyncTask, logging any exception
 * instead of rethrowing it, so the result is always an empty string.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log

internal class RequestAccessTokenTask(private val context: Context?) :
    AsyncTask<Void, Void, String>() {
    override fun doInBackground(vararg voids: Void?): String {
        try {
            // A null context throws here, and the catch below only logs it.
            OneSignalCustom.requestDataOnesignalLogin(context!!)
        } catch (e: Exception) {
            Log.e(Utils.TAG, "requestAccessToken - Exception = " + e.message)
        }
        return ""
    }

    override fun onPostExecute(result: String) {
        Log.i(Utils.TAG, "onPostExecute")
    }
}
