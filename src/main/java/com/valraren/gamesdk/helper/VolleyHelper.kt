/*
 * Keeps one Volley queue for the whole process. getInstance builds the helper on its first call,
 * and every later call returns that same helper. Requests added under a tag can later be dropped
 * together with cancelPendingRequests and the same tag.
 */
package com.valraren.gamesdk.helper

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

/**
 * Owns the one Volley RequestQueue of the SDK. HurlStack (HttpURLConnection), so no Apache
 * HttpClient is needed.
 */
class VolleyHelper private constructor(context: Context) {
    /**
     * The queue has no response cache, so every request goes to the network. start() launches its
     * dispatcher threads as soon as the helper is built.
     */
    internal val requestQueue: RequestQueue =
        RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // The tag set here is the key that cancelPendingRequests matches.
        request.tag = tag
        requestQueue.add(request)
    }

    fun cancelPendingRequests(tag: String) {
        requestQueue.cancelAll(tag)
    }

    companion object {
        @Volatile
        private var instance: VolleyHelper? = null

        /**
         * Synchronized, so two first calls racing each other cannot build two queues.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): VolleyHelper {
            if (instance == null) {
                instance = VolleyHelper(context)
            }
            return instance!!
        }
    }
}
