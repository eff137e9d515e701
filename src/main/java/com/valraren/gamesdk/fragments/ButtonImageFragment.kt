/*
 * Shows a panel with three tabs and a row of contact buttons, and swaps a child fragment into
 * contanner_main whenever a tab label is tapped. Each contact button reads its link or phone
 * number from shared preferences when tapped, opens it through an ACTION_VIEW or ACTION_CALL
 * intent, and logs any failure from startActivity. After wiring the handlers, onCreateView hides
 * each button whose preference is empty or the text null. In portrait it hides the whole row, and
 * in landscape the button and its label. The call button depends on the CALL_PHONE permission:
 * when the permission is missing, the tap only requests it, and onRequestPermissionsResult places
 * the call once it is granted. onAttach stores the context before onCreateView reads it, and
 * onResume adds focus handling once the views exist.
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
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

/**
 * Extends the framework android.app.Fragment, so activity, childFragmentManager and
 * requestPermissions come from that class, and the lifecycle order onAttach, onCreateView,
 * onResume fills the lateinit fields before any of them is read.
 */
class ButtonImageFragment : Fragment() {

    private val TAG = javaClass.simpleName
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; only a result
     * carrying this code leads to a call or to the explanation dialog.
     */
    private val PERMISSION_REQUEST_CODE = 200

    /**
     * Assigned in onAttach, which the framework runs before onCreateView, so the preference helper
     * and the colour lookups that read it find it initialised.
     */
    private lateinit var mContext: Context
    /**
     * Root of the inflated layout; every findViewById in this class searches under it.
     */
    private lateinit var mParent: View

    private lateinit var preferenceHelper: SplayPrefHelper
    private lateinit var nwHelper: SplayNetworkHelper
    /**
     * Container whose id is the target of the three tab replace transactions.
     */
    private lateinit var frameLayout: FrameLayout
    private lateinit var ivNotify: ImageView
    private lateinit var ivTinTuc: ImageView
    private lateinit var ivBXH: ImageView
    /**
     * Tab labels, whose text colour marks the selected tab: white for the chosen one, an unfocused
     * colour for the rest.
     */
    private lateinit var txtThongBao: TextView
    private lateinit var txtTinTuc: TextView
    private lateinit var txtBXH: TextView
    private lateinit var txtTaiKhoan: TextView
    /**
     * Looked up in both orientations, so in landscape the check methods hide these buttons and
     * their labels directly.
     */
    private lateinit var btnClose: ImageButton
    private lateinit var btn_trangchu: ImageButton
    private lateinit var btn_ib_fb: ImageButton
    private lateinit var btn_group: ImageButton
    private lateinit var btn_chat: ImageButton
    private lateinit var btn_cskh: ImageButton

    private lateinit var txtTrangchu: TextView
    private lateinit var txtFanpage: TextView
    private lateinit var txtGroup: TextView
    private lateinit var txtMessage: TextView
    private lateinit var txtCSKH: TextView
    private lateinit var txtHotline: TextView

    // Tab indicators, only present in the portrait layout
    private var view_thongbao: View? = null
    private var view_tintuc: View? = null
    private var view_bxh: View? = null

    /**
     * Rows looked up only in portrait; in landscape they stay null, which is why the check methods
     * reach them through safe calls.
     */
    private var llTrangchu: LinearLayout? = null
    private var llFanpage: LinearLayout? = null
    private var llGroup: LinearLayout? = null
    private var llChat: LinearLayout? = null
    private var llMobile: LinearLayout? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity
    }

    /**
     * Finds the views, wires every click handler, selects the ThongBao tab, then hides the contact
     * buttons that have no preference value, and returns the inflated root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the framework adds the returned view to container itself.
        mParent = inflater.inflate(R.layout.fragment_image_button, container, false)

        //init variable
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        // The !! throws NullPointerException if getInstance returns null, which aborts view
        // creation.
        nwHelper = SplayNetworkHelper.getInstance()!!
        txtBXH = mParent.findViewById(R.id.txtBXH)
        txtThongBao = mParent.findViewById(R.id.txtThongBao)
        txtTinTuc = mParent.findViewById(R.id.txtTinTuc)
        txtTaiKhoan = mParent.findViewById(R.id.txtTaiKhoan)
        btnClose = mParent.findViewById(R.id.btnClose)
        ivNotify = mParent.findViewById(R.id.ivNotify)
        ivTinTuc = mParent.findViewById(R.id.ivTinTuc)
        ivBXH = mParent.findViewById(R.id.ivBXH)
        frameLayout = mParent.findViewById(R.id.contanner_main)
        btn_trangchu = mParent.findViewById(R.id.btn_trangchu)
        btn_ib_fb = mParent.findViewById(R.id.btn_ib_fb)
        btn_group = mParent.findViewById(R.id.btn_group)
        btn_chat = mParent.findViewById(R.id.btn_chat)
        btn_cskh = mParent.findViewById(R.id.btn_cskh)


        txtTrangchu = mParent.findViewById(R.id.txtTrangchu)
        txtFanpage = mParent.findViewById(R.id.txtFanpage)
        txtGroup = mParent.findViewById(R.id.txtGroup)
        txtMessage = mParent.findViewById(R.id.txtMessage)
        txtCSKH = mParent.findViewById(R.id.txtCSKH)
        txtHotline = mParent.findViewById(R.id.txtHotline)

        // Orientation is read once at creation; the indicator and row fields are set only in
        // portrait and otherwise remain null for the life of this view.
        if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            view_bxh = mParent.findViewById(R.id.view_bxh)
            view_thongbao = mParent.findViewById(R.id.view_thongbao)
            view_tintuc = mParent.findViewById(R.id.view_tintuc)

            llTrangchu = mParent.findViewById<LinearLayout>(R.id.llTrangchu)
            llFanpage = mParent.findViewById<LinearLayout>(R.id.llFanpage)
            llGroup = mParent.findViewById<LinearLayout>(R.id.llGroup)
            llChat = mParent.findViewById<LinearLayout>(R.id.llChat)
            llMobile = mParent.findViewById<LinearLayout>(R.id.llMobile)
        }


        // Opens websiteUrl with ACTION_VIEW; if no activity handles the parsed uri, startActivity
        // throws and the catch only logs.
        btn_trangchu!!.setOnClickListener {
            try {
                val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (ex: Exception) {
                Log.e(TAG, "btn_trangchu - Exception = " + ex.message)
            }
        }


        // Tries the facewebmodal deep link built by getFacebookPageURL first; if that
        // startActivity throws, the inner try opens the raw fanpageUrl instead, and a second
        // failure is only logged.
        btn_ib_fb.setOnClickListener({
            val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
            Log.i(TAG, "btn_ib_fb - url " + url)
            try {
                val pageUrl = getFacebookPageURL(url)
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = Uri.parse(pageUrl)
                intent.data = uri
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "btn_ib_fb click - e = " + e.message)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_ib_fb click - e1 = " + e1.message)
                }
            }
        })

        // Delegates to startFBbyLink, which picks the link form from the installed app version and
        // catches its own exceptions.
        btn_group.setOnClickListener({
            val url = SharedPrefHelper.readString(activity, "groupUrl", "")
            Log.i(TAG, "btn_group - url " + url)
            try {
                startFBbyLink(url)
            } catch (ex: Exception) {
                Log.e(TAG, "Exception = " + ex.message)
            }
        })

        btn_chat!!.setOnClickListener({
            val url = SharedPrefHelper.readString(activity, "messagerUrl", "")
            Log.i(TAG, "btn_chat - url " + url)
            Log.i(TAG, "url messager = " + url)
            // The messenger id is the last path segment of the url
            val id_message = url.substring(url.lastIndexOf("/") + 1)
            Log.i(TAG, "id_message = " + id_message)
            try {
                // Opens the messaging scheme with that id; on failure the catch falls back to
                // viewing the stored url as is.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + id_message))
                startActivity(intent)
            } catch (ex: Exception) {
                Log.e(TAG, "btn_chat - Exception = " + ex.message)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_chat click - e1 = " + e1.message)
                }
            }
        })

        // Calls only when CALL_PHONE is already granted; otherwise it just requests the
        // permission, and the call happens later in onRequestPermissionsResult, which reads the
        // number with its own default.
        btn_cskh.setOnClickListener {
            if (checkPermission()) {
                try {
                    val hotline = SharedPrefHelper.readString(activity, "mobile", "")
                    Log.i(TAG, "btn_cskh - url " + hotline)
                    callPhone(hotline)
                } catch (ex: Exception) {
                    Log.e(TAG, "btn_cskh - Exception = " + ex.message)
                }
            } else {
                requestPermission() // Code for permission
            }
        }

        //focu tat fb vao thong bao
        txtThongBao.requestFocus()
        // Every run of onCreateView starts on the ThongBao tab.
        replaceFragmentThongBao() //replace ThongBao


        // The three tab handlers follow one pattern: they replace the child fragment, make their
        // own label white and the others unfocused, set the three icons, and show only their own
        // indicator. This one null-checks the indicators, while the other two also re-check
        // orientation.
        txtThongBao.setOnClickListener {
            replaceFragmentThongBao()
            Log.i(TAG, "view thong bao")
            txtThongBao.setTextColor(Color.WHITE)
            txtBXH.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            txtTinTuc.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            txtTaiKhoan.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            // The icon drawables track which tab is selected: ivNotify is vector_8 only for
            // ThongBao, otherwise vector_6; ivTinTuc is union_select only for TinTuc; ivBXH is
            // vector_7 only for BXH, otherwise vector_9.
            ivNotify.background = mContext.resources.getDrawable(R.drawable.vector_8)
            ivTinTuc.background = mContext.resources.getDrawable(R.drawable.union_unselect)
            ivBXH.background = mContext.resources.getDrawable(R.drawable.vector_9)

            if (view_thongbao != null) {
                Log.i(TAG, "vao set view thong bao")

                view_thongbao!!.visibility = View.VISIBLE
            } else {
                Log.i(TAG, "khong vao set view thong bao")
            }

            if (view_tintuc != null) {
                view_tintuc!!.visibility = View.GONE
            }
            if (view_bxh != null) {
                view_bxh!!.visibility = View.GONE
            }
        }

        txtTinTuc.setOnClickListener({
            replaceFragmentTinTuc()
            txtThongBao.setTextColor(activity.resources.getColor(R.color.txt_unfocus))
            txtBXH.setTextColor(activity.resources.getColor(R.color.txt_unfocus))
            txtTinTuc.setTextColor(Color.WHITE)
            txtTaiKhoan.setTextColor(activity.resources.getColor(R.color.txt_unfocus))
            ivNotify.background = activity.resources.getDrawable(R.drawable.vector_6)
            ivTinTuc.background = activity.resources.getDrawable(R.drawable.union_select)
            ivBXH.background = activity.resources.getDrawable(R.drawable.vector_9)

            // Orientation is read again on each click, and each indicator is also null-checked, so
            // an indicator changes only when both hold.
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                if (view_thongbao != null) {
                    view_thongbao!!.visibility = View.GONE
                }
                if (view_tintuc != null) {
                    view_tintuc!!.visibility = View.VISIBLE
                }
                if (view_bxh != null) {
                    view_bxh!!.visibility = View.GONE
                }
            }

        })

        txtBXH.setOnClickListener({
            replaceFragmentBXH()
            txtThongBao.setTextColor(activity.resources.getColor(R.color.txt_unfocus))
            txtBXH.setTextColor(Color.WHITE)
            txtTinTuc.setTextColor(activity.resources.getColor(R.color.txt_unfocus))
            txtTaiKhoan.setTextColor(activity.resources.getColor(R.color.txt_unfocus))
            ivNotify.background = activity.resources.getDrawable(R.drawable.vector_6)
            ivTinTuc.background = activity.resources.getDrawable(R.drawable.union_unselect)
            ivBXH.background = activity.resources.getDrawable(R.drawable.vector_7)

            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                if (view_thongbao != null) {
                    view_thongbao!!.visibility = View.GONE
                }
                if (view_tintuc != null) {
                    view_tintuc!!.visibility = View.GONE
                }
                if (view_bxh != null) {
                    view_bxh!!.visibility = View.VISIBLE
                }
            }
        })

        // Searches the host activity's fragment manager, not the child manager, for the tag
        // TAG_DIALOG; with no such fragment the click does nothing, and a fragment that is not a
        // DialogFragment makes the cast throw ClassCastException.
        btnClose.setOnClickListener({
            val prev = activity.getFragmentManager().findFragmentByTag("TAG_DIALOG")
            if (prev != null) {
                val df = prev as DialogFragment?
                df!!.dismiss()
            }
        })

        // Runs after the portrait-only lookups, so the check methods reach the row containers
        // whenever they were found.
        checkShowButtonTrangchu()
        checkShowButtonFanpage()
        checkShowButtonGroup()
        checkShowButtonMessage()
        checkShowButtonCallHotline()
        checkShowBXH()

        return mParent
    }

    /**
     * Always prefixes the facewebmodal href to the url, without the installed-version check that
     * getFacebookUrl makes; string concatenation does not throw here, so the return in the catch
     * is not reached in practice.
     */
    fun getFacebookPageURL(facebookUrl: String): String {
        try {
            return "fb://facewebmodal/f?href=" + facebookUrl
        } catch (e: Exception) {
            Log.e(TAG, "getFacebookPageURL")
            return facebookUrl
        }

    }

    //hien thi/an button
    private fun checkShowButtonTrangchu() {

        // A value counts as missing when it is empty or the literal text null. Then portrait hides
        // the row and landscape hides the button and label; otherwise the layout's own visibility
        // stands. The next four methods apply the same rule to their own keys.
        val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)

        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llTrangchu?.visibility = View.GONE
            } else {
                btn_trangchu.visibility = View.GONE
                txtTrangchu.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonFanpage() {

        val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)

        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llFanpage?.visibility = View.GONE
            } else {
                btn_ib_fb.visibility = View.GONE
                txtFanpage.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonGroup() {

        val url = SharedPrefHelper.readString(activity, "groupUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)

        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llGroup?.visibility = View.GONE
            } else {
                btn_group.visibility = View.GONE
                txtGroup.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonMessage() {

        val url = SharedPrefHelper.readString(activity, "messagerUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)

        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llChat?.visibility = View.GONE
            } else {
                btn_chat.visibility = View.GONE
                txtMessage.visibility = View.GONE
            }
        }
    }

    /**
     * In landscape the hotline has three views to hide, the button and both of its labels, where
     * the other contact buttons have two.
     */
    private fun checkShowButtonCallHotline() {

        val url = SharedPrefHelper.readString(activity, "mobile", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)

        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llMobile?.visibility = View.GONE
            } else {
                btn_cskh.visibility = View.GONE
                txtHotline.visibility = View.GONE
                txtCSKH.visibility = View.GONE
            }
        }
    }

    /**
     * Unlike the contact checks, this ignores orientation and hides the BXH icon and label when
     * hasRanking is false or falls back to the false default; view_bxh is left untouched.
     */
    private fun checkShowBXH() {
        val bxh = SharedPrefHelper.readBoolean(activity, "hasRanking", false)
        if (!bxh) {
            //ẩn BXH
            //hidden
            ivBXH.visibility = View.GONE
            txtBXH.visibility = View.GONE
        }
    }


    /**
     * ACTION_CALL dials without further user confirmation and needs CALL_PHONE; both callers reach
     * it only after the permission check or grant. A stored value 12345 becomes the uri tel:12345.
     */
    private fun callPhone(hotline: String) {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + hotline))
        startActivity(intent)
    }

    /**
     * Returns after logging when getFacebookUrl gives null or empty, which happens for a finishing
     * activity, or when the app is missing and url is empty; otherwise it views the chosen link.
     */
    private fun startFBbyLink(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val facebookUrl = getFacebookUrl(activity, url)
            if (facebookUrl == null || facebookUrl.length == 0) {
                Log.d(TAG, " is coming as " + facebookUrl)
                return
            }
            val uri = Uri.parse(facebookUrl)
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            Log.i(TAG, "startFBbyLink - Exception " + e.message)
        }

    }

    /**
     * Chooses the link form from the installed versionCode of com.facebook.katana: newer versions
     * get the facewebmodal href, older ones a page link built from splitUrl, and
     * NameNotFoundException leaves the plain url. It returns null only when the activity is
     * finishing.
     */
    fun getFacebookUrl(activity: Activity, facebook_url: String): String? {

        if (activity.isFinishing)
            return null

        var FACEBOOK_URL: String?
        val packageManager = activity.packageManager

        try {
            //Checks if FB is even installed.
            val versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode

            // Versions from 3002850 on use the facewebmodal scheme, older ones the page scheme
            if (versionCode >= 3002850) {
                Log.d("facebook api", "new")
                FACEBOOK_URL = "fb://facewebmodal/f?href=" + facebook_url

            } else {
                Log.d("facebook api", "old")
                // splitUrl returns null only for a null context, and activity is non-null here, so
                // the page link carries the text after .com/ or else the whole url.
                FACEBOOK_URL = "fb://page/" + splitUrl(activity, facebook_url)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            //If FB is not installed, we open this url
            FACEBOOK_URL = facebook_url
            Log.d("facebook api", "exception")
        }

        return FACEBOOK_URL
    }

    /**
     * Returns the text after .com/ when the url splits into exactly two parts, so a url ending in
     * .com/mypage gives mypage; every other case returns url unchanged.
     */
    fun splitUrl(context: Context?, url: String): String? {

        if (context == null)
            return null

        Log.d("Split string: ", url + " ")
        try {
            // split takes a regular expression, so the leading dot matches any character; a string
            // containing xcom/ also splits at that point.
            val strings = url.split(".com/".toRegex()).toTypedArray()
            // When no separator occurs, the array has one element and strings[1] throws before the
            // size check, so the catch returns url. With two or more separators the size exceeds 2
            // and url comes back unchanged.
            Log.d("Split string: ", strings[1] + " ")
            if (strings.size == 2) {
                return strings[1]
            } else {
                return url
            }
        } catch (e: Exception) {
            return url
        }

    }

    //---------------------------------------------------------------------------
    // REPLACE THE FRAGMENT
    //---------------------------------------------------------------------------

    private fun replaceFragmentThongBao() {
        try {
            // The tab fragments use the child fragment manager, so they live inside this
            // fragment's view. replace removes the fragment currently in contanner_main, and
            // commit runs asynchronously. Each call builds a new instance, so re-selecting a tab
            // recreates it.
            val ft = childFragmentManager.beginTransaction()
            val fragment = FragmentThongBao()
            ft.replace(R.id.contanner_main, fragment)
            ft.commit()
        } catch (ex: Exception) {
            // commit throws IllegalStateException once the state is saved; the catch logs it, and
            // the tab content then stays unchanged.
            Log.e(TAG, "replaceFragmentRegister - Exception = " + ex.message)
        }

    }

    private fun replaceFragmentTinTuc() {
        try {
            val ft = childFragmentManager.beginTransaction()
            val fragment = FragmentTinTucGame()
            ft.replace(R.id.contanner_main, fragment)
            ft.commit()
        } catch (ex: Exception) {
            Log.e(TAG, "replaceFragmentTinTuc - Exception = " + ex.message)
        }

    }

    private fun replaceFragmentBXH() {

        try {
            val ft = childFragmentManager.beginTransaction()
            val fragment = FragmentBXH()
            ft.replace(R.id.contanner_main, fragment)
            ft.commit()
        } catch (ex: Exception) {
            Log.e(TAG, "replaceFragmentBXH - Exception = " + ex.message)
        }

    }


    /**
     * On every resume, sets a new focus listener on the ThongBao label, which replaces the one
     * before. Gaining focus reselects that tab with the same styling as its click handler, except
     * that unfocused labels use color_normal instead of txt_unfocus.
     */
    override fun onResume() {
        Log.i(TAG, "onResume")

        //focu tat fb vao thong bao
        txtThongBao.requestFocus()
        // Making the label focusable lets it hold focus, and the listener below reacts only to
        // that focus.
        txtThongBao.isClickable = true
        txtThongBao.isFocusable = true

        txtThongBao.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                replaceFragmentThongBao() //replace ThongBao
                txtThongBao.setTextColor(Color.WHITE)
                txtBXH.setTextColor(activity.resources.getColor(R.color.color_normal))
                txtTinTuc.setTextColor(activity.resources.getColor(R.color.color_normal))
                txtTaiKhoan.setTextColor(activity.resources.getColor(R.color.color_normal))

                ivNotify.background = activity.resources.getDrawable(R.drawable.vector_8);
                ivTinTuc.background = activity.resources.getDrawable(R.drawable.union_unselect)
                ivBXH.background = activity.resources.getDrawable(R.drawable.vector_9)

                if (view_thongbao != null) {
                    Log.i(TAG, "vao set view thong bao")

                    view_thongbao!!.visibility = View.VISIBLE
                } else {
                    Log.i(TAG, "khong vao set view thong bao")
                }

                if (view_tintuc != null) {
                    view_tintuc!!.visibility = View.GONE
                }
                if (view_bxh != null) {
                    view_bxh!!.visibility = View.GONE
                }

            }
        }
        super.onResume()
    }

    //check permission hotline
    private fun checkPermission(): Boolean {
        // Checked against the attached activity at tap time, so a permission granted or revoked in
        // system settings takes effect on the next tap.
        val result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_CODE)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Proceeds only when the result array is non-empty and its first entry is granted; an
            // empty array counts as a denial.
            PERMISSION_REQUEST_CODE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // perform action when allow permission success
                try {
                    // This default differs from the empty default in the click handler, so when
                    // the key is absent the call goes to this value instead.
                    val hotline = SharedPrefHelper.readString(mContext, "mobile", "1900 0000")
                    callPhone(hotline)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception = " + e.message)
                }
            } else {
                Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                // On API 23 and above, if the permission is still missing, the dialog's OK
                // requests it again, and a fresh denial returns here to show the toast and dialog
                // once more. Cancel ends the cycle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        showMessageOKCancel("You need to allow access permissions"
                        ) { dialog, which ->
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
     * Built on the attached activity; the null listener on Cancel means that button only closes
     * the dialog.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {

        AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }
}
