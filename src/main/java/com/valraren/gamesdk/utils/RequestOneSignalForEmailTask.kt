/*
 * Sends the OneSignal email request with the hasEmail and hasPhone flags on a background thread;
 * failures are logged, not rethrown, and the result is always empty.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log

internal class RequestOneSignalForEmailTask(
    private val context: Context?,
    private val hasEmail: Int,
    private val hasPhone: Int
) :
    AsyncTask<Void, Void, String>() {
    override fun doInBackground(vararg voids: Void?): String {
        try {
            // A null context makes this throw, and the catch below turns that into a log line.
            OneSignalCustom.requestDataOnesignalEmail(context!!, hasEmail, hasPhone)
        } catch (e: Exception) {
            Log.e(Utils.TAG, "requestOneSignalForEmail - Exception = " + e.message)
        }
        return ""
    }

    override fun onPostExecute(result: String) {
        Log.i(Utils.TAG, "requestOneSignalForEmail - onPostExecute")
    }
}
