package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.RegexValidator
import com.valraren.splay.R

import org.json.JSONObject

/*
 * Steps shared by the account screens of this package.
 */

/**
 * LoginFragment's success path for a session reply (sign-up, mobile confirmation): the session is
 * stored, the game gets "com.splay.login.success" with the user, the welcome message shows and the
 * activity closes with RESULT_OK.
 */
internal fun completeLogin(activity: Activity, response: JSONObject, type: String) {
    val session = SplaySession.deserialize(response)!!
    SplayPrefHelper.getInstance(activity)!!.session = session
    val firstLogin = response.optInt("first_login") // 0 for a login, otherwise a first registration
    if (firstLogin == 0) {
        AnalyticsHelper.logLoginEvent(type)
    } else {
        AnalyticsHelper.logCompletedRegistrationEvent(type, firstLogin)
        AnalyticsHelper.setUserProperties(type, session.userId)
    }
    if (session.accountType == 0) {
        session.email = ""
    }
    val intent = Intent("com.splay.login.success")
    val bundle = Bundle()
    bundle.putParcelable("com.valraren.gamesdk.user", session)
    intent.putExtras(bundle)
    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    Utils.showWelcomeMessage(activity, session.userName)
    if (!activity.isFinishing) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}

/**
 * The user name and password of a new account, checked against REGEX_USERNAME and REGEX_PW.
 */
internal fun accountForm(context: Context, username: TextInputLayout, password: TextInputLayout): Form {
    val form = Form()
    val validateUsername = AppCompatValidate(username)
    validateUsername.addValidator(NotEmptyValidator(context))
    validateUsername.addValidator(RegexValidator(context, Constants.REGEX_USERNAME, R.string.validator_username))
    val validatePassword = AppCompatValidate(password)
    validatePassword.addValidator(NotEmptyValidator(context))
    validatePassword.addValidator(RegexValidator(context, Constants.REGEX_PW, R.string.validator_password))
    form.addValidates(validateUsername)
    form.addValidates(validatePassword)
    return form
}

/**
 * The reply to deleteUser: on success the deletion is logged (VTC_COMPLETE_DELETE_ACCOUNT), the
 * stored user is cleared and the activity closes; otherwise the server's message shows.
 */
internal fun onDeleteUserResult(fragment: BaseFragment, apiTag: String): Response.Listener<JSONObject> {
    return Response.Listener { response ->
        fragment.hideLoading()
        val activity = fragment.activity ?: return@Listener
        if (response.optBoolean("status") && response.optInt("error_code") == 0) {
            AnalyticsHelper.sendEvent(apiTag, "success", "success")
            val preferenceHelper = SplayPrefHelper.getInstance(activity)!!
            val eventParams = HashMap<String, Any?>()
            eventParams["account_id"] = preferenceHelper.userId
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(Constants.VTC_COMPLETE_DELETE_ACCOUNT,
                Response.Listener { }, Response.ErrorListener { }, false, eventParams)
            preferenceHelper.clear()
            Toast.makeText(activity, activity.getString(R.string.acc_delete_success), Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } else {
            val message = response.optString("message")
            AnalyticsHelper.sendEvent(apiTag, "error", Utils.standardizeLog(message))
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
