/*
 * Starts password recovery: the user types a user name, it is checked as non-empty, and the server
 * is asked for that account's info. Views are bound in onCreateView. The form is built in
 * initActions, and onClick depends on it. On a valid "next" tap, loading is shown and
 * checkUserInfo runs with the listener from onCheckInfoSuccess. That listener hides loading and
 * swaps this screen in the container for either a missing-info screen or the first recovery step,
 * which receives the deserialized user info.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassFragment : BaseFragment(), View.OnClickListener {

    private var editUserName: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    /**
     * Stays null until initActions runs, and onClick dereferences it with !!, so a tap before then
     * throws.
     */
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw, container, false)
        val btn_next = mParent!!.findViewById<Button>(R.id.btn_next)
        val btn_close = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        editUserName = mParent!!.findViewById(R.id.edt_username)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)

        btn_next.setOnClickListener(this)
        btn_close.setOnClickListener(this)

        return mParent
    }

    override fun initVariables() {
      AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password")
    }

    override fun initActions() {
        form = Form()
        // The validator wraps the floating-label layout, and NotEmptyValidator rejects an empty
        // user name, so an empty field never reaches the network call.
        val validate = AppCompatValidate(inputLayoutUsername!!)
        validate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(validate)
        setTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == R.id.btn_next) {
            // Debounce: taps at 5000 ms and 5600 ms drop the second, while a tap at 6100 ms
            // passes. The time is recorded before validation, so a tap that fails validation still
            // starts a new one-second window.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            if (!form!!.validate()) {
                return
            }
            // Loading is hidden again either by the offline branch below or by the success
            // listener when the reply arrives.
            showLoading("", true)
            if (Utils.isNetworkAvailable(activity)) {
                nwHelper!!.checkUserInfo(TAG, editUserName!!.text.toString(), onCheckInfoSuccess(), onError("api_user_info", mContext!!.getString(R.string.maintain_error_message)))
            } else {
                hideLoading()
                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } else if (viewId == R.id.btn_close) {
            // Close ends the whole host activity with RESULT_OK rather than popping back a screen.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "response.toString() = $response")
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                // optBoolean and optInt return false and 0 for missing keys, so a reply without
                // "status" takes the else branch, while one missing only "error_code" counts as
                // code 0.
                val status = response.optBoolean("status")
                val error_code = response.optInt("error_code")
                if (status && error_code == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // A null result from deserialize throws here and ends in the catch, which logs
                    // an analytics event and tells the user.
                    val info = SplayUserInfo.deserialize(response)!!
                    // An empty user name ends the listener quietly: loading is already hidden, and
                    // no screen change or message follows.
                    if (TextUtils.isEmpty(info.userName)){
                        return@Listener
                    }
                    // Only when both mobile and email are empty does the account go to the
                    // missing-info screen; either one alone is enough for step one.
                    if (TextUtils.isEmpty(info.mobile) && TextUtils.isEmpty(info.email)) {
                        val fg: Fragment = MissingInfoAccountFragment()
                        val fragmentTransaction = requireFragmentManager().beginTransaction()
                        // Both branches use the tag "forgot_pw_local" and the back stack, so
                        // pressing back returns to this screen.
                        fragmentTransaction.replace(R.id.container, fg, "forgot_pw_local")
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                        AnalyticsHelper.sendEvent("api_user_info", "error", "Tài khoản chưa liên kết thông tin")
                    } else {
                        // Step one is added only if nothing already holds the tag, so a repeated
                        // success reply does not stack a second copy.
                        if (requireFragmentManager().findFragmentByTag("forgot_pw_local") == null) {
                            val fragment: Fragment = ForgotPassS1Fragment()
                            val fragmentTransaction = requireFragmentManager().beginTransaction()
                            fragmentTransaction.replace(R.id.container, fragment, "forgot_pw_local")
                            fragmentTransaction.addToBackStack(null)
                            val bundle = Bundle()
                            // The user info travels as a Parcelable under this key, which the next
                            // step must use to read it.
                            bundle.putParcelable("com.valraren.gamesdk.user", info)
                            fragment.arguments = bundle
                            fragmentTransaction.commit()
                        }
                    }
                }else{
                    // A false status or any nonzero error code is reported to the user as a
                    // missing account.
                    AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                    Toast.makeText(mContext, mContext!!.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // Catches a null deserialize result along with any other exception thrown inside
                // the try.
                AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                Toast.makeText(mContext, mContext!!.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        }
    }
}
