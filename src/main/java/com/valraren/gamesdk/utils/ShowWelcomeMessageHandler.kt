/*
 * Handles the result of setting the OneSignal external user ID. On success it requests an access
 * token, then decides whether to fetch the user's info from the server. That decision uses
 * per-user SharedPrefHelper keys built from the stored userId plus the _time, _email and _phone
 * suffixes. The fetch is skipped when both email and phone are recorded, or when the last check is
 * under a day old. With no stored time, the fetch always runs, and a failure is only logged.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.util.Log
import com.onesignal.OneSignal
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import org.json.JSONObject

internal class ShowWelcomeMessageHandler(private val context: Context?) :
    OneSignal.OSExternalUserIdUpdateCompletionHandler {
    override fun onSuccess(results: JSONObject?) {
        Log.i(Utils.TAG, "setExternalUserId - onSuccess")
        // This is called before the info fetch, which reads whatever accessToken SplayPrefHelper
        // holds at that point.
        Utils.requestAccessToken(context)
        val time = SharedPrefHelper.readLong(
            context,
            SplayPrefHelper.getInstance(context)!!.userId + "_time", 0
        )
        // Zero is the default for a missing key, so zero means no earlier check was recorded.
        if (time != 0L) {
            val hasEmail = SharedPrefHelper.readBoolean(
                context,
                SplayPrefHelper.getInstance(context)!!.userId + "_email",
                false
            )
            val hasPhone = SharedPrefHelper.readBoolean(
                context,
                SplayPrefHelper.getInstance(context)!!.userId + "_phone",
                false
            )
            if (hasEmail && hasPhone) {
                Log.i(Utils.TAG, "user have email and phone number")
            } else {
                // more than one day (in seconds) since the last check
                if ((Utils.getLocalTime() / 1000) - time > Constants.ONE_DAY) {
                    SplayNetworkHelper.getInstance()!!.getUserInfo(
                        Utils.TAG,
                        SplayPrefHelper.getInstance(context)!!.accessToken,
                        Utils.onCheckInfoSuccess(context),
                        Utils.onGetInfoError()
                    )
                } else {
                    Log.i(Utils.TAG, "time less than one day")
                }
            }
        } else {
            // With no recorded check time, the user info is always fetched.
            SplayNetworkHelper.getInstance()!!.getUserInfo(
                Utils.TAG,
                SplayPrefHelper.getInstance(context)!!.accessToken,
                Utils.onCheckInfoSuccess(context),
                Utils.onGetInfoError()
            )
        }
    }

    override fun onFailure(error: OneSignal.ExternalIdError?) {
        Log.i(Utils.TAG, "setExternalUserId - onFailure")
    }
}
