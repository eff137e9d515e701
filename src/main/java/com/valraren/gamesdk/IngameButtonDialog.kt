/*
 * Shows a transparent dialog whose content depends on a mode string passed through newInstance and
 * read back in onCreateView. In the in-game button mode it requests the app config over the
 * network; on success the button fragment is loaded, and otherwise the frame is hidden and a
 * review URL is opened. The two image modes differ only in the "type" argument handed to
 * FragmentShowImage. Child fragments always go into the container_button_ingame frame of the
 * inflated layout.
 */
package com.valraren.gamesdk

import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.fragments.ButtonImageFragment
import com.valraren.gamesdk.fragments.FragmentShowImage
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import org.json.JSONObject

class IngameButtonDialog : DialogFragment() {
    private var mContext: Context? = null
    /**
     * Assigned only inside the three mode branches of onCreateView; onSuccessConfig reads it,
     * which works because requestData is only called after the assignment in the same branch.
     */
    private lateinit var frameLayout: FrameLayout
    private var root_view: LinearLayout? = null
    private lateinit var mNetworkHelper: SplayNetworkHelper
    var preferenceHelper: SplayPrefHelper? = null
    var txt_banner: TextView? = null
    private val logTag = IngameButtonDialog::class.java.simpleName
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
    private val PERMISSION_REQUEST_CODE = 200

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for the network callbacks, which dereference it with !! when they fire later.
        mContext = context
        Log.i(logTag, "onAttach")
    }

    private var valueLocal: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view: View = inflater.inflate(R.layout.activity_image_button, container, false)
        Log.i(logTag, "onCreateView")
        // If there are no arguments or the key is absent, toString() on null gives "null", so no
        // branch matches and the plain activity_image_button view is returned with nothing loaded
        // into it.
        valueLocal = arguments?.getString(KEY_VALUE_LOCAL).toString()
        if (TextUtils.equals(valueLocal, "frag_show_ingame_button")) {
            view = inflater.inflate(R.layout.activity_image_button, container, false)
            // A transparent window plus clipping to frameLayout's outline lets the content show
            // only within the frame's background shape.
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            frameLayout = view.findViewById(R.id.container_button_ingame)
            root_view = view.findViewById(R.id.root_view)
            frameLayout.clipToOutline = true

            // The frame is filled asynchronously, so the dialog shows an empty frame until the
            // config response arrives.
            requestData()
        }
        else if (TextUtils.equals(valueLocal, "frag_show_image_login")) {

            view = inflater.inflate(R.layout.image_banner, container, false)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            frameLayout = view.findViewById(R.id.container_button_ingame)
            root_view = view.findViewById(R.id.root_view)
            frameLayout.clipToOutline = true
            // Alpha is on a 0–255 scale, so 80 leaves the frame background about 31% opaque.
            frameLayout.background.alpha = 80
            // Portrait pads the left and right edges by 10 px; landscape pads the top and bottom
            // instead.
            if(Utils.getScreenOrientation(activity)==Configuration.ORIENTATION_PORTRAIT){
                frameLayout.setPadding(10, 0, 10, 0)
            }
            else{
                frameLayout.setPadding(0, 10, 0, 10)
            }
            replaceFragmentShowImage("popup")
        }
        else if (TextUtils.equals(valueLocal, "frag_show_image_call")) {

            view = inflater.inflate(R.layout.image_banner, container, false)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            frameLayout = view.findViewById(R.id.container_button_ingame)
            root_view = view.findViewById(R.id.root_view)
            frameLayout.clipToOutline = true
            frameLayout.background.alpha = 80
            if(Utils.getScreenOrientation(activity)==Configuration.ORIENTATION_PORTRAIT){
                frameLayout.setPadding(10, 0, 10, 0)
            }
            else{
                frameLayout.setPadding(0, 10, 0, 10)
            }
            // Same setup as the login branch; only the type passed to FragmentShowImage differs
            // ("trigger-banner" instead of "popup").
            replaceFragmentShowImage("trigger-banner")
        }
        return view

    }
    /**
     * Looks up the service id from preferences and passes the two listeners; the dialog stays open
     * until one of them runs.
     */
    private fun requestData() {
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestConfigApp(
            preferenceHelper!!.serviceId,
            onSuccessConfig(),
            onFailedConfig()
        )

    }
    private fun onSuccessConfig(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i(logTag, "requestConfigApp = " + response)
            try {
                // A true result from parsing the config is the only path that shows the frame and
                // loads the button fragment.
                if (SplayHelper.parseJsonGetConfig(mContext!!, response)) {
                    frameLayout.visibility = View.VISIBLE
                    replaceFragmentButtonImage()
                } else {
                    frameLayout.visibility = View.GONE
                    try {
                        val sdk_review =
                            SharedPrefHelper.readString(mContext, "sdkReviewUrl", "https://www.google.com/")
                        if (!TextUtils.isEmpty(sdk_review)) {
                            Log.i(logTag, "sdk_review = $sdk_review")
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sdk_review))
                            mContext!!.startActivity(intent)
                        } else {
                            Log.i(logTag, "App is status review")
                        }
                    } catch (e: Exception) {
                        // If the browser intent cannot be started, the dialog is closed.
                        dismiss()
                        Log.i(logTag, "onSuccessTinTuc - Exception ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(logTag, "onSuccessTinTuc - Exception")
            }
        }
    }
    private fun onFailedConfig(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                try {
                    // When error or its cause is null, this line throws, so neither message line
                    // is logged and only the generic line below is.
                    Log.e(logTag, "error = " + error!!.cause!!.message)
                    Log.e(logTag, "error = " + error.message)
                } catch (e: java.lang.Exception) {
                    Log.e(logTag, "onFailedTinTuc - Exception")
                }
                // Without the settings there is nothing to show, so the dialog closes.
                dismiss()
            }
        }
    }
    private fun replaceFragmentButtonImage() {
        try {
            val fragmentTransaction = childFragmentManager
                .beginTransaction()
            val fragment = ButtonImageFragment()
            fragmentTransaction.replace(
                R.id.container_button_ingame,
                fragment
            )
            // commit() is asynchronous, and committing after the host's state has been saved
            // throws; either way, a failure here is only logged.
            fragmentTransaction.commit()
        } catch (e: Exception) {
            Log.e(logTag, "replaceFragmentRegister - Exception" + e.message)
        }
    }
    private fun replaceFragmentShowImage(type:String) {
        try {
            val fragmentTransaction = childFragmentManager
                .beginTransaction()
            val bundle = Bundle()
            // FragmentShowImage receives its mode under the "type" key.
            bundle.putString("type", type)
            val fragment = FragmentShowImage()
            fragment.arguments = bundle
            fragmentTransaction.replace(
                R.id.container_button_ingame,
                fragment
            )
            fragmentTransaction.commit()
        } catch (e: Exception) {
            Log.e(logTag, "replaceFragmentShowImage - Exception" + e.message)
        }
    }

    companion object {
        const val TAG = "IngameButtonDialog"

        private const val KEY_VALUE_LOCAL = "KEY_VALUE_LOCAL"
        /**
         * Storing the mode in the arguments Bundle lets it survive fragment recreation, since
         * onCreateView reads it from there rather than from a field.
         */
        fun newInstance(
            valueLocal: String

        ): IngameButtonDialog {
            val args = Bundle()
            args.putString(KEY_VALUE_LOCAL, valueLocal)

            val fragment = IngameButtonDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
