/*
 * Wraps one private SharedPreferences file for typed reads and writes. Every call opens the same
 * file by name, and every write uses commit, which blocks until the value is stored and returns
 * whether it succeeded.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object SharedPrefHelper {
    private val TAG = SharedPrefHelper::class.java.simpleName
    const val PREF_NAME = "VALRAREN_SDK_PREFERENCES"
    const val MODE = Context.MODE_PRIVATE

    const val DEVICE_ID = "DEVICE_ID"
    const val FIRST_OPEN = "FIRST_OPEN"
    const val FIRST_UPDATE = "FIRST_UPDATE"
    const val FIRST_COMPLETE_LEVEL = "FIRST_COMPLETE_LEVEL"
    const val COMPLETE_TUTORIAL = "COMPLETE_TUTORIAL"
    const val COMPLETE_OVER_TUTORIAL = "COMPLETE_OVER_TUTORIAL"

    /**
     * A null context is logged but still dereferenced, so the call throws after the log line.
     */
    private fun getPreferences(context: Context?): SharedPreferences {
        context ?: Log.e(TAG, "Context must not be null")
        return context!!.getSharedPreferences(PREF_NAME, MODE)
    }

    private fun getEditor(context: Context?): SharedPreferences.Editor =
        getPreferences(context).edit()

    /**
     * Returns the commit result: true only once the value is written to storage.
     */
    fun writeInteger(context: Context, key: String, value: Int): Boolean =
        getEditor(context).putInt(key, value).commit()

    fun readInteger(context: Context?, key: String?, defValue: Int): Int =
        getPreferences(context).getInt(key, defValue)

    fun writeLong(context: Context, key: String, value: Long): Boolean =
        getEditor(context).putLong(key, value).commit()

    fun readLong(context: Context?, key: String?, defValue: Long): Long =
        getPreferences(context).getLong(key, defValue)

    /**
     * A null value throws at the !! before anything is written.
     */
    fun writeBoolean(context: Context, key: String?, value: Boolean?): Boolean =
        getEditor(context).putBoolean(key, value!!).commit()

    fun readBoolean(context: Context?, key: String?, defValue: Boolean): Boolean =
        getPreferences(context).getBoolean(key, defValue)

    /**
     * Passing a null value to putString removes the key instead of storing text.
     */
    fun writeString(context: Context, key: String?, value: String?): Boolean =
        getEditor(context).putString(key, value).commit()

    /**
     * If the key is missing and defValue is null, toString on the nullable result yields the text
     * "null" rather than null.
     */
    fun readString(context: Context?, key: String?, defValue: String?): String =
        getPreferences(context).getString(key, defValue).toString()
}
