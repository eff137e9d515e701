/*
 * Lets a player create an account from two text fields and, on success, hands the server's reply
 * to the shared login completion. onCreateView only finds the views and wires the click listener;
 * initActions builds the validating form from the two input layouts, so a register tap depends on
 * both having run. A tap is throttled, validated and then sent through nwHelper.register under
 * this fragment's tag. onRegisterSuccess interprets the JSON reply. The terms and privacy links
 * push a WebFragment into the activity's container.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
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
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * The sign-up tab of AuthenFragment: a new account from a user name and a password, then the same
 * end as a login.
 */
class RegisterAccountFragment : BaseFragment(), View.OnClickListener {

    /**
     * Text is read from these only at tap time, so what is sent is whatever the fields hold at
     * that moment.
     */
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null
    /**
     * Null until initActions runs; onClick dereferences it with !!, so a tap before then throws.
     */
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_register_account, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        mParent!!.findViewById<Button>(R.id.btn_register).setOnClickListener(this)
        mParent!!.findViewById<TextView>(R.id.txt_tos).setOnClickListener(this)
        mParent!!.findViewById<TextView>(R.id.txt_privacy).setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
    }

    override fun initActions() {
        // The form is built from the floating-label layouts, not the edit texts, and the !! on
        // each layout throws if onCreateView has not found it.
        form = accountForm(mContext, inputLayoutUsername!!, inputLayoutPassword!!)
        AnalyticsHelper.sendScreenView(activity, Constants.SCREEN_ACCOUNT_REGISTER)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_register -> {
                // One-second throttle: taps at 4400 ms and then 5000 ms are 600 ms apart, so the
                // second returns here. The time is stamped before validation, so a tap that fails
                // validation still starts a new window.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                if (!form!!.validate()) {
                    return
                }
                // The spinner is shown before the connectivity check, so the offline branch below
                // must hide it itself.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // Tagging with TAG means nwHelper.cancelRequests(TAG) can drop this request.
                    // Failures of the call itself go to onError, not to onRegisterSuccess.
                    nwHelper.register(TAG, editUsername!!.text.toString(), editPassword!!.text.toString(),
                            onRegisterSuccess(),
                            onError(Constants.API_REGISTER_ACCOUNT, getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.txt_tos -> showWebPage(Constants.TOS)
            R.id.txt_privacy -> showWebPage(Constants.PRIVACY)
        }
    }

    /**
     * The terms or the privacy policy over the sign-up screen; its close button comes back here.
     */
    private fun showWebPage(link: String) {
        val fragment = WebFragment()
        val bundle = Bundle()
        bundle.putString(Constants.WEB_LINK, link)
        fragment.arguments = bundle
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        // replace works on the activity's own container, so it swaps out the whole screen holding
        // this tab. addToBackStack lets a pop bring that screen back; without it the sign-up
        // screen would not return.
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun onRegisterSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        // Hiding first means every branch below, including the exception path, ends with the
        // spinner gone.
        hideLoading()
        try {
            // optBoolean yields false and optInt yields 0 when the key is missing. So
            // {"status":true} alone counts as success, while {"status":false,"error_code":0} does
            // not.
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent(Constants.API_REGISTER_ACCOUNT, "success", "success")
                // From here the new account follows the same completion path as a login, marked as
                // an SDK account type.
                completeLogin(requireActivity(), response, Constants.SPLAY_ACCOUNT)
            } else {
                var message = response.optString("message")
                // optString returns an empty string for a missing key, which is why emptiness
                // rather than null is tested before the generic message is used.
                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.message_data_null)
                }
                AnalyticsHelper.sendEvent(Constants.API_REGISTER_ACCOUNT, "error", Utils.standardizeLog(message))
                DialogManager.showPositiveDialog(mContext, getString(R.string.acc_register_error), message,
                        DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            }
        } catch (ex: Exception) {
            // A malformed reply ends here with only an analytics event and a stack trace; the
            // player sees the spinner disappear and no dialog.
            AnalyticsHelper.sendEvent(Constants.API_REGISTER_ACCOUNT, "error", Utils.standardizeLog(ex.message))
            ex.printStackTrace()
        }
    }
}
