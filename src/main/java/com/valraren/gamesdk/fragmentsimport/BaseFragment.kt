/*
 * Provides shared lifecycle setup for SDK fragments: onAttach and onViewCreated bind mContext to
 * the host activity, and onCreate prepares analytics, the logger, preferences and the network
 * helper before calling the subclass's initVariables. onActivityCreated then marks the instance
 * retained and calls initActions. Subclasses also get one reusable progress dialog through
 * showLoading and hideLoading. A factory makes Volley error listeners that hide loading, show a
 * toast and report a "connection_error" analytics event. updateViews relaunches AuthenActivity
 * under a new locale. Requests tagged with TAG are cancelled on detach.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

abstract class BaseFragment : Fragment() {

    /**
     * The tag is the runtime class's simple name, so each subclass has its own tag, and onDetach
     * cancels only that subclass's requests.
     */
    protected val TAG = this::class.java.simpleName
    protected var mLastClickTime: Long = 0
    protected var dialog: ProgressDialog? = null
    protected lateinit var mContext: Context
    protected lateinit var nwHelper: SplayNetworkHelper

    protected var mParent: View? = null
    protected var preferenceHelper: SplayPrefHelper? = null
    protected var tvTitle: TextView? = null

    protected var dialogView: View? = null
    protected var logger: SplayLogHelper? = null

    protected var loginMethods1: ArrayList<String>? = null

    /**
     * Runs at the end of onCreate, after logger, preferenceHelper and nwHelper are set, so
     * subclasses can use them here.
     */
    protected abstract fun initVariables()
    /**
     * Runs from onActivityCreated, which comes after the view has been created, so views looked up
     * in onViewCreated are available.
     */
    protected abstract fun initActions()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        retainInstance = true
        initActions()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mContext is already set here, because onAttach always precedes onCreate.
        AnalyticsHelper.prepareAnalytics(mContext)
        logger = SplayLogHelper(mContext)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        initVariables()
    }

    protected fun setTitle(title: String?) {
        if (tvTitle != null) {
            tvTitle!!.text = Html.fromHtml(title)
            // OR-ing the flag adds the underline while keeping any paint flags already set.
            tvTitle!!.paintFlags = tvTitle!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This is null when the layout has no view with id title, in which case setTitle does
        // nothing.
        tvTitle = view.findViewById(R.id.title)
        super.onViewCreated(view, savedInstanceState)
        // This rebinds mContext to the current activity, which can be a new one after a retained
        // instance reattaches.
        mContext = requireActivity()
    }

    override fun onDetach() {
        nwHelper.cancelRequests(TAG)
        // The instance is retained across configuration changes, but the loading dialog belongs
        // to the activity it leaves; the next showLoading builds one for the new activity.
        hideLoading()
        super.onDetach()
    }

    fun showLoading(msg: String?, cancelable: Boolean) {
        try {
            // The dialog is built lazily and reused until hideLoading sets it back to null, which
            // forces the next call to rebuild it against the current mContext.
            if (dialog == null) {
                dialog = ProgressDialog(mContext)
                val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        as LayoutInflater
                dialogView = inflater.inflate(R.layout.progress_dialog_with_bg, null)
                dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // Only false is applied explicitly; passing true leaves the dialog's cancelable
            // setting as it already is.
            if (!cancelable) {
                dialog!!.setCancelable(false)
            }
            val mActivity = mContext as Activity?
            if (!mActivity!!.isFinishing) {
                dialog!!.show()
                // A null or empty msg falls back to R.string.loading; the content view is set
                // after show() on each call.
                dialogView!!.findViewById<TextView>(R.id.progress_dialog_msg).text =
                    if (TextUtils.isEmpty(msg)) mContext!!.getString(R.string.loading) else msg
                dialog!!.setContentView(dialogView!!)
            }
        } catch (ex: Exception) {
            // Any failure while building or showing the dialog is logged and swallowed, so callers
            // never see an exception.
            Log.e(TAG, "showLoading - Exception =" + ex.message)
        }
    }

    fun hideLoading() {
        if (mContext is Activity) {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
            dialog = null
        }
    }

    override fun onDestroy() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        super.onDestroy()
    }

    /**
     * apiTag is turned into the analytics category with toString(), so a null tag is sent as the
     * text "null".
     */
    protected fun onError(apiTag: String?, strMsg: String?): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.i(TAG, "onError")
            hideLoading()
            if (!TextUtils.isEmpty(strMsg)) {
                Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show()
            }
            // The standardized error message is sent only when the error has both a cause and a
            // non-empty message; otherwise a fixed label is sent instead.
            if (error != null && error.cause != null && !TextUtils.isEmpty(error.message)) {
                AnalyticsHelper.sendEvent(
                    apiTag.toString(), "connection_error",
                    Utils.standardizeLog(error.message).toString()
                )
            } else {
                AnalyticsHelper.sendEvent(
                    apiTag.toString(), "connection_error",
                    "connection_error"
                )
            }
        }
    }

    fun updateViews(
        languageCode: String?,
        loginMethods: java.util.ArrayList<String>?
    ) {
        Log.e("updateViews", "updateViews")
        // The locale is set before the activity finishes and is relaunched, so the new
        // AuthenActivity is created under the chosen language.
        LocaleManager.setNewLocale(mContext, languageCode.toString())
        (mContext as Activity).finish()

        Log.i(TAG, "Start activity")
        val intent = Intent(mContext, AuthenActivity::class.java)
        val bundle = Bundle()
        // Login methods are passed to AuthenActivity in the intent extras under this string key.
        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
        intent.putExtras(bundle)
        (mContext as Activity).startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)

    }

    /**
     * Both accessors synchronize on the fragment instance, so reads and writes of loginMethods1
     * from different threads do not interleave.
     */
    @Synchronized
    public fun getLoginMethod(): ArrayList<String>? {
        return loginMethods1
    }

    @Synchronized
    public fun setLoginMethod(loginMethod: java.util.ArrayList<String>?) {
        this.loginMethods1 = loginMethod
    }

}
