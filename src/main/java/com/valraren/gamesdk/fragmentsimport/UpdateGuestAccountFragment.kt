/*
 * Turns the currently signed-in guest account into a named account and then closes the hosting
 * activity with RESULT_OK. As in the sign-up screen, onCreateView finds the views, initActions
 * builds the form, and a throttled, validated tap sends the request. The request carries the
 * guest's stored access token together with the typed name and password. On a successful reply
 * onUpdateSuccess overwrites the stored session through preferenceHelper before finishing, so the
 * caller reads the upgraded account as soon as it gets the result.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.Form
import com.valraren.splay.R

import org.json.JSONObject

/**
 * AuthenActivity with Constants.SPLAY_PROFILE_UPDATE: the signed-in guest account gets a user name
 * and a password; the server's session for it replaces the stored one.
 */
class UpdateGuestAccountFragment : BaseFragment(), View.OnClickListener {

    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_update_guest_account, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        mParent!!.findViewById<Button>(R.id.btn_update).setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        // The screen view is sent from initVariables here, whereas the sign-up screen sends its
        // own from initActions.
        AnalyticsHelper.sendScreenView(mContext as Activity, Constants.SCREEN_GUEST_LOGIN_REGISTER)
    }

    override fun initActions() {
        form = accountForm(mContext, inputLayoutUsername!!, inputLayoutPassword!!)
        setTitle(getString(R.string.acc_update_guest_title))
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_update) {
            // Same one-second throttle as the sign-up screen; the stamp is taken before
            // validation, so a rejected tap also resets the window.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (!form!!.validate()) {
                return
            }
            showLoading("", true)
            if (Utils.isNetworkAvailable(activity)) {
                // The token comes from stored preferences; if it is null, JSONObject.put drops the
                // access_token key and the body carries only the new name and password.
                nwHelper.updateGuestAccount(TAG, preferenceHelper!!.accessToken, editUsername!!.text.toString(),
                        editPassword!!.text.toString(), onUpdateSuccess(),
                        onError(Constants.API_REGISTER_GUEST_LOGIN, getString(R.string.maintain_error_message)))
            } else {
                hideLoading()
                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onUpdateSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        hideLoading()
        try {
            // A missing status reads as false and a missing error_code reads as 0, so both must be
            // present or defaulted this way to count as success.
            if (response.optBoolean("status") && response.optInt("error_code") == 0) {
                AnalyticsHelper.sendEvent(Constants.API_REGISTER_GUEST_LOGIN, "success", "success")
                // If deserialize returns null, the !! throws a NullPointerException that the catch
                // below takes. The stored session is then left unchanged and the activity stays
                // open.
                preferenceHelper!!.session = SplaySession.deserialize(response)!!
                Toast.makeText(mContext, getString(R.string.acc_update_guest_success), Toast.LENGTH_SHORT).show()
                // The check skips setResult and finish when the activity is already closing. The
                // result is set before finish so that the caller receives RESULT_OK.
                if (!(mContext as Activity).isFinishing) {
                    requireActivity().setResult(Activity.RESULT_OK)
                    (mContext as Activity).finish()
                }
            } else {
                // Unlike the sign-up screen there is no fallback text: a reply without a message
                // shows an empty toast.
                val message = response.optString("message")
                AnalyticsHelper.sendEvent(Constants.API_REGISTER_GUEST_LOGIN, "error", Utils.standardizeLog(message))
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
            AnalyticsHelper.sendEvent(Constants.API_REGISTER_GUEST_LOGIN, "error", Utils.standardizeLog(ex.message))
            ex.printStackTrace()
        }
    }
}
