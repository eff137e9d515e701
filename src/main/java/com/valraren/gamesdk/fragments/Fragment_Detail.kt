/*
 * Shows one news item, loaded by the "id" fragment argument, as rendered HTML with a title and a
 * date, plus a row of contact buttons in portrait. onCreate starts the network request, and
 * onCreateView inflates the layout and binds the views. When the JSON arrives, the success
 * listener parses it and fills those views, so it relies on onCreateView having run first. Contact
 * buttons read their targets from SharedPrefHelper, and the hotline button goes through the
 * CALL_PHONE runtime permission flow before dialing. The back and close buttons dismiss dialogs
 * that other code registered under fixed tags.
 */
package com.valraren.gamesdk.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

import org.json.JSONObject
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class Fragment_Detail : Fragment() {
    private lateinit var preferenceHelper: SplayPrefHelper
    private lateinit var mContext: Context
    private lateinit var ibClose: ImageButton
    private lateinit var iBback: ImageButton
    private lateinit var mTextview: HtmlTextView
    private lateinit var txtTitle: TextView
    private lateinit var listDetail: ArrayList<DetailTinTuc>
    private lateinit var txtDate: TextView
    /**
     * Id taken from the arguments in onCreate and passed to the detail request.
     */
    private var id_detail = 0
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var nwHelper: SplayNetworkHelper
    private val TAG = javaClass.simpleName
    private var count = 0
    /**
     * Request code that ties requestPermission to the branch in onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST_CODE = 200
    /**
     * Root of the inflated layout, returned from onCreateView; every view below is looked up from
     * it.
     */
    private var mParent: View? = null
    /**
     * Contact views are nullable because they are bound only in portrait; in landscape they stay
     * null and every ?. call on them is skipped.
     */
    private var btn_trangchu: ImageButton? = null
    private var btn_ib_fb: ImageButton? = null
    private var btn_group: ImageButton? = null
    private var btn_chat: ImageButton? = null
    private var btn_cskh: ImageButton? = null

    private var txtTrangchu: TextView? = null
    private var txtFanpage: TextView? = null
    private var txtGroup: TextView? = null
    private var txtMessage: TextView? = null
    private var txtCSKH : TextView? = null
    private var txtHotline: TextView? = null

    private var llTrangchu : LinearLayout? = null
    private var llFanpage: LinearLayout? = null
    private var llGroup : LinearLayout? = null
    private var llChat : LinearLayout? = null
    private var llMobile: LinearLayout? = null
    /**
     * Stores the host activity as the context used for the pref helper, the permission checks and
     * the toast.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity
    }

    /**
     * Inflates the layout, binds views, hides contact rows that have no configured target and
     * wires all click handlers before returning the root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_detail_ingame, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        mTextview = mParent!!.findViewById(R.id.txtDetail)
        iBback = mParent!!.findViewById(R.id.iBback)
        ibClose = mParent!!.findViewById(R.id.ibClose)
        txtTitle = mParent!!.findViewById(R.id.txtTitle)
        txtDate = mParent!!.findViewById(R.id.txtDate)
        // Only the portrait layout is looked up for the contact buttons, labels and row
        // containers, so the visibility checks and click listeners below act only in portrait.
        if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            btn_trangchu = mParent!!.findViewById(R.id.btn_trangchu)
            btn_ib_fb = mParent!!.findViewById(R.id.btn_ib_fb)
            btn_group = mParent!!.findViewById(R.id.btn_group)
            btn_chat = mParent!!.findViewById(R.id.btn_chat)
            btn_cskh = mParent!!.findViewById(R.id.btn_cskh)

            txtTrangchu = mParent!!.findViewById(R.id.txtTrangchu)
            txtFanpage = mParent!!.findViewById(R.id.txtFanpage)
            txtGroup = mParent!!.findViewById(R.id.txtGroup)
            txtMessage = mParent!!.findViewById(R.id.txtMessage)
            txtCSKH = mParent!!.findViewById(R.id.txtCSKH)
            txtHotline = mParent!!.findViewById(R.id.txtHotline)

            llTrangchu = mParent!!.findViewById(R.id.llTrangchu)
            llFanpage = mParent!!.findViewById(R.id.llFanpage)
            llGroup = mParent!!.findViewById(R.id.llGroup)
            llChat = mParent!!.findViewById(R.id.llChat)
            llMobile = mParent!!.findViewById(R.id.llMobile)
            // Each check hides a row whose pref value is empty or the literal text "null", leaving
            // only configured contacts visible.
            checkShowButtonTrangchu()
            checkShowButtonFanpage()
            checkShowButtonGroup()
            checkShowButtonMessage()
            checkShowButtonCallHotline()
        }
        btn_trangchu?.setOnClickListener {
            try {
                val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.e(TAG, "Exception = ${e.message}")
            }
        }

        // Opens the page address built by Utils.getFacebookPageURL; if that launch throws, the raw
        // fanpage url is tried, and a second failure is only logged.
        btn_ib_fb?.setOnClickListener {
            var url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
            try {
                val facebookIntent = Intent(Intent.ACTION_VIEW)
                facebookIntent.data = Uri.parse(Utils.getFacebookPageURL(url))
                startActivity(facebookIntent)
            } catch (e: Exception) {
                Log.e(TAG, "btn_ib_fb click - e = ${e.message}")
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_ib_fb click - e1 = ${e1.message}")
                }

            }
        }

        btn_group?.setOnClickListener {
            val url = SharedPrefHelper.readString(activity, "groupUrl", "")
            try {
                // Link handling is left to Utils.startFBbyLink; any exception it throws is caught
                // and logged.
                Utils.startFBbyLink(url, activity)
            } catch (e: Exception) {
                Log.e(TAG, "btn_group click - Exception = ${e.message}")
            }
        }

        btn_chat?.setOnClickListener {
            var url = SharedPrefHelper.readString(activity, "messagerUrl", "")
            Log.i(TAG, "url messager = $url")
            // The messenger id is the last path segment of the url
            val id_message = url.substring(url.lastIndexOf("/") + 1)
            Log.i(TAG, "id_message = $id_message")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/$id_message")))
            } catch (e: Exception) {
                Log.e(TAG, "btn_chat - Exception = ${e.message}")
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_chat click - e1 = ${e1.message}")
                }
            }
        }

        btn_cskh?.setOnClickListener {
            // With CALL_PHONE granted the stored number is dialed at once; otherwise the
            // permission is requested, and the call is made later in onRequestPermissionsResult.
            if (checkPermission()) {
                try {
                    val mobile = SharedPrefHelper.readString(activity, "mobile", "")
                    callPhone(mobile)
                } catch (e: Exception) {
                    Log.e(TAG, "btn_cskh - Exception = ${e.message}")
                }

            } else {
                requestPermission()
            }
        }

        iBback.setOnClickListener {
            // Looks up the dialog hosting this detail view by its tag and dismisses it; the cast
            // throws if the tagged fragment is not a DialogFragment.
            val prev = activity!!.fragmentManager.findFragmentByTag("TAG_DETAIL_DIALOG")
            prev?.let {
                val df = prev as DialogFragment
                df.dismiss()
            }
        }

        ibClose.setOnClickListener {
            val prev = activity!!.fragmentManager.findFragmentByTag("TAG_DETAIL_DIALOG")
            prev?.let {
                val df = it as DialogFragment
                df.dismiss()
            }
            // Close also dismisses the dialog tagged "TAG_DIALOG", so both the detail dialog and
            // that other dialog go away, not just this view.
            val prev1 = activity!!.fragmentManager.findFragmentByTag("TAG_DIALOG")
            prev1?.let {
                val df = it as DialogFragment
                df.dismiss()
            }
        }
        return mParent
    }

    /**
     * A missing or "null" website url hides the whole row in portrait, or only the button and its
     * label otherwise. The four checks below follow the same rule for their own pref keys.
     */
    private fun checkShowButtonTrangchu() {
        val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llTrangchu?.visibility = View.GONE
            } else {
                btn_trangchu?.visibility = View.GONE
                txtTrangchu?.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonFanpage() {
        val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llFanpage?.visibility = View.GONE
            } else {
                btn_ib_fb?.visibility = View.GONE
                txtFanpage?.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonGroup() {
        val url = SharedPrefHelper.readString(activity, "groupUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llGroup?.visibility = View.GONE
            } else {
                btn_group?.visibility = View.GONE
                txtGroup?.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonMessage() {
        val url = SharedPrefHelper.readString(activity, "messagerUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llChat?.visibility = View.GONE
            } else {
                btn_chat?.visibility = View.GONE
                txtMessage?.visibility = View.GONE
            }
        }
    }

    /**
     * The hotline check hides two labels besides the button, since this contact shows both a
     * hotline and a customer-care caption.
     */
    private fun checkShowButtonCallHotline() {
        val url = SharedPrefHelper.readString(activity, "mobile", "")
        Log.i(TAG, "checkShowButtonGroup - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llMobile?.visibility = View.GONE
            } else {
                btn_cskh?.visibility = View.GONE
                txtHotline?.visibility = View.GONE
                txtCSKH?.visibility = View.GONE
            }
        }
    }

    /**
     * Sends the detail request; the success listener fills the views, while the failure listener
     * only logs the Volley error.
     */
    private fun requestData(id: Int) {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDetailTinTuc(id, onSuccessDetailTinTuc(), onFailedTinTuc())
    }

    private fun checkPermission(): Boolean {
        // ContextCompat returns PERMISSION_GRANTED on API levels below 23, so the runtime request
        // path only runs on 23 and later.
        val result = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CALL_PHONE)
        return if (result == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            false
        }
    }

    private fun requestPermission() {
        // Requesting through the fragment sends the result to this fragment's
        // onRequestPermissionsResult with request code 200.
        requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty grantResults array counts as denial, which covers a request that was
            // interrupted before the user answered.
            PERMISSION_REQUEST_CODE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // On grant the number is read again from prefs; a fallback value is used when
                    // the key is absent.
                    val mobile = SharedPrefHelper.readString(mContext, "mobile", "1900 0000")
                    callPhone(mobile)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception = ${e.message}")
                }

            } else {
                // After the denial toast, if the permission is still not granted, a dialog offers
                // OK to ask again; Cancel just closes it.
                Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext,
                                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        showMessageOKCancel("You need to allow access permissions"
                        ) { _, _ ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermission()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain two-button dialog; only the positive button gets a listener, and the negative button
     * simply dismisses.
     */
    private fun showMessageOKCancel(msg: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity!!)
                .setMessage(msg)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    /**
     * ACTION_CALL places the call without further user confirmation, which is why callers check
     * CALL_PHONE first.
     */
    private fun callPhone(phone: String) {
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    }

    /**
     * Builds the Volley listener that turns the detail response into the rendered article; it runs
     * after the view exists and writes into the lateinit views.
     */
    private fun onSuccessDetailTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener {
            Log.i(TAG, "onSuccessTinTuc = $it")
            // The parsed list is kept in the field, and every field shown below is read from its
            // first element only.
            listDetail = SplayHelper.parseJsonObjectDetailTinTuc(it)
            Log.i(TAG, "listDetail = $listDetail")
            mTextview.setOnClickATagListener { widget, spannedText, href ->
                Log.i(TAG, "href = $href")
                Log.i(TAG, "spannedText = $spannedText")
                try {
                    if (spannedText.contains("http")) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(spannedText)))
                    } else {
                        // A null href throws here; the catch below logs it and nothing is opened.
                        if (href!!.contains("https://")) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)))
                        } else {
                            // Link text without a scheme is opened as http
                            val hrefHttp = spannedText.replace(spannedText, "http://$spannedText")
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(hrefHttp)))
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "onSuccessDetailTinTuc - Exception${e.message}")
                }
                true
            }
            // Every "emoji.php" substring is removed from the content before it is rendered.
            val html = listDetail[0].content.replace("emoji.php", "")
            // The image getter loads img tags over HTTP into the text view; compression is turned
            // on so large images are scaled down when they are decoded.
            val imageGetter = HtmlHttpImageGetter(mTextview)
            imageGetter.enableCompressImage(true)
            mTextview.setHtml(html, imageGetter)
            txtTitle.text = listDetail[0].title
            // Events show their end date through Utils.getTimeSuKien. Other items show the publish
            // date, which is multiplied by 1000 before it is formatted, while the event end date
            // is passed unscaled.
            if (listDetail[0].isEvent) {
                Log.i(TAG, "listDetail.get(0).publishDateInt = ${listDetail[0].mEventEndDateInt}")
                txtDate.text = Utils.getTimeSuKien(listDetail[0].mEventEndDateInt)
            } else {
                txtDate.text = Utils.getDateForDetail((listDetail[0].publishDateInt) * 1000)
            }
        }
    }

    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener {
            Log.i(TAG, "onSuccessTinTuc = $it")
            val listTinTuc = SplayHelper.parseJsonObjectTinTuc(it)
            if (listTinTuc != null && listTinTuc.size > 0) {
                listTinTuc.forEach {
                    if (it.mId == id_detail) {
                        count++
                    }
                }
            }
            if (count == 0) {
                txtDate.text = Utils.getTimeSuKien(listDetail[0].publishDateInt)
            }
        }
    }

    private fun onFailedTinTuc(): Response.ErrorListener {
        return Response.ErrorListener {
            Log.e(TAG, "onFailedTinTuc = $it")
        }
    }

    /**
     * A request starts only when arguments exist, using "id" with default 0; without arguments
     * nothing is loaded and the text views keep their layout defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            id_detail = it.getInt("id", 0)
            requestData(id_detail)
        }

    }
}
