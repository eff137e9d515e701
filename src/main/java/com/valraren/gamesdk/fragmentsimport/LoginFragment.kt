/*
 * Drives the SDK's sign-in screen, where a player logs in with a username and password, as a
 * guest, through Google sign-in or through Facebook login; the result is then reported and the
 * host activity closed. initVariables reads the cached configuration into loginMethods,
 * onCreateView binds the views and shows only the enabled login buttons, and initActions builds
 * the form that guards the password login. Button taps reach onClick, each provider path sends a
 * request through nwHelper, and the reply lands in one of the Response listeners below. A
 * successful listener stores the session in preferenceHelper, broadcasts "com.splay.login.success"
 * with the user as a parcelable extra, and finishes the activity; error codes for locked or
 * inactive accounts open a dialog or ConfirmMobileFragment instead.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import java.util.Arrays

import org.json.JSONObject

/**
 * Relies on BaseFragment for mParent, mContext, nwHelper, preferenceHelper, logger, mLastClickTime
 * and the loading helpers, and is its own View.OnClickListener, so every button shares one
 * onClick.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {
    private var btnLogin: Button? = null
    private var btnQuickLogin: Button? = null
    private var btnLoginGoogle: ImageButton? = null
    private var btnLoginFacebook: LoginButton? = null
    private var callbackManager: CallbackManager? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Method keys from the cached configuration; onCreateView checks it for "LOGIN_FAST",
     * "LOGIN_GG" and "LOGIN_FB", and it stays null if processArguments fails.
     */
    private var loginMethods: ArrayList<String>? = null
    private var btnForgot: TextView? = null
    private var btnClose: ImageButton? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null
    private var dividerGroup: Group? = null
    /**
     * Built in initActions with a not-empty check on both input layouts; onClick on the login
     * button dereferences it, so initActions must run before that tap.
     */
    private var form: Form? = null
    /**
     * Counts calls to the language spinner's listener so the first one, which Spinner makes on its
     * own for the initial selection, does not reload the views.
     */
    var check = 0

    /**
     * Starts Google's sign-in activity; the result comes back to onActivityResult under
     * RC_SIGN_IN. mGoogleSignInClient is created in onCreateView, so this must not run before the
     * view exists.
     */
    private fun signIn() {
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * A null account does nothing. Each field goes through toString, so a missing email or name
     * reaches the server as the text "null", and the fifth argument is passed empty. Success goes
     * to onLoginGGSuccess, failure to BaseFragment's onError with the maintenance message.
     */
    private fun loginWithGoogle(account: GoogleSignInAccount?) {
        account?.let {
            nwHelper!!.loginGoogle(TAG, account.id.toString(), account.email.toString(),
                    account.displayName.toString(), "", onLoginGGSuccess(),
                    onError("api_google_login", this.getString(R.string.maintain_error_message)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // mParent is the view returned at the end, and every findViewById below reads from it, so
        // this inflate must come first.
        mParent = inflater!!.inflate(R.layout.fragment_login, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        btnLogin = mParent!!.findViewById(R.id.btn_login)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        dividerGroup = mParent!!.findViewById(R.id.group)
        btnLoginGoogle = mParent!!.findViewById(R.id.btn_gg)
        btnLoginFacebook = mParent!!.findViewById(R.id.btn_fb)
        btnLoginFacebook!!.setBackgroundResource(R.drawable.btn_background_facebook)
        // The close button is looked up in the host activity's layout, not in this fragment's
        // view, so it needs the fragment attached.
        btnClose = requireActivity().findViewById(R.id.btn_close)
        // Initialize Google SignIn configuration
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // Email is requested so that loginWithGoogle can send account.email; the default sign-in
        // options supply the id and display name.
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), options)
        btnQuickLogin!!.setOnClickListener(this)
        btnForgot = mParent!!.findViewById<TextView>(R.id.txt_forgot_pass)
        // The visibility rules only apply when loginMethods was already filled, which
        // processArguments does from initVariables; with a null list every button keeps the
        // visibility set in the layout.
        val methods = loginMethods
        if (methods != null) {
            if (methods.contains("LOGIN_FAST")) {
                btnQuickLogin!!.visibility = View.VISIBLE
                btnQuickLogin!!.setOnClickListener(this)
            } else {
                btnQuickLogin!!.visibility = View.GONE
            }
            if (methods.contains("LOGIN_GG")) {
                btnLoginGoogle!!.visibility = View.VISIBLE
                btnLoginGoogle!!.setOnClickListener(this)
                // The divider is shown when Google or Facebook is enabled and never hidden here,
                // so with neither it keeps its layout default.
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginGoogle!!.visibility = View.GONE
            }
            if (methods.contains("LOGIN_FB")) {
                btnLoginFacebook!!.visibility = View.VISIBLE
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginFacebook!!.visibility = View.GONE
            }
        }
        // The password login, forgot-password link and close button get listeners whatever the
        // configuration says.
        btnLogin!!.setOnClickListener(this)
        btnForgot!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // Handle language
        val spinner: Spinner = mParent!!.findViewById(R.id.language_spinner)
        // The adapter is filled from R.array.language_array; setting it makes Spinner report an
        // initial selection, which the check counter below skips.
        ArrayAdapter.createFromResource(mContext!!, R.array.language_array, R.layout.spinner_item_language).also { adapter ->
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            spinner.adapter = adapter
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Example: the first callback sees check 0 and only raises it to 1; the player's
                // later pick of the Vietnamese entry sees check 1 and calls updateViews("vi",
                // loginMethods).
                if (check > 0) {
                    // Only an item whose text equals "Tiếng Việt" maps to "vi"; every other entry
                    // maps to "en".
                    if (TextUtils.equals(spinner.selectedItem.toString(), "Tiếng Việt")) {
                        updateViews("vi", loginMethods)
                    } else {
                        updateViews("en", loginMethods)
                    }
                }
                check++
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val txtSdk = mParent!!.findViewById<TextView>(R.id.txt_sdk)
        val versionFormat = mContext!!.getString(R.string.version_sdk)
        // The format string from version_sdk receives the sdk_version string as its single
        // argument.
        txtSdk.text = String.format(versionFormat, mContext!!.getString(R.string.sdk_version))
        callbackManager = CallbackManager.Factory.create()
        // The login button asks Facebook for email and public_profile; setFragment makes the login
        // result return to this fragment's onActivityResult, where callbackManager passes it on to
        // the callback below.
        btnLoginFacebook!!.setReadPermissions(Arrays.asList("email", "public_profile"))
        btnLoginFacebook!!.setFragment(this)
        btnLoginFacebook!!.registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.i(TAG, "loginResult = $loginResult")
                // After Facebook grants a token, a Graph "me" request fetches the profile fields
                // set below, and its callback makes the server login.
                val request = GraphRequest.newMeRequest(loginResult.accessToken, object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(user: JSONObject?, response: GraphResponse?) {
                        try {
                            // Runs when the Graph request completes; a null user is reported with
                            // the same network message as no connection. The name field is sent
                            // twice, once in each of two name parameters.
                            if (Utils.isNetworkAvailable(activity) && user != null) {
                                nwHelper!!.loginFacebook(TAG, user.optString("id"), user.optString("email"),
                                        user.optString("name"), user.optString("name"), user.optString("gender"),
                                        user.optString("token_for_business"), onLoginFBSuccess(),
                                        onLoginError("api_facebook_login"))
                            } else {
                                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                                        .show()
                            }
                        } catch (e: Exception) {
                            // Any exception while sending the server login is only printed, and
                            // the player sees nothing.
                            e.printStackTrace()
                        }
                    }
                })
                // Only the fields listed here come back in the user object, so any new field read
                // above must also be added to this list.
                val parameters = Bundle()
                parameters.putString("fields", "id,email,gender,name,token_for_business")
                request.parameters = parameters
                request.executeAsync()
            }

            // A cancelled or failed Facebook login is only written to the log; the player gets no
            // message.
            override fun onCancel() {
                Log.e("Login_Facebook", "User_Canceled")
            }

            override fun onError(exception: FacebookException) {
                Log.e("Login_Facebook", "$exception")
            }
        })
        return mParent
    }


    /**
     * Runs after onCreateView, so btnLoginFacebook is bound; it puts the custom background
     * drawable at the button's start and sets its padding from the fb_margin_override dimensions.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val drawable = mContext!!.resources
                .getDrawable(R.drawable.btn_background_facebook)
        btnLoginFacebook!!.setCompoundDrawables(drawable, null, null, null)
        btnLoginFacebook!!.setPadding(mContext!!.resources.getDimensionPixelSize(
                R.dimen.fb_margin_override_lr),
                mContext!!.resources.getDimensionPixelSize(R.dimen.fb_margin_override_top),
                mContext!!.resources.getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                mContext!!.resources.getDimensionPixelSize(R.dimen.fb_margin_override_bottom))
    }

    /**
     * Both Facebook and Google results arrive here. Without a network neither is handed on, and
     * only the network toast appears.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (Utils.isNetworkAvailable(activity)) {
            // callbackManager is handed every result, so it sees the Facebook login activity's
            // result and drives the FacebookCallback registered in onCreateView.
            callbackManager!!.onActivityResult(requestCode, resultCode, intent)
            // Only the request code from signIn is treated as a Google result; other codes pass
            // through without a toast.
            if (requestCode == RC_SIGN_IN) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
                        handleSignInResult(task)
                    }
                    Activity.RESULT_CANCELED -> {
                        Toast.makeText(mContext, getString(R.string.user_canceled), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * getResult throws ApiException when sign-in failed, so the catch logs the status code and
     * shows the generic error instead of calling loginWithGoogle.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            loginWithGoogle(account)
        } catch (e: ApiException) {
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * processArguments fills loginMethods, which onCreateView reads.
     */
    override fun initVariables() {
        processArguments()
    }

    /**
     * Dereferences both input layouts bound in onCreateView, so it needs the view first. Each
     * field gets a NotEmptyValidator, and form.validate in onClick runs them all.
     */
    override fun initActions() {
        form = Form()
        val username = AppCompatValidate(inputLayoutUsername!!)
        username.addValidator(NotEmptyValidator(mContext!!))
        val pass = AppCompatValidate(inputLayoutPassword!!)
        pass.addValidator(NotEmptyValidator(mContext!!))
        form!!.addValidates(username)
        form!!.addValidates(pass)
        AnalyticsHelper.sendScreenView(activity, "login")
    }

    override fun onClick(v: View) {
        // Taps within 1000 ms of the last accepted tap are dropped. Example: a tap at elapsed 5000
        // ms is handled and stored; one at 5600 ms gives 600 and returns; one at 6100 ms gives
        // 1100 and is handled.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            // A failed validation shows no loading indicator and sends no request.
            R.id.btn_login -> if (form!!.validate()) {
                // The loading indicator is shown before the network check and hidden again on the
                // offline branch; onLoginSuccess hides it once a reply arrives.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The username is trimmed of leading and trailing spaces and control
                    // characters, while the password is sent exactly as typed. The "splay_account"
                    // type labels analytics in onLoginSuccess.
                    nwHelper!!.login(TAG, editUsername!!.text.toString().trim { it <= ' ' },
                            editPassword!!.text.toString(), onLoginSuccess("splay_account"),
                            onError("api_splay_login", this.getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                            .show()
                }
            }
            // A guest login needs no form input and shares onLoginSuccess with the password login
            // under the "guest_account" type.
            R.id.btn_guest_login -> {
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper!!.guestLogin(TAG, onLoginSuccess("guest_account"),
                            onError("api_guest_login", this.getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                            .show()
                }
            }
            // Google sign-in shows no loading indicator here; the next step waits for
            // onActivityResult.
            R.id.btn_gg -> {
                if (Utils.isNetworkAvailable(activity)) {
                    signIn()
                } else {
                    Toast.makeText(activity, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                            .show()
                }
            }
            R.id.txt_forgot_pass -> {
                // The forgot-password screen replaces this one inside R.id.container and is put on
                // the back stack, so Back returns to the login screen.
                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                val forgotPassFragment = ForgotPassFragment()
                transaction.replace(R.id.container, forgotPassFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
            R.id.btn_close -> {
                // The activity is finished with RESULT_OK even on close; receivers learn of the
                // cancel only through the local "com.splay.login.cancel" broadcast sent after
                // finish.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
                val intentCancel = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intentCancel)
            }
        }
    }

    /**
     * Builds the reply listener for password and guest logins; type names the account kind for
     * analytics, and an empty type skips the login and registration events. optBoolean and optInt
     * give false and 0 for missing keys, so a reply without first_login counts as a plain login.
     */
    private fun onLoginSuccess(type: String): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        Log.i(TAG, "response.toString() = $response")
        hideLoading()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            val first_login = response.optInt("first_login") // 0 for a login, otherwise a first registration
            // The Facebook login state is cleared on every reply, success or not, before the reply
            // is handled.
            LoginManager.getInstance().logOut()
            when {
                // Both status true and error_code 0 are needed; a reply with status true but a
                // non-zero code falls through to the error branches.
                status && errorCode == 0 -> {// : Success
                    AnalyticsHelper.sendEvent("api_splay_login", "success", "success")
                    // A null from deserialize throws here and lands in the catch below, so no
                    // session is stored and the activity stays open.
                    val userModel = SplaySession.deserialize(response)!!
                    userModel.also {
                        preferenceHelper!!.session = it
                        if (!TextUtils.isEmpty(type)) {
                            if (first_login == 0) {
                                AnalyticsHelper.logLoginEvent(type)
                            } else { // First registration
                                // first_login is passed on as it came, so any non-zero value
                                // counts as a first registration.
                                AnalyticsHelper.logCompletedRegistrationEvent(type, first_login)
                                AnalyticsHelper.setUserProperties(type, it.userId)
                            }
                        }
                        // Only account types 0 and 1 broadcast success and close the activity; for
                        // any other value the session is stored and the screen stays open.
                        if (it.accountType == 0) {
                            val intent = Intent("com.splay.login.success")
                            val mBundle = Bundle()
                            // Type 0 clears the email on the session object before it is
                            // parcelled; type 1 below sends it unchanged.
                            it.email = ""
                            mBundle.putParcelable("com.valraren.gamesdk.user", it)
                            intent.putExtras(mBundle)
                            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, it.userName)
                            //Finish activity
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                requireActivity().setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        } else if (it.accountType == 1) {
                            val intent = Intent("com.splay.login.success")
                            val mBundle = Bundle()
                            mBundle.putParcelable("com.valraren.gamesdk.user", it)
                            intent.putExtras(mBundle)
                            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, it.userName)
                            //Finish activity
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                requireActivity().setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        }
                    }
                }
                // For a locked account the stored preferences are cleared first, then the server's
                // message is shown in the locked-account dialog.
                errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT -> {
                    preferenceHelper!!.clear()
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -48")
                    DialogManager.showLockedAccountDialog(mContext, response.optString("message"), object : DialogManager.CustomDialogOnClick {
                        override fun onClick(v: View) {
                            when (v.id) {
                                R.id.btn_call -> {
                                    AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // resolveActivity checks that some app can take it, otherwise
                                    // a toast says no dialer is installed.
                                    val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"))
                                    val packageManager = mContext!!.packageManager
                                    if (i.resolveActivity(packageManager) != null) {
                                        mContext!!.startActivity(i)
                                    } else {
                                        Toast.makeText(mContext,
                                                mContext!!.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show()
                                    }
                                }
                                R.id.btn_cancel -> {
                                    AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                    // Cancel clears the preferences again, after they were already
                                    // cleared when the dialog opened.
                                    preferenceHelper!!.clear()
                                }
                            }
                        }
                    })
                }
                // An inactive account goes to ConfirmMobileFragment with the username and password
                // read from this screen's fields when the reply arrives; for a guest login these
                // are whatever the fields hold.
                errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE -> {
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -49")
                    val fr = ConfirmMobileFragment()
                    val fm = requireActivity().supportFragmentManager
                    val transaction = fm.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    fr.arguments = bundle
                    transaction.replace(R.id.container, fr)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
                else -> {// : Login fail
                    Log.i(TAG, "login error")
                    var message = response.optString("message")
                    // An empty message, the text "null" or " Exception." is replaced by the
                    // message_data_null string before logging and display.
                    if (TextUtils.isEmpty(message) || "null" == message || " Exception." == message) {
                        message = mContext!!.getString(R.string.message_data_null)
                    }
                    // standardizeLog must return non-null here, or the !! throws into the catch
                    // below and no dialog appears.
                    AnalyticsHelper.sendEvent("api_splay_login", "error", Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext, mContext!!.resources.getString(R.string.title_login_err), message, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            }
        } catch (ex: Exception) {
            // Only an exception with a non-empty message is reported to analytics; every exception
            // is printed either way.
            if (!TextUtils.isEmpty(ex.message)) {
                AnalyticsHelper.sendEvent("api_splay_login", "error", ex.message?.let { Utils.standardizeLog(it) }!!)
            }
            ex.printStackTrace()
        }
    }

    /**
     * Both buttons end with the same success broadcast, welcome message and finish as a login; the
     * dialog itself is created with SplayGameSDK.appContext while the actions use mContext.
     */
    private fun showUpdateInfoDialog(user: SplaySession) {
        DialogManager.showUpdateInfoDialog(SplayGameSDK.appContext, object : DialogManager.CustomDialogOnClick {
            override fun onClick(v: View) {
                when (v.id) {
                    R.id.btn_ok -> {
                        AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
                        try {
                            // The browser is opened before the broadcast; if no app can view the
                            // link, ActivityNotFoundException is caught and the broadcast and
                            // finish are skipped.
                            val updateUrl = Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example"))
                            mContext!!.startActivity(updateUrl)
                            val intent = Intent("com.splay.login.success")
                            val mBundle = Bundle()
                            mBundle.putParcelable("com.valraren.gamesdk.user", user)
                            intent.putExtras(mBundle)
                            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            //Finish activity
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                requireActivity().setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                    // The dialog's cancel button carries the id btn_guest_login; pressing it skips
                    // the update link and completes the login directly.
                    R.id.btn_guest_login -> {
                        AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
                        val intent = Intent("com.splay.login.success")
                        val mBundle = Bundle()
                        mBundle.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(mBundle)
                        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        //Finish activity
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                }
            }
        })
    }

    /**
     * Handles the server reply to the Facebook login. Unlike onLoginSuccess it does not clear the
     * Facebook login state, and on success its events are logged under "facebook". The finish step
     * is guarded by isAdded rather than isFinishing.
     */
    fun onLoginFBSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        hideLoading()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            val first_login = response.optInt("first_login") // 0 for a login, otherwise a first registration
            // A missing first_login reads as 0, so it is logged as a login, not a registration.
            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_facebook_login", "success", "success")
                val userModel = SplaySession.deserialize(response)!!
                userModel.also {
                    preferenceHelper!!.session = it
                    if (first_login == 0) {
                        AnalyticsHelper.logLoginEvent("facebook")
                    } else { // First registration
                        AnalyticsHelper.logCompletedRegistrationEvent("facebook", first_login)
                        AnalyticsHelper.setUserProperties("facebook", it.userId)
                    }
                    val intent = Intent("com.splay.login.success")
                    val mBundle = Bundle()
                    mBundle.putParcelable("com.valraren.gamesdk.user", it)
                    intent.putExtras(mBundle)
                    // The email is kept on the parcelled session here, unlike the Google and
                    // account-type-0 paths, which clear it.
                    LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                    //Show welcome message
                    Utils.showWelcomeMessage(mContext, it.userName)
                    //Check fragment is added in activity
                    if (isAdded) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                }
            } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                AnalyticsHelper.sendEvent("api_facebook_login", "error", "-48")
                // Clearing the preferences ends any stored session before the locked-account
                // dialog is shown.
                preferenceHelper!!.clear()
                DialogManager.showLockedAccountDialog(mContext, response.optString("message"), object : DialogManager.CustomDialogOnClick {
                    override fun onClick(v: View) {
                        when (v.id) {
                            R.id.btn_call -> {
                                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                                val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"))
                                val packageManager = mContext!!.packageManager
                                if (i.resolveActivity(packageManager) != null) {
                                    mContext!!.startActivity(i)
                                } else {
                                    Toast.makeText(mContext,
                                            mContext!!.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show()
                                }
                            }
                            R.id.btn_cancel -> {
                                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                preferenceHelper!!.clear()
                            }
                        }
                    }
                })
            } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                AnalyticsHelper.sendEvent("api_facebook_login", "error", "error: -49")
                val fr = ConfirmMobileFragment()
                val fm = requireActivity().supportFragmentManager
                val transaction = fm.beginTransaction()
                val bundle = Bundle()
                // The account signed in with Facebook, named in the reply; it has no password.
                bundle.putString("com.valraren.gamesdk.user_name", response.optJSONObject("data")?.optString("user_name"))
                bundle.putString("com.valraren.gamesdk.user_pw", "")
                fr.arguments = bundle
                transaction.replace(R.id.container, fr)
                transaction.addToBackStack(null)
                transaction.commit()
            } else {
                // A generic Facebook error shows the server message as a short toast with no
                // fallback text, so an empty message gives an empty toast.
                val message = response.optString("message")
                AnalyticsHelper.sendEvent("api_facebook_login", "error", Utils.standardizeLog(message)!!)
                Toast.makeText(mContext, "$message", Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
            if (!TextUtils.isEmpty(ex.message)) {
                AnalyticsHelper.sendEvent("api_facebook_login", "error", ex.message?.let { Utils.standardizeLog(it) }!!)
            }
            ex.printStackTrace()
        }
    }

    /**
     * Checks that the signed-in user has contact details on file: with them the login completes as
     * usual, without them showUpdateInfoDialog offers to update the account first. user is the
     * session sent on in either case.
     */
    private fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        hideLoading()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                val data = response.optJSONObject("data")
                // optJSONObject returns null when "data" is missing; the call on it then throws,
                // and the catch below reports the exception.
                val phone = data.optString("mobile")
                val accSplayEmail = data.optString("email")
                val accFacebookEmail = data.optString("facebook_email")
                val accGoogleEmail = data.optString("google_email")
                // && binds tighter than ||, so the dialog shows when the phone is empty, or when
                // all three emails are empty. Example: phone "123" with only a Google email set
                // completes the login; an empty phone always shows the dialog.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(accSplayEmail) && TextUtils.isEmpty(accFacebookEmail) && TextUtils.isEmpty(accGoogleEmail)) {
                    showUpdateInfoDialog(user)
                } else {
                    val intent = Intent("com.splay.login.success")
                    val mBundle = Bundle()
                    user.email = ""
                    mBundle.putParcelable("com.valraren.gamesdk.user", user)
                    intent.putExtras(mBundle)
                    LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                    //Show welcome message
                    Utils.showWelcomeMessage(mContext, user.userName)
                    //Check fragment is added in activity
                    if (isAdded) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                }
            } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                val message = response.optString("message")
                AnalyticsHelper.sendEvent("api_user_info", "error", Utils.standardizeLog(message)!!)
            }
        } catch (ex: Exception) {
            if (!TextUtils.isEmpty(ex.message)) {
                AnalyticsHelper.sendEvent("api_user_info", "error", ex.message?.let { Utils.standardizeLog(it) }!!)
            }
            Log.e(TAG, "#onGetUserInfoSuccess-Exception: " + ex.message)
        }
    }

    /**
     * Handles the server reply to the Google login, reading status, error_code and first_login as
     * onLoginSuccess does, and it too clears Facebook's login state first.
     */
    private fun onLoginGGSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        logger!!.info(TAG, response.toString())
        hideLoading()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            val first_login = response.optInt("first_login") // 0 for a login, otherwise a first registration
            LoginManager.getInstance().logOut()
            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_google_login", "success", "success")
                val userModel = SplaySession.deserialize(response)!!
                userModel.also {
                    preferenceHelper!!.session = it
                    if (first_login == 0) {
                        AnalyticsHelper.logLoginEvent("google")
                    } else { // First registration
                        AnalyticsHelper.logCompletedRegistrationEvent("google", first_login)
                        AnalyticsHelper.setUserProperties("google", it.userId)
                    }
                    val intent = Intent("com.splay.login.success")
                    val mBundle = Bundle()
                    // The email is cleared before the session is parcelled, as on the
                    // account-type-0 path.
                    it.email = ""
                    mBundle.putParcelable("com.valraren.gamesdk.user", it)
                    intent.putExtras(mBundle)
                    LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                    //Show welcome message
                    Utils.showWelcomeMessage(mContext, it.userName)
                    //Finish activity
                    if (mContext != null && !(mContext as Activity).isFinishing) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                }
            } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                AnalyticsHelper.sendEvent("api_google_login", "error", "error: -48")
                preferenceHelper!!.clear()
                DialogManager.showLockedAccountDialog(mContext, response.optString("message"), object : DialogManager.CustomDialogOnClick {
                    override fun onClick(v: View) {
                        when (v.id) {
                            R.id.btn_call -> {
                                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                                val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"))
                                val packageManager = mContext!!.packageManager
                                if (i.resolveActivity(packageManager) != null) {
                                    mContext!!.startActivity(i)
                                } else {
                                    Toast.makeText(mContext,
                                            mContext!!.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show()
                                }
                            }
                            R.id.btn_cancel -> {
                                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                preferenceHelper!!.clear()
                            }
                        }
                    }
                })
            } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                AnalyticsHelper.sendEvent("api_google_login", "error", "error: -49")
                val fr = ConfirmMobileFragment()
                val fm = requireActivity().supportFragmentManager
                val transaction = fm.beginTransaction()
                val bundle = Bundle()
                // The account signed in with Google, named in the reply; it has no password.
                bundle.putString("com.valraren.gamesdk.user_name", response.optJSONObject("data")?.optString("user_name"))
                bundle.putString("com.valraren.gamesdk.user_pw", "")
                fr.arguments = bundle
                transaction.replace(R.id.container, fr)
                transaction.addToBackStack(null)
                transaction.commit()
            } else {
                // On a generic error, dismissing the dialog also calls SplayGameSDK's logout with
                // true.
                val message = response.optString("message")
                AnalyticsHelper.sendEvent("api_google_login", "error", Utils.standardizeLog(message)!!)
                DialogManager.showPositiveDialog(mContext, mContext!!.resources.getString(R.string.title_login_err), message, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    SplayGameSDK.getInstance().logout(true)
                })
            }
        } catch (ex: Exception) {
            if (!TextUtils.isEmpty(ex.message)) {
                AnalyticsHelper.sendEvent("api_google_login", "error", ex.message?.let { Utils.standardizeLog(it) }!!)
            }
            Log.e(TAG, "#onLoginGGSuccess-Exception: " + ex.message)
        }
    }

    /**
     * Error listener for the Facebook login request; tag names the analytics event. When the error
     * has both a cause and a message, the cause's message is logged, otherwise the fixed
     * "connection_error" label is. Either way the player sees the maintenance message.
     */
    fun onLoginError(tag: String): Response.ErrorListener = Response.ErrorListener { error ->
        hideLoading()
        if (error.cause != null && !TextUtils.isEmpty(error.message)) {
            AnalyticsHelper.sendEvent(tag, "connection_error", Utils.standardizeLog(error.cause!!.message)!!)
        } else {
            AnalyticsHelper.sendEvent(tag, "connection_error", "connection_error")
        }
        Toast.makeText(mContext, mContext!!.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
    }

    /**
     * Reads the cached configuration from "config.sdk" through Utils.decrypt, parses it with
     * SplayConfig and hands the login methods to setLoginMethod. Any failure, such as a missing
     * cache, bad JSON or a null config, is printed and leaves loginMethods null, so onCreateView
     * keeps the layout's button visibility.
     */
    private fun processArguments() {
        try {
            val configCache = Utils.decrypt("config.sdk", mContext!!)
            val json = JSONObject(configCache)
            val config = SplayConfig.parseConfiguration(json, mContext)
            loginMethods = config!!.loginMethods
            setLoginMethod(loginMethods)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Request code that ties signIn's intent to its result in onActivityResult.
         */
        private const val RC_SIGN_IN = 9001
    }
}
