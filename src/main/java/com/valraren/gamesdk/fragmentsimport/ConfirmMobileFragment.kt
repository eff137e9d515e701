/*
 * Confirms a mobile number so a held-back login can finish: the user name and password come in as
 * arguments, the typed number must be non-empty, and a successful confirmMobile reply is handed to
 * completeLogin, which stores the session and closes the activity. Failures show the server's
 * message and leave the screen open for another try.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Opened by LoginFragment when the server refuses a login with -49: the account's mobile number is
 * confirmed with the server, which then completes the login.
 */
class ConfirmMobileFragment : BaseFragment(), View.OnClickListener {

    /**
     * Empty until initVariables copies them from the arguments; both are resent to the server
     * along with the number.
     */
    private var userName = ""
    private var password = ""
    private var editMobile: TextInputEditText? = null
    private var inputLayoutMobile: TextInputLayout? = null
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_confirm_mobile, container, false)
        editMobile = mParent!!.findViewById(R.id.edt_mobile)
        inputLayoutMobile = mParent!!.findViewById(R.id.mobile_float_label)
        mParent!!.findViewById<TextView>(R.id.message).text = getString(R.string.acc_confirm_mobile_msg, userName)
        mParent!!.findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        arguments?.let {
            userName = it.getString(Constants.SPLAY_USER_NAME, "")
            password = it.getString(Constants.SPLAY_USER_PW, "")
        }
        AnalyticsHelper.sendScreenView(mContext as Activity, Constants.SCREEN_CONFIRM_MOBILE)
    }

    override fun initActions() {
        form = Form()
        // inputLayoutMobile must already be set by onCreateView, so this has to run after the view
        // exists.
        val validate = AppCompatValidate(inputLayoutMobile!!)
        validate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(validate)
        setTitle(getString(R.string.acc_confirm_mobile_title))
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_confirm) {
            // Drops a click that comes within 1000 ms of the last accepted one: of clicks at 5000
            // and 5600 ms only the first sends a request, and a third at 6100 ms is accepted.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            // Stamped before validation, so a click that fails validation still starts the
            // one-second window.
            mLastClickTime = SystemClock.elapsedRealtime()
            if (!form!!.validate()) {
                return
            }
            // The loading view is shown before the network check, so the offline branch must hide
            // it again.
            showLoading("", true)
            if (Utils.isNetworkAvailable(activity)) {
                // The number is trimmed before sending; the name and password go as received.
                nwHelper.confirmMobile(TAG, userName, password, editMobile!!.text.toString().trim(),
                        onConfirmSuccess(),
                        onError(Constants.API_CONFIRM_MOBILE, getString(R.string.maintain_error_message)))
            } else {
                hideLoading()
                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onConfirmSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        hideLoading()
        try {
            // Both checks must pass: a reply with status true and error_code 5 takes the error
            // branch and shows its message.
            if (response.optBoolean("status") && response.optInt("error_code") == 0) {
                AnalyticsHelper.sendEvent(Constants.API_CONFIRM_MOBILE, "success", "success")
                completeLogin(requireActivity(), response, Constants.SPLAY_ACCOUNT)
            } else {
                val message = response.optString("message")
                AnalyticsHelper.sendEvent(Constants.API_CONFIRM_MOBILE, "error", Utils.standardizeLog(message))
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
            // Any exception from the success path, such as a null from SplaySession.deserialize
            // hitting the non-null assertion, is logged as an error event instead of escaping the
            // callback.
            AnalyticsHelper.sendEvent(Constants.API_CONFIRM_MOBILE, "error", Utils.standardizeLog(ex.message))
            ex.printStackTrace()
        }
    }
}
