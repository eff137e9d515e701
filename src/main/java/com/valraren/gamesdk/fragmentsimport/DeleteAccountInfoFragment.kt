/*
 * Deletes the stored account without asking for a password: the screen lists whichever of the
 * stored email and mobile exist, and btn_delete calls deleteUser with the access token and a null
 * password. The reply goes to onDeleteUserResult under an API tag chosen by whether an email is
 * stored.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

/**
 * AuthenActivity "frag_delete_user_info": an account without password is deleted, the server
 * confirming it through the account's email or mobile (stored by the SDK before it opens this).
 */
class DeleteAccountInfoFragment : BaseFragment(), View.OnClickListener {

    /**
     * Stays the email tag unless initVariables finds no stored email.
     */
    private var apiTag = Constants.API_DELETE_USER_BY_EMAIL

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_delete_account_info, container, false)
        mParent!!.findViewById<TextView>(R.id.message).text =
                getString(R.string.acc_delete_info_msg, preferenceHelper!!.userName)
        // Empty entries are dropped before joining with newlines, so with only a mobile stored the
        // text is that one line, and with neither it is blank.
        val contacts = listOf(preferenceHelper!!.email, preferenceHelper!!.mobile).filter { !TextUtils.isEmpty(it) }
        mParent!!.findViewById<TextView>(R.id.txt_contact).text = contacts.joinToString("\n")
        mParent!!.findViewById<Button>(R.id.btn_delete).setOnClickListener(this)
        mParent!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        if (TextUtils.isEmpty(preferenceHelper!!.email)) {
            apiTag = Constants.API_DELETE_USER_BY_MOBILE
        }
    }

    override fun initActions() {
        setTitle(getString(R.string.acc_delete_title))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_delete -> {
                // Clicks within 1000 ms of the last accepted one are ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The password argument is null here, unlike DeleteAccountPasswordFragment,
                    // which passes the typed one.
                    nwHelper.deleteUser(TAG, preferenceHelper!!.accessToken, null, onDeleteUserResult(this, apiTag),
                            onError(apiTag, getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            R.id.btn_cancel -> requireActivity().finish()
        }
    }
}
