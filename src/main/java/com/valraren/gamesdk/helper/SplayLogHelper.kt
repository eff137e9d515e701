package com.valraren.gamesdk.helper

import android.content.Context
import android.util.Log

/**
 * Logcat output of the SDK, written only while the stored enableLogging is on.
 */
class SplayLogHelper(private val context: Context?) {

    private fun isEnabled(): Boolean {
        val prefs: SplayPrefHelper? = SplayPrefHelper.getInstance(context)
        return prefs != null && prefs.enableLogging
    }

    fun debug(tag: String, msg: String) {
        if (isEnabled()) Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        if (isEnabled()) Log.i(tag, msg)
    }

    fun error(tag: String, msg: String) {
        if (isEnabled()) Log.e(tag, msg)
    }
}
