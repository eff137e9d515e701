/*
 * Starts a password reset for the account passed in the arguments: onCreateView offers one button
 * per stored contact, a click calls resetPassword with the chosen channel, and a successful reply
 * shows a dialog naming where the new password went. Dismissing that dialog pops the whole back
 * stack, returning to the first screen.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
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

import androidx.fragment.app.FragmentManager

import com.android.volley.Response
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Step one of the password reset (argument "com.valraren.gamesdk.user", a SplayUserInfo): the
 * server sends a new password to the account's email or mobile, as the user picks.
 */
class ForgotPassS1Fragment : BaseFragment(), View.OnClickListener {

    /**
     * Null until initVariables reads the arguments; onClick needs it and its userName to be
     * non-null.
     */
    private var info: SplayUserInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_s1, container, false)
        mParent!!.findViewById<TextView>(R.id.message).text = getString(R.string.acc_reset_msg, info?.userName)
        val btnEmail = mParent!!.findViewById<Button>(R.id.btn_email)
        val btnMobile = mParent!!.findViewById<Button>(R.id.btn_mobile)
        // Only the contacts the account has are offered.
        val email = info?.email
        // A missing or empty email hides its button; with neither contact stored, no button is
        // left to click.
        if (TextUtils.isEmpty(email)) {
            btnEmail.visibility = View.GONE
        } else {
            btnEmail.text = getString(R.string.acc_reset_by_email, email)
        }
        val mobile = info?.mobile
        if (TextUtils.isEmpty(mobile)) {
            btnMobile.visibility = View.GONE
        } else {
            btnMobile.text = getString(R.string.acc_reset_by_mobile, mobile)
        }
        btnEmail.setOnClickListener(this)
        btnMobile.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        info = arguments?.getParcelable(Constants.SPLAY_USER_SESSION)
        AnalyticsHelper.sendScreenView(mContext as Activity, Constants.SCREEN_FORGOT_PASSWORD1)
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_title_forgot_pass))
    }

    /**
     * One guard covers both buttons: a click on either within 1000 ms of the last accepted one is
     * ignored.
     */
    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        // Any id other than btn_email is treated as mobile; only the two buttons register this
        // listener.
        val byEmail = v.id == R.id.btn_email
        val apiTag = if (byEmail) Constants.API_RESET_PASS_EMAIL else Constants.API_RESET_PASS_MOBILE
        // Shown before the network check and hidden again on the offline branch.
        showLoading("", true)
        if (Utils.isNetworkAvailable(activity)) {
            // The channel string, API tag and success message all follow byEmail, e.g. btn_mobile
            // gives "mobile", API_RESET_PASS_MOBILE and acc_reset_sent_mobile.
            nwHelper.resetPassword(TAG, info!!.userName!!, if (byEmail) "email" else "mobile",
                    onResetSuccess(apiTag, if (byEmail) R.string.acc_reset_sent_email else R.string.acc_reset_sent_mobile),
                    onError(apiTag, getString(R.string.maintain_error_message)))
        } else {
            hideLoading()
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On success the user is told where the password went, then goes back to the login screen.
     */
    private fun onResetSuccess(apiTag: String, sentMessageId: Int): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        hideLoading()
        // Success needs status true and error_code 0; anything else shows the server's message and
        // keeps the screen.
        if (response.optBoolean("status") && response.optInt("error_code") == 0) {
            AnalyticsHelper.sendEvent(apiTag, "success", "success")
            DialogManager.showPositiveDialog(mContext, getString(R.string.lbl_title_forgot_pass), getString(sentMessageId),
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // The dialog can be tapped after the fragment is detached, when
                        // requireFragmentManager would throw, so the pop is skipped then.
                        if (isAdded) {
                            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack
                            // entry, not just this step.
                            requireFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                    })
        } else {
            val message = response.optString("message")
            AnalyticsHelper.sendEvent(apiTag, "error", Utils.standardizeLog(message))
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
        }
    }
}
