package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

class FailedRequestErrorListener: Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        try {
            // A null error or cause makes the !! throw, so neither line logs and the catch logs
            // that exception instead.
            Log.e(SplayGameSDK.TAG, "error = ${error?.cause!!.message}")
            Log.e(SplayGameSDK.TAG,"error = ${error.message}")
        }catch (e: Exception){
            Log.e(SplayGameSDK.TAG, "onFailedRequestIngameButton - Exception = ${e.message}")
        }

    }

}
