/*
 * Deletes the signed-in account after the user retypes its password: the field must be non-empty,
 * then deleteUser gets the stored access token and the typed password, and onDeleteUserResult,
 * shared with DeleteAccountInfoFragment, clears the stored user and closes the activity on
 * success.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.splay.R

/**
 * AuthenActivity "frag_delete_user_input_password": the signed-in account is deleted once its
 * password is given.
 */
class DeleteAccountPasswordFragment : BaseFragment(), View.OnClickListener {

    private var editPassword: TextInputEditText? = null
    private var inputLayoutPassword: TextInputLayout? = null
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_delete_account_password, container, false)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        mParent!!.findViewById<TextView>(R.id.message).text =
                getString(R.string.acc_delete_password_msg, preferenceHelper!!.userName)
        mParent!!.findViewById<Button>(R.id.btn_delete).setOnClickListener(this)
        mParent!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        return mParent
    }

    /**
     * Nothing to read here: the user name shown comes from preferenceHelper, not from the
     * arguments.
     */
    override fun initVariables() {
    }

    override fun initActions() {
        form = Form()
        // Needs inputLayoutPassword from onCreateView, so this must run after the view is built.
        val validate = AppCompatValidate(inputLayoutPassword!!)
        validate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(validate)
        setTitle(getString(R.string.acc_delete_title))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_delete -> {
                // Clicks within 1000 ms of the last accepted one are ignored; the stamp below is
                // set before validation, so a rejected empty password also starts the window.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                if (!form!!.validate()) {
                    return
                }
                // Shown before the network check, so the offline branch hides it again.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The password is sent as typed, without trimming, so surrounding spaces
                    // count.
                    nwHelper.deleteUser(TAG, preferenceHelper!!.accessToken, editPassword!!.text.toString(),
                            onDeleteUserResult(this, Constants.API_DELETE_USER),
                            onError(Constants.API_DELETE_USER, getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            // Cancel finishes with no result set, which the caller sees as RESULT_CANCELED.
            R.id.btn_cancel -> requireActivity().finish()
        }
    }
}
