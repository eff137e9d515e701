/*
 * Logs a failed Volley request under the SDK tag, first the cause's message and then the error's
 * own message.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

class FailedRequestErrorListener: Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        try {
            // A null error or cause logs the text null instead of throwing.
            Log.e(SplayGameSDK.TAG, "error = ${error?.cause?.message}")
            Log.e(SplayGameSDK.TAG,"error = ${error?.message}")
        }catch (e: Exception){
            Log.e(SplayGameSDK.TAG, "onFailedRequestIngameButton - Exception = ${e.message}")
        }

    }

}
