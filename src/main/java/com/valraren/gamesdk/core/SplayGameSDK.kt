/*
 * Holds one process-wide SDK object that init builds from the host Activity: it wires the
 * preference, network, logging and analytics helpers, requests the remote configuration, and
 * records install and first-open events. Game code then calls tracking methods that send one event
 * to AppsFlyer, Facebook app events and Firebase Analytics. Unless the manifest useGTM flag is
 * set, each event also goes to sendDataToVTCServer. Login starts at showLoginForm, runs
 * savedUserServer and then checkDevice, and ends in a Volley listener that sends a local
 * broadcast, shows a dialog or starts AuthenActivity. Shared state sits in companion fields
 * (defaultInstance, appContext, the banner request flags, the Facebook callback manager) and in
 * SplayPrefHelper, so init must run before nearly every member, most of which dereference that
 * state with !!.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is protected, so code normally gets the object from the companion's init, which
 * creates it once and keeps it in defaultInstance; the fields below are filled by init and by the
 * configuration callbacks, not by the constructor.
 */
class SplayGameSDK protected constructor() {
    /**
     * Stays null until onGetConfigSuccess or onGetConfigError assigns it; showLoginForm and
     * savedUserServer test it, and the login listeners read loginMethods from it with !!.
     */
    var configuration: SplayConfig? = null
    /**
     * Created by init with AppEventsLogger.newLogger; every tracking method reaches it through
     * defaultInstance!!.fbLogger!!, so calling one before init throws.
     */
    private var fbLogger: AppEventsLogger? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Kept on the object so that the configuration callbacks can store it again in preferences and
     * showLoginForm can run init again with the same key.
     */
    var apiKey: String? = null
    var sandboxApiKey: String? = null
    var preferenceHelper: SplayPrefHelper? = null
    var nwHelper: SplayNetworkHelper? = null
    var logger: SplayLogHelper? = null
    /**
     * One progress dialog slot shared by openDialog, the catch path of savedUserServer and
     * closeDialog; whichever dialog was created last is the one closeDialog can dismiss.
     */
    private var dialog: ProgressDialog? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    var autoLogin = true
    /**
     * Logs the first-level event at most once per stored flag: the first call finds
     * FIRST_COMPLETE_LEVEL true, writes false and logs, and every later call returns without
     * logging, whatever userId or success it passes.
     */
    fun trackFirstCompleteLevel(context: Context?, userId: String?, success: Boolean) {
        if (context == null) {
            return
        }
        // The third argument, true, is the default passed to readBoolean, so a device with no
        // stored flag counts as not yet reported.
        val isFirstCompleteLevel =
            SharedPrefHelper.readBoolean(context, "FIRST_COMPLETE_LEVEL", true)
        if (isFirstCompleteLevel) {
            // The flag is cleared before the event is logged, so an exception thrown while logging
            // does not cause a second attempt on the next call.
            SharedPrefHelper.writeBoolean(context, "FIRST_COMPLETE_LEVEL", false)
            // Analytics are prepared on demand from the given context, so the event can be logged
            // even when AnalyticsHelper has not been set up by init.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompleteFirstLevelEvent(userId, success)
        }
    }

    /**
     * track completed Tutorial event
     */
    fun trackCompleteTutorial(context: Context?, userId: String?, success: Boolean) {
        // A null context returns at once and writes nothing, so a later call with a real context
        // can still report the event.
        if (context == null) {
            return
        }
        // Uses its own COMPLETE_TUTORIAL flag with the same once-only pattern; the companion's
        // logCompletedTutorialEvent has no such flag and logs on every call.
        val isCompleteTutorial =
            SharedPrefHelper.readBoolean(context, "COMPLETE_TUTORIAL", true)
        if (isCompleteTutorial) {
            Log.i(TAG, "trackCompleteTutorial")
            SharedPrefHelper.writeBoolean(context, "COMPLETE_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }
    }

    /**
     * track completed Over Tutorial
     */
    fun trackCompleteOverTutorial(context: Context?, userId: String?, success: Boolean) {
        if (context == null) {
            Log.i(TAG, "context must null")
            return
        }
        // COMPLETE_OVER_TUTORIAL is a separate flag, so this event and the tutorial event above
        // are each logged once, independently of each other.
        val isCompleteOverTutorial =
            SharedPrefHelper.readBoolean(context, "COMPLETE_OVER_TUTORIAL", true)
        if (isCompleteOverTutorial) {
            Log.i(TAG, "trackCompleteOverTutorial")
            SharedPrefHelper.writeBoolean(context, "COMPLETE_OVER_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedOverTutorialEvent(userId, success)
        } else {
            Log.i(TAG, "context must null")
        }
    }

    /**
     * track a one-time game event by its name
     */
    fun trackEvent(context: Context?, eventName: String?) {
        // Forwards only six known names to sentEventToServer, which keeps its own once-only flag
        // keyed by the event name; a null or unknown name is just logged and nothing is sent.
        Log.i(TAG, "trackEvent")
        if (context == null) {
            return
        }
        if (!AnalyticsHelper.isInitialized) {
            AnalyticsHelper.prepareAnalytics(context)
        }
        // The load-SDK name is matched before the null check, and Kotlin's == tolerates a null
        // eventName here; every other known name is matched by the when below.
        if (VTC_COMPLETE_LOAD_SDK == eventName) {
            sentEventToServer(context, VTC_COMPLETE_LOAD_SDK)
        } else if (eventName != null) {
            // Each branch passes the constant rather than eventName, so the preference key and the
            // event sent are exactly the constant's text.
            when (eventName) {
                VTC_COMPLETE_LOAD_SERVER_LIST -> {
                    sentEventToServer(context, VTC_COMPLETE_LOAD_SERVER_LIST)
                }
                VTC_COMPLETE_EXTRACT_OBB -> {
                    sentEventToServer(context, VTC_COMPLETE_EXTRACT_OBB)
                }
                VTC_COMPLETE_LOAD_ROLE -> {
                    sentEventToServer(context, VTC_COMPLETE_LOAD_ROLE)
                }
                VTC_COMPLETE_FIRST_UPDATE -> {
                    sentEventToServer(context, VTC_COMPLETE_FIRST_UPDATE)
                }
                VTC_COMPLETE_CREATE_ROLE -> {
                    sentEventToServer(context, VTC_COMPLETE_CREATE_ROLE)
                }
                else -> {
                    Log.i(TAG, "Event name not exist")
                }
            }
        } else {
            Log.i(TAG, "Event name not exist")
        }
    }

    fun testEventRetention(valueday: Int) {
        // Depends on init having set appContext; before that, appContext!! throws.
        Utils.check_user_retention(appContext!!, valueday)
    }

    /**
     * send a custom event with account and role info to analytics and server
     *
     * @param eventName
     * @param eventParam
     */
    fun sentEventToServerCustom(eventName: String, eventParam: HashMap<String, Any>?) {
        // When eventParam is not null, eventParams refers to the same map, so the caller's map
        // gains the four account and role entries added below.
        Log.i(TAG, "sentEventToServerCustom")
        var eventParams = eventParam
        if (eventParams == null) {
            eventParams = HashMap()
        }
        // Reads the stored values through SplayPrefHelper.getInstance(appContext) rather than
        // defaultInstance.preferenceHelper; the role fields are normally written by
        // trackRoleLogin.
        val userId = SplayPrefHelper.getInstance(appContext)!!.userId
        val serverID = SplayPrefHelper.getInstance(appContext)!!.serverID
        val roleID = SplayPrefHelper.getInstance(appContext)!!.roleID
        val roleName = SplayPrefHelper.getInstance(appContext)!!.roleName
        eventParams["account_id"] = userId
        // A null stored server id, role id or role name makes the !! throw here, before any event
        // is sent.
        eventParams["server_id"] = serverID!!
        eventParams["role_id"] = roleID!!
        eventParams["role_name"] = roleName!!
        // The Bundle copy turns every value into text; AppsFlyer below gets the map with its
        // values as they are, while Facebook and Firebase get the text copy.
        val bundle = convertMapToBundle(eventParams)
        AppsFlyerLib.getInstance()
            .logEvent(appContext, eventName, eventParams)
        defaultInstance!!.fbLogger!!.logEvent(eventName, bundle)
        // In GTM mode Firebase gets the bundle built by Utils.getBundleAppsFlyer instead of these
        // parameters, and no server call is made; otherwise Firebase gets the text bundle and the
        // map goes to sendDataToVTCServer.
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                eventName, Utils.getBundleAppsFlyer(
                    appContext, eventName, ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, bundle)
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                eventName,
                onSendDataToVTCSuccess(), onSendDataToVTCError(),
                false, eventParams
            )
        }
    }

    /**
     * send role login to server after a successful login event
     *
     * @param serverID id of server
     * @param roleID   id of role
     * @param roleName name of role
     */
    fun trackRoleLogin(serverID: String, roleID: String, roleName: String) {
        // The three values are stored first and then read back from preferences, so what is sent
        // is what the setters stored: trackRoleLogin("s1", "", "Hero") sends role_id as the empty
        // text the setter writes for empty input.
        Log.i(TAG, "trackRoleLogin")
        setServerIDPreference(serverID)
        setRoleIDPreference(roleID)
        setRoleNamePreference(roleName)
        val eventParams = HashMap<String, Any?>()
        eventParams["server_id"] = defaultInstance!!.preferenceHelper!!.serverID
        eventParams["role_id"] = defaultInstance!!.preferenceHelper!!.roleID
        eventParams["role_name"] = defaultInstance!!.preferenceHelper!!.roleName
        AppsFlyerLib.getInstance()
            .logEvent(appContext, "vtc_role_login", eventParams)
        // appEventParams goes to Facebook and fbEventParams to Firebase; both hold the same three
        // values.
        val appEventParams = Bundle()
        val fbEventParams = Bundle()
        appEventParams.putString(
            "server_id",
            defaultInstance!!.preferenceHelper!!.serverID
        )
        appEventParams.putString(
            "role_id",
            defaultInstance!!.preferenceHelper!!.roleID
        )
        appEventParams.putString(
            "role_name",
            defaultInstance!!.preferenceHelper!!.roleName
        )
        fbEventParams.putString(
            "server_id",
            defaultInstance!!.preferenceHelper!!.serverID
        )
        fbEventParams.putString(
            "role_id",
            defaultInstance!!.preferenceHelper!!.roleID
        )
        fbEventParams.putString(
            "role_name",
            defaultInstance!!.preferenceHelper!!.roleName
        )
        defaultInstance!!.fbLogger!!.logEvent("vtc_role_login", appEventParams)
        // Only the non-GTM branch sends fbEventParams and calls sendDataToVTCServer; in GTM mode
        // Firebase gets the getBundleAppsFlyer bundle instead.
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_role_login", Utils.getBundleAppsFlyer(
                    appContext, "vtc_role_login", ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_role_login", fbEventParams)
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                "vtc_role_login",
                onSendDataToVTCSuccess(), onSendDataToVTCError(),
                false, eventParams
            )
        }
    }

    /**
     * send achieved levels to Onesignal server
     *
     * @param level number of level
     */
    private fun requestDataOnesignalLevelTask(context: Context?, level: Int) {
        // execute() starts the AsyncTask with its default executor; AsyncTask expects execute to
        // be called from the main thread.
        OnesignalLevelTask(
            context,
            level
        ).execute()
    }

    /**
     * send total money purchase of user to Onesignal server
     *
     * @param totalMoney total money purchased by the user
     * @param last_paid  time of sending, in seconds
     */
    private fun requestDataOnesignalTotalMoneyTask(
        context: Context?, totalMoney: Long,
        last_paid: Long
    ) {
        // Same pattern as the level task, carrying the total amount and the seconds value from
        // sendTotalMoneyPurchaseOfUser.
        OnesignalTotalMoneyTask(
            context,
            totalMoney,
            last_paid
        ).execute()
    }

    /**
     * send purchase user / send total money purchase of user to Onesignal server
     *
     * @param totalMoney send totalmoney purchase from server to userOnesignal
     */
    fun sendTotalMoneyPurchaseOfUser(totalMoney: Long) {
        Log.i(TAG, "sendTotalMoneyPurchaseOfUser")
        // Dividing the millisecond clock by 1000 drops the remainder, giving whole seconds as the
        // parameter doc describes: 12999 becomes 12.
        val last_paid = Utils.getLocalTime() / 1000
        requestDataOnesignalTotalMoneyTask(
            appContext!!,
            totalMoney,
            last_paid
        )
    }

    /**
     * send achieved levels to server
     *
     * @param af_level level number
     */
    fun trackLevelAchieved(af_level: Int?) {
        Log.i(TAG, "trackRoleLogin")
        // A null level is sent as 0 to every target below, including the Onesignal task.
        val newLevel = af_level ?: 0
        requestDataOnesignalLevelTask(appContext!!, newLevel)
        // The custom event carries the level together with the stored server, role id and role
        // name; the af_level_achieved event below carries only the level.
        val eventParams = HashMap<String, Any?>()
        eventParams["role_level"] = newLevel
        eventParams["server_id"] = defaultInstance!!.preferenceHelper!!.serverID
        eventParams["role_id"] = defaultInstance!!.preferenceHelper!!.roleID
        eventParams["role_name"] = defaultInstance!!.preferenceHelper!!.roleName
        AppsFlyerLib.getInstance()
            .logEvent(appContext, "vtc_level_achieved", eventParams)
        val afEventParams = HashMap<String, Any>()
        afEventParams["af_level"] = newLevel
        AppsFlyerLib.getInstance()
            .logEvent(appContext, "af_level_achieved", afEventParams)
        // Facebook gets two events: vtc_level_achieved with the role fields, and
        // fb_mobile_level_achieved with just fb_level.
        val appEventParams = Bundle()
        appEventParams.putInt("role_level", newLevel)
        appEventParams.putString(
            "server_id",
            defaultInstance!!.preferenceHelper!!.serverID
        )
        appEventParams.putString(
            "role_id",
            defaultInstance!!.preferenceHelper!!.roleID
        )
        appEventParams.putString(
            "role_name",
            defaultInstance!!.preferenceHelper!!.roleName
        )
        defaultInstance!!.fbLogger!!.logEvent("vtc_level_achieved", appEventParams)
        val fbParams = Bundle()
        fbParams.putInt("fb_level", newLevel)
        defaultInstance!!.fbLogger!!.logEvent("fb_mobile_level_achieved", fbParams)
        val firebaseParams = Bundle()
        // Firebase's standard LEVEL_UP event is logged in both modes; only the custom
        // vtc_level_achieved event depends on useGTM.
        firebaseParams.putInt(FirebaseAnalytics.Param.LEVEL, newLevel)
        firebaseParams.putString(
            "role_name",
            defaultInstance!!.preferenceHelper!!.roleName
        )
        defaultInstance!!.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LEVEL_UP, firebaseParams)
        // In GTM mode the custom event goes to Firebase with the getBundleAppsFlyer bundle and the
        // server is not called; otherwise Firebase gets appEventParams and the map goes to the
        // server.
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_level_achieved", Utils.getBundleAppsFlyer(
                    appContext, "vtc_level_achieved", ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_level_achieved",
                appEventParams
            )
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                "vtc_level_achieved",
                onSendDataToVTCSuccess(), onSendDataToVTCError(),
                false, eventParams
            )
        }
    }

    /**
     * send spent credits to server
     *
     * @param af_price   price of item
     * @param af_content content of item
     */
    fun trackSpentVirtualCurrency(af_price: Int, af_content: String?) {
        Log.i(TAG, "trackSpentVirtualCurrency")
        // TextUtils.isEmpty treats null as empty, so af_content!! runs only for non-empty text,
        // and both null and "" become "".
        val content =
            if (TextUtils.isEmpty(af_content)) "" else af_content!!
        val eventParams = HashMap<String, Any?>()
        // The price goes out as an Int in the map and as putInt in the bundles, with no currency
        // attached.
        eventParams["price"] = af_price
        eventParams["content"] = content
        eventParams["server_id"] = defaultInstance!!.preferenceHelper!!.serverID
        eventParams["role_id"] = defaultInstance!!.preferenceHelper!!.roleID
        eventParams["role_name"] = defaultInstance!!.preferenceHelper!!.roleName
        AppsFlyerLib.getInstance()
            .logEvent(appContext, "vtc_spent_virtual_currency", eventParams)
        val afEventParams = HashMap<String, Any>()
        afEventParams["af_price"] = af_price
        afEventParams["af_content"] = content
        AppsFlyerLib.getInstance()
            .logEvent(appContext, "af_spent_credits", afEventParams)
        val appEventParams = Bundle()
        appEventParams.putInt("price", af_price)
        appEventParams.putString("content", content)
        appEventParams.putString(
            "server_id",
            defaultInstance!!.preferenceHelper!!.serverID
        )
        appEventParams.putString(
            "role_id",
            defaultInstance!!.preferenceHelper!!.roleID
        )
        appEventParams.putString(
            "role_name",
            defaultInstance!!.preferenceHelper!!.roleName
        )
        defaultInstance!!.fbLogger!!.logEvent("vtc_spent_virtual_currency", appEventParams)
        val fbParams = Bundle()
        fbParams.putString("fb_content", content)
        // The price also goes under the _valueToSum key, next to fb_content, in the
        // fb_mobile_spent_credits event.
        fbParams.putInt("_valueToSum", af_price)
        defaultInstance!!.fbLogger!!.logEvent("fb_mobile_spent_credits", fbParams)
        val params = Bundle()
        params.putInt("price", af_price)
        params.putString("content", content)
        // Firebase's spend_virtual_currency event carries only price and content and is logged in
        // both modes, ahead of the useGTM branch.
        defaultInstance!!.mFirebaseAnalytics!!.logEvent(
            "spend_virtual_currency",
            params
        )
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_spent_virtual_currency", Utils.getBundleAppsFlyer(
                    appContext, "vtc_spent_virtual_currency", ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_spent_virtual_currency",
                appEventParams
            )
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                "vtc_spent_virtual_currency",
                onSendDataToVTCSuccess(), onSendDataToVTCError(),
                false, eventParams
            )
        }
    }

    /**
     * Copies each entry with value.toString(), so types are lost: {"level": 5} becomes the text
     * "5". A null map gives an empty Bundle.
     */
    private fun convertMapToBundle(dataHashMap: HashMap<String, Any>?): Bundle {
        val params = Bundle()
        if (dataHashMap != null) {
            for ((key, value) in dataHashMap) {
                params.putString(key, value.toString())
            }
        }
        return params
    }

    /**
     * Sends each event name at most once: the name itself is the preference key, the flag is set
     * to false before anything is sent, and later calls only log that the event was already sent.
     */
    private fun sentEventToServer(context: Context, eventName: String) {
        Log.i(TAG, "sentEventToServer")
        val isFirstCall = SharedPrefHelper.readBoolean(context, eventName, true)
        if (isFirstCall) {
            SharedPrefHelper.writeBoolean(context, eventName, false)
            val eventParams = HashMap<String, Any?>()
            // Reads account_id through a helper taken from the given context; only three event
            // names actually send it.
            val preferenceHelper = SplayPrefHelper.getInstance(context)!!
            eventParams["account_id"] = preferenceHelper.userId
            // Create-role, load-role and load-server-list send account_id to AppsFlyer; the other
            // names send null parameters, and Facebook gets no parameters for any of them.
            if (VTC_COMPLETE_CREATE_ROLE == eventName || VTC_COMPLETE_LOAD_ROLE == eventName || VTC_COMPLETE_LOAD_SERVER_LIST == eventName) {
                AppsFlyerLib.getInstance()
                    .logEvent(appContext, eventName, eventParams)
            } else {
                AppsFlyerLib.getInstance()
                    .logEvent(appContext, eventName, null)
            }
            defaultInstance!!.fbLogger!!.logEvent(eventName, null)
            // The first-update event also sends af_update through mAppsFlyerLib, which init sets,
            // using the Facebook SDK's application context that trackFBInstall sets up.
            if (VTC_COMPLETE_FIRST_UPDATE == eventName) {
                Log.i(TAG, "send event af_update")
                mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "af_update", null)
            }
            // In GTM mode only Firebase gets the event, with the getBundleAppsFlyer bundle;
            // otherwise Firebase gets it with no parameters and sendDataToVTCServer is called with
            // a null map.
            if (defaultInstance!!.preferenceHelper!!.useGTM) {
                defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                    eventName,
                    Utils.getBundleAppsFlyer(appContext, eventName, "")
                )
            } else {
                defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, null)
                defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                    eventName, onSendDataToVTCSuccess(),
                    onSendDataToVTCError(),
                    false, null
                )
            }
        } else {
            Log.i(TAG, "$eventName have been called one time")
        }
    }

    /**
     * Asks Play for review info, then starts the review flow on appContext rather than on the
     * given context; a null context throws at context!! before any request is made.
     */
    fun rateApp(context: Context?, onrateappListener: OnrateappListener) {
        Log.i(TAG, "rateApp")
        val reviewManager = ReviewManagerFactory.create(context!!)
        val request: Task<*> = reviewManager.requestReviewFlow()
        // The outer listener runs when the review-info request ends: failure goes to onError,
        // success goes on to launching the flow.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The Task is typed with a wildcard, so its result is cast to ReviewInfo before it
                // is passed to launchReviewFlow.
                val reviewInfo =
                    task.result as ReviewInfo
                val flow: Task<*> = reviewManager.launchReviewFlow(
                    appContext!!, reviewInfo
                )
                // onSuccess is called once the launch task completes, whether or not that task
                // succeeded; the callback does not report whether a review was left.
                flow.addOnCompleteListener {
                    Log.i(TAG, "rateApp success")
                    onrateappListener.onSuccess("rateApp success")
                }
            } else {
                Log.i(TAG, "rateApp failed")
                onrateappListener.onError("rateApp failed")
            }
        }
    }

    /**
     * get saved device id
     *
     * @param context is args
     * @return deviceId
     */
    fun getDeviceID(context: Context?): String {
        // A null context gives empty text; a missing stored id is generated and stored first.
        return Utils.getDeviceId(context)
    }

    fun setEnableLog(enableLog: Boolean) {
        // Requires init to have set preferenceHelper; onGetConfigSuccess calls this with the
        // configuration's isShowLog value.
        preferenceHelper!!.enableLogging = enableLog
    }

    /**
     * save apiKey
     *
     * @param apiKey is args
     */
    fun setApiKeyPreference(apiKey: String?) {
        // A null key is stored as empty text, with a warning, so the preference is overwritten in
        // both cases.
        if (apiKey != null) {
            preferenceHelper!!.apiKey = apiKey
        } else {
            preferenceHelper!!.apiKey = ""
            Log.w(TAG, "apiKey is null")
        }
    }

    /**
     * save SandboxApiKey
     *
     * @param sandboxApiKey is args
     */
    fun setSandboxApiKeyPreference(sandboxApiKey: String?) {
        // Same as setApiKeyPreference: null becomes empty text and a warning is logged.
        if (sandboxApiKey != null) {
            preferenceHelper!!.sandboxApiKey = sandboxApiKey
        } else {
            preferenceHelper!!.sandboxApiKey = ""
            Log.w(TAG, "SandboxApiKey is null")
        }
    }

    /**
     * save serverId
     *
     * @param serverID is args
     */
    fun setServerIDPreference(serverID: String) {
        // Empty input is stored as "" and logs a warning, so the server id kept from an earlier
        // role is replaced either way.
        if (!TextUtils.isEmpty(serverID)) {
            preferenceHelper!!.serverID = serverID
        } else {
            preferenceHelper!!.serverID = ""
            Log.w(TAG, "serverID do not exist")
        }
    }

    /**
     * save roleId
     *
     * @param roleID is args
     */
    fun setRoleIDPreference(roleID: String) {
        // Same rule as setServerIDPreference: empty input overwrites the stored role id with "".
        if (!TextUtils.isEmpty(roleID)) {
            preferenceHelper!!.roleID = roleID
        } else {
            preferenceHelper!!.roleID = ""
            Log.w(TAG, "roleID do not exist")
        }
    }

    /**
     * save roleName
     *
     * @param roleName is args
     */
    fun setRoleNamePreference(roleName: String) {
        // Same rule again for the role name; TextUtils.isEmpty treats "" as missing.
        if (!TextUtils.isEmpty(roleName)) preferenceHelper!!.roleName =
            roleName else {
            preferenceHelper!!.roleName = ""
            Log.w(TAG, "roleName is null")
        }
    }

    /**
     * save serviceId
     *
     * @param serviceId is args
     */
    fun setServiceIDPreference(serviceId: Long) {
        // 0 matches SERVICEID_DEFAULT, which makes the banner and in-game button methods do
        // nothing.
        preferenceHelper!!.serviceId = serviceId
    }

    /**
     * save clientIp
     *
     * @param clientIp is args
     */
    fun setClientIp(clientIp: String) {
        Log.i(TAG, "setClientIp = $clientIp")
        // Unlike the other setters, this one checks preferenceHelper and logs an error instead of
        // throwing when init has not run.
        if (preferenceHelper != null) {
            preferenceHelper!!.clientIp = clientIp
        } else {
            Log.e(TAG, "preferenceHelper null")
        }
    }

    /**
     * load button ingame status
     */
    private fun setStatusIngameButton() {
        // Sends the stored serviceId with the app-config request, so onGetConfigSuccess calls this
        // only after setServiceIDPreference; the reply is parsed by SplayHelper.parseJsonGetConfig
        // in onSuccessRequestIngameButton.
        defaultInstance!!.nwHelper!!.requestConfigApp(
            preferenceHelper!!.serviceId,
            onSuccessRequestIngameButton(),
            onFailedRequestIngameButton()
        )
    }

    /**
     * Without a network connection it only shows a toast; with one, it goes straight to
     * savedUserServer when configuration is set, or runs init again and retries after a delay.
     */
    fun showLoginForm() {
        Log.i(TAG, "#showLoginForm")
        if (Utils.isNetworkAvailable(appContext)) {
            // Both configuration listeners assign configuration, so null here means that no reply
            // has been handled yet, that config() skipped the request for lack of network, or that
            // the error-path fallback threw.
            if (configuration == null) {
                Log.i(TAG, "call again method init")
                // init replaces appContext and the helpers, reopens the progress dialog and sends
                // a new configuration request; trackFirstOpen inside it does nothing once the
                // first-open marker is stored.
                init(
                    appContext!!, defaultInstance!!.apiKey,
                    defaultInstance!!.sandboxApiKey
                )
                // Gives the config request 3 s to answer after re-running init, without blocking the
                // main thread that its reply is delivered on. savedUserServer then checks
                // configuration again and broadcasts the login error if it is still null.
                Handler(Looper.getMainLooper()).postDelayed({ savedUserServer() }, 3000L)
                return
            }
            savedUserServer()
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(
                appContext,
                appContext!!.getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * log in to Facebook with read permissions and report the result to the listener
     *
     * @param context is argument
     * @param listener is callback
     */
    @Throws(Throwable::class)
    fun inviteFacebook(
        context: Context?,
        listener: OnInviteFacebookListener
    ) {
        // The new CallbackManager goes into the companion field so that handleActivityResult can
        // forward this login's result; the host Activity must pass its onActivityResult to
        // handleActivityResult, or the callback never runs.
        mFbCallBackManager = CallbackManager.Factory.create()
        // Logging out first clears the current Facebook login, so the read-permission login below
        // asks again instead of reusing an existing session.
        LoginManager.getInstance().logOut()
        LoginManager.getInstance()
            .registerCallback(
                mFbCallBackManager,
                InviteFacebookCallback(context!!, listener)
            )
        // context must be an Activity: any other Context makes the cast throw ClassCastException,
        // which leaves this method because of the @Throws declaration.
        LoginManager.getInstance().logInWithReadPermissions(
            context as Activity, mutableListOf("email", "public_profile")
        )
    }

    /**
     * share a link on Facebook
     *
     * @param contentLink is URL link of content
     * @param ctx is argument
     * @param listener is callback
     */
    fun postFacebook(
        contentLink: String?, ctx: Context?,
        listener: OnPostFacebookListener?
    ) {
        // Every exception, including the Activity cast and Uri.parse on a null link, is caught and
        // passed to listener.onError; when canShow is false nothing is shown and the listener is
        // not called.
        try {
            // Replaces any CallbackManager from inviteFacebook, so only the most recent Facebook
            // action gets results through handleActivityResult.
            mFbCallBackManager = CallbackManager.Factory.create()
            val shareDialog = ShareDialog(ctx as Activity)
            shareDialog.registerCallback(
                mFbCallBackManager!!,
                PostFacebookCallback(listener)
            )
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val linkContent = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(contentLink))
                    .build()
                shareDialog.show(linkContent)
            }
        } catch (ex: Exception) {
            listener?.onError("Exception " + ex.message)
        }
    }

    /**
     * show IngameButton dialog
     */
    fun showIngameButtonActivity() {
        // Shows the dialog only when the stored ingameButton flag is true and a service id has
        // been stored; otherwise it just logs the flag.
        logger!!.debug(TAG, "showIngameButtonActivity")
        Log.i(TAG, "showIngameButtonActivity")
        if (defaultInstance!!.preferenceHelper!!.ingameButton &&
            defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT
        ) {
            Utils.showDialog(
                "frag_show_ingame_button",
                appContext!!
            )
        } else {
            Log.e(
                TAG, "showIngameButtonActivity - ingameButton = "
                        + defaultInstance!!.preferenceHelper!!.ingameButton
            )
        }
    }

    /**
     * show BannerWeb when login complete
     */
    fun showImageActivityWhenLogin() {
        Log.i(TAG, "showImageActivityWhenLogin")
        // serviceId is written only by setServiceIDPreference in onGetConfigSuccess; while it is
        // still 0, no banner is requested and the banner state is left unchanged.
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            // type_banner and isShowDialog are companion fields. They must be set before the
            // request because onSuccessBanner reads them when the response arrives.
            type_banner = "popup"
            isShowDialog = true
            Log.i(TAG, "showImageActivityWhenLogin - 2")
            requestDataBanner()
        }
    }

    /**
     * show BannerWeb when call function
     */
    fun showImageActivityWhenCall() {
        // Same as the login variant, but "trigger-banner" makes onSuccessBanner open
        // frag_show_image_call instead of frag_show_image_login.
        Log.i(TAG, "showImageActivityWhenCall")
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            type_banner = "trigger-banner"
            isShowDialog = true
            Log.i(TAG, "showImageActivityWhenCall - 2")
            requestDataBanner()
        }
    }

    /**
     * currently has no effect
     *
     * @param isUseFloatButton is boolean
     */
    fun setUseSDKButton(isUseFloatButton: Boolean) {
    }

    /**
     * Looks the account up by the stored userName (null makes the !! throw); onCheckInfoSuccess
     * then opens a deletion screen chosen by whether the account has a password.
     */
    fun deleteUser() {
        if (Utils.isNetworkAvailable(appContext)) {
            Log.i(TAG, "deleteUser")
            nwHelper!!.checkUserInfo(
                TAG, preferenceHelper!!.userName!!,
                onCheckInfoSuccess(), onCheckInfoError()
            )
        } else {
            Toast.makeText(
                appContext,
                appContext!!.getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Both banner entry points come through here; the response is read by onSuccessBanner using
     * the companion's type_banner and isShowDialog.
     */
    private fun requestDataBanner() {
        Log.i(TAG, "requestDataBanner")
        defaultInstance!!.nwHelper!!.requestDataBanner(
            preferenceHelper!!.serviceId,
            onSuccessBanner(),
            onFailedBanner()
        )
    }

    /**
     * Acts only while isShowDialog is set and clears it at once, so a second response shows
     * nothing until another show call sets it again. Banners are then filtered by per-user flags
     * that are reset once a day.
     */
    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessTinTuc = $response")
            if (isShowDialog) {
                isShowDialog = false
                Log.i(TAG, "type_banner - $type_banner")
                // Parses the banners matching the current type_banner; an empty list ends the
                // handler with no dialog.
                val listUrlThongBao = SplayHelper.parseJsonObjectListUrlShowImage(
                    type_banner, response
                )
                if (listUrlThongBao.size > 0) {
                    Log.i(TAG, "listUrlThongBao = " + listUrlThongBao.size)
                    val listItem =
                        ArrayList<Banner>()
                    // The key userId + "_KEY_TIMER" holds the date of the last reset; when it
                    // differs from today's date, today's date is stored and the flag of every
                    // banner in this response is set back to 0.
                    if (!TextUtils.equals(
                            SharedPrefHelper.readString(
                                appContext,
                                preferenceHelper!!.userId + "_KEY_TIMER", ""
                            ),
                            Utils.getDate(Utils.getLocalTime())
                        )
                    ) {
                        SharedPrefHelper.writeString(
                            appContext!!,
                            preferenceHelper!!.userId + "_KEY_TIMER", Utils.getDate(Utils.getLocalTime())
                        )
                        for (item in listUrlThongBao) {
                            // Each banner's flag key is the user id, "_" and the banner id: user
                            // "42" with banner 7 uses "42_7".
                            SharedPrefHelper.writeInteger(
                                appContext!!,
                                preferenceHelper!!.userId + "_" + item.id, 0
                            )
                        }
                    }
                    for (item in listUrlThongBao) {
                        Log.i(
                            TAG,
                            "vao 1 " + preferenceHelper!!.userId + "_" + item.id
                        )
                        // Only banners whose flag reads 0 are kept; a banner whose stored value is
                        // anything else is skipped for this response.
                        if (0 == SharedPrefHelper.readInteger(
                                appContext,
                                preferenceHelper!!.userId + "_" + item.id, 0
                            )
                        ) {
                            listItem.add(item)
                            Log.i(TAG, "vao 2 ")
                        }
                    }
                    Log.i(TAG, "listItem = " + listItem.size)
                    // listItem is used only to decide whether to open a dialog; the dialog
                    // fragment is picked by name from type_banner, and a type that is neither
                    // value shows nothing.
                    if (listItem.isNotEmpty()) {
                        when (type_banner) {
                            "trigger-banner" -> {
                                Utils.showDialog(
                                    "frag_show_image_call",
                                    appContext!!
                                )
                            }
                            "popup" -> {
                                Utils.showDialog(
                                    "frag_show_image_login",
                                    appContext!!
                                )
                            }
                        }
                    } else {
                        Log.i(TAG, "---------------------")
                    }
                }
            }
        }
    }

    /**
     * Banner request failures are only logged: no retry, and isShowDialog stays set until the next
     * successful response.
     */
    private fun onFailedBanner(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e(
                TAG,
                "onFailedTinTuc = $error"
            )
        }
    }

    /**
     * purchase items in application
     *
     * @param productId product id
     * @param orderId   order id
     */
    fun buyInAppItem(productId: String, orderId: String) {
        // Logs the product and order ids through the SDK logger at error level.
        logger!!.error("IAP", "$productId--$orderId")
        // accountType 1 gets DialogManager.showGuestLoginPaymentDialog; any other value opens
        // AuthenActivity on frag_payment with the order and product ids as extras, started from
        // appContext.
        if (preferenceHelper!!.accountType != 1) {
            val authen = Intent(appContext, AuthenActivity::class.java)
            val extras = Bundle()
            extras.putString("fragment_name", "frag_payment")
            extras.putString("order_id", orderId)
            extras.putString("product_id", productId)
            authen.putExtras(extras)
            appContext!!.startActivity(authen)
        } else {
            DialogManager.showGuestLoginPaymentDialog(
                appContext!!, BuyInAppItemDialogClick()
            )
        }
    }

    /**
     * send getConfig to server at start up method
     */
    private fun config() {
        // Sends the remote configuration request once per init; without a network connection it
        // shows a toast and configuration keeps whatever value it had.
        Log.i(TAG, "#getConfig")
        if (Utils.isNetworkAvailable(appContext)) {
            // An exception while building the request is only printed, and no listener then runs,
            // so configuration keeps its old value.
            try {
                nwHelper!!.getRemoteConfiguration(
                    onGetConfigSuccess(),
                    onGetConfigError()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(
                appContext,
                appContext!!.getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Accepts the configuration only when status is true and error_code is 0; optBoolean gives
     * false for a missing status, so a reply without it counts as an error.
     */
    private fun onGetConfigSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i(TAG, "onGetConfigSuccess = $response")
                logger!!.info(TAG, response.toString())
                closeDialog()
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    if (!TextUtils.isEmpty(response.toString())) {
                        // The accepted reply is encrypted and stored under "config.sdk";
                        // onGetConfigError decrypts it as the fallback when a later request fails.
                        Utils.encrypt(
                            response.toString(), "config.sdk", appContext
                        )
                        AnalyticsHelper.sendEvent(
                            "api_get_config",
                            "success", "success"
                        )
                        // Stores the parsed configuration, then writes the keys, logging flag,
                        // service id and client ip taken from it into preferences.
                        configuration = SplayConfig.parseConfiguration(
                            response, appContext!!
                        )
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                        setEnableLog(configuration!!.isShowLog)
                        setServiceIDPreference(configuration!!.serviceId)
                        setClientIp(configuration!!.clientIp)
                        // Must come after setServiceIDPreference, because the in-game button
                        // request reads the service id stored just above.
                        setStatusIngameButton()
                    }
                } else {
                    // On an error status configuration is left unchanged, and only the
                    // standardized server message is reported to analytics.
                    val message = response.optString("message")
                    val errorMsg = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent(
                        "api_get_config",
                        "error",
                        errorMsg
                    )
                }
            }
        }
    }

    /**
     * On a network failure it reports the cause to analytics, then sets configuration from the
     * stored "config.sdk" copy, or from a default that offers only the LOGIN_SCOIN method.
     */
    private fun onGetConfigError(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Log.i(TAG, "onGetConfigError")
                if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                    val errorMsg = Utils.standardizeLog("" + error.cause!!.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_get_config",
                        "connection_error", errorMsg
                    )
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_get_config",
                        "connection_error", "connection_error"
                    )
                }
                // Closes the progress dialog before the fallback, so the dialog does not stay up
                // while the cached copy is read.
                closeDialog()
                try {
                    val data = Utils.decrypt("config.sdk", appContext)
                    // Data that is empty or null means no earlier reply was stored, so the default
                    // configuration below is built instead.
                    if (!TextUtils.isEmpty(data) && data != null) {
                        val jsonObject = JSONObject(data)
                        configuration = SplayConfig.parseConfiguration(
                            jsonObject, appContext!!
                        )
                        // Unlike the success path, neither fallback branch stores the logging
                        // flag, service id or client ip, or requests the in-game button
                        // configuration.
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    } else {
                        // The default configuration offers only LOGIN_SCOIN as its login method.
                        configuration = SplayConfig()
                        val loginMethods = ArrayList<String>()
                        loginMethods.add("LOGIN_SCOIN")
                        configuration!!.loginMethods = loginMethods
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * logout account from SDK and show login screen
     *
     * @param isShowLogin boolean true or false
     */
    fun logout(isShowLogin: Boolean) {
        // Signs out of Facebook and Google on the device before anything else, so both sign-outs
        // happen whatever the server logout returns.
        Log.i(TAG, "isShowLogin = $isShowLogin")
        val userId = preferenceHelper!!.userId
        LoginManager.getInstance().logOut()
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        val mGoogleSignInClient = GoogleSignIn.getClient(appContext!!, gso)
        mGoogleSignInClient.signOut()
        // With no stored userId the server call is skipped and com.splay.logout.success is
        // broadcast at once; preferences are not cleared and isShowLogin is ignored in that case.
        if (!TextUtils.isEmpty(userId)) {
            // logoutSuccess gets appContext as its context; it later casts that context to
            // Activity to open the login screen.
            nwHelper!!.logout(
                userId,
                logoutSuccess(
                    isShowLogin, appContext!!
                ), logoutError()
            )
        } else {
            Log.i(TAG, "isShowLogin-sendBroadcast ")
            val logoutSuccess = Intent("com.splay.logout.success")
            LocalBroadcastManager.getInstance(appContext!!)
                .sendBroadcast(logoutSuccess)
        }
    }

    /**
     * initialization for Crashlytic
     *
     * @param context is argument
     */
    fun initCrashlytic(context: Context?) {
        // Turns on Crashlytics collection through the FirebaseCrashlytics instance; an exception
        // is only logged.
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
        } catch (e: Exception) {
            Log.e(TAG, "Crashlytic Init: " + e.message)
        }
    }

    /**
     * Order matters: the Facebook SDK is started and the app activated first, then the manifest is
     * read for the Facebook app id, the Google Ads id and useGTM. An exception anywhere skips the
     * remaining steps, so useGTM can keep its earlier stored value.
     */
    private fun trackFBInstall(context: Context) {
        try {
            FacebookSdk.sdkInitialize(context)
            AppEventsLogger.activateApp(appContext!!.application)
            trackFacebookApplicationId(context)
            trackGoogleAds(context)
            useGTM(context)
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
    }

    /**
     * save the Facebook application id from manifest meta-data
     *
     * @param context
     */
    private fun trackFacebookApplicationId(context: Context) {
        // Stores the Facebook application id from the manifest meta-data only when it is
        // non-empty; a missing entry leaves the earlier stored value in place.
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val applicationId =
                    bundle.getString("com.facebook.sdk.ApplicationId")
                if (!TextUtils.isEmpty(applicationId)) {
                    Log.i(TAG, "" + applicationId)
                    defaultInstance!!.preferenceHelper!!.facebookApplicationId =
                        applicationId
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
    }

    private fun trackIngameButton(context: Context) {
    }

    private fun onFailedRequestIngameButton(): Response.ErrorListener {
        return FailedRequestErrorListener()
    }

    /**
     * Hands the whole reply to SplayHelper.parseJsonGetConfig; parse errors are logged and not
     * passed on.
     */
    private fun onSuccessRequestIngameButton(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessRequestIngameButton = $response")
            try {
                SplayHelper.parseJsonGetConfig(appContext!!, response)
            } catch (ex: Exception) {
                Log.e(
                    TAG, "onSuccessRequestIngameButton - Exception = "
                            + ex.message
                )
            }
        }
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so a manifest without useGTM turns GTM
     * mode off; the value read decides, for every tracking method, whether the server is called.
     */
    private fun useGTM(context: Context) {
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                // Read on each init, so changing the manifest value takes effect the next time
                // init runs.
                val useGTM = bundle.getBoolean("useGTM")
                defaultInstance!!.preferenceHelper!!.useGTM = useGTM
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
    }

    /**
     * save the Google Ads application id from manifest meta-data
     *
     * @param context
     */
    private fun trackGoogleAds(context: Context) {
        // Unlike the Facebook id, this is stored even when the key is missing, so googleAds can be
        // set to null.
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val googleAppId =
                    bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
                defaultInstance!!.preferenceHelper!!.googleAds = googleAppId
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
    }

    /**
     * getting saved account of user
     */
    private fun savedUserServer() {
        // With no configuration it broadcasts com.splay.login.error with a Client_Error message
        // and shows a toast; otherwise checkDevice decides between login success, a dialog and the
        // login screen.
        Log.i(TAG, "#getSavedUserServer")
        try {
            if (configuration == null) {
                Log.i(
                    TAG, "#getSavedUserServer - configuration is null"
                )
                val error = Intent("com.splay.login.error")
                val extras = Bundle()
                extras.putString(
                    "com.splay.gamesdk.error",
                    "Client_Error: configuration is null"
                )
                error.putExtras(extras)
                LocalBroadcastManager.getInstance(appContext!!)
                    .sendBroadcast(error)
                Toast.makeText(
                    appContext,
                    appContext!!.getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Log.i(TAG, "#getSavedUserServer - checkDevice")
                nwHelper!!.checkDevice(
                    checkDeviceSuccessListener(),
                    checkDeviceErrorListener()
                )
            }
        } catch (e: Exception) {
            // If the block above throws, a loading dialog is shown on the UI thread (unless the
            // Activity is finishing) and checkDevice is called again; closeDialog in both
            // checkDevice listeners dismisses it.
            if (!appContext!!.isFinishing) {
                dialog = ProgressDialog(appContext!!)
                dialog!!.setMessage(appContext!!.getString(R.string.loading))
                appContext!!.runOnUiThread(Runnable { dialog!!.show() })
            }
            nwHelper!!.checkDevice(
                checkDeviceSuccessListener(),
                checkDeviceErrorListener()
            )
        }
    }

    /**
     * Runs when the device check returns, whatever its status: it first records the load-SDK event
     * (sent once per install) and closes the progress dialog.
     */
    private fun checkDeviceSuccessListener(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i(TAG, "checkDevice response received")
                logger!!.info(TAG, response.toString())
                trackEvent(appContext!!, VTC_COMPLETE_LOAD_SDK)
                closeDialog()
                try {
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    // Only status true with error_code 0 restores a session; any other status
                    // clears preferences, and then shows either the locked-account dialog or the
                    // login screen.
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent(
                            "api_check_device",
                            "success", "success"
                        )
                        val session = SplaySession.deserialize(response)!!
                        if (session != null) {
                            // The session is stored before the purchase request, which reads the
                            // access token back from preferences.
                            preferenceHelper!!.setSession(session)
                            // Web purchases are fetched for every restored session, before the
                            // account-type branch, so both account types get their purchases
                            // logged.
                            nwHelper!!.getWebPurchase(
                                TAG, preferenceHelper!!
                                    .accessToken, onGetPurchaseSuccess(),
                                onGetPurchaseError()
                            )
                            // accountType 0 is broadcast as logged in right away; any other type
                            // first gets the guest reminder dialog, which handles the session
                            // through GuestAccountDialogClick.
                            if (session.accountType == 0) {
                                val loginSuccess = Intent(
                                    "com.splay.login.success"
                                )
                                val extras = Bundle()
                                // The email is blanked on the session object just before it goes
                                // into the broadcast extras; setSession has already been called
                                // with it.
                                session.email = ""
                                extras.putParcelable("com.valraren.gamesdk.user", session)
                                loginSuccess.putExtras(extras)
                                LocalBroadcastManager
                                    .getInstance(appContext!!)
                                    .sendBroadcast(loginSuccess)
                                Utils.showWelcomeMessage(
                                    appContext,
                                    session.userName
                                )
                            } else {
                                AnalyticsHelper.sendEvent(
                                    "guest_account_dialog",
                                    "click",
                                    "show"
                                )
                                DialogManager.showGuestLoginRemindDialog(
                                    appContext,
                                    GuestAccountDialogClick(session)
                                )
                            }
                        }
                    } else {
                        when (errorCode) {
                            // account is locked
                            Constants.ERROR_CODE_LOCKED_ACCOUNT -> {
                                AnalyticsHelper.sendEvent(
                                    "api_check_device",
                                    "error",
                                    "error: -48"
                                )
                                // Clears the stored session before the locked-account dialog,
                                // which gets the server message and a click handler tied to this
                                // SDK object.
                                preferenceHelper!!.clear()
                                DialogManager.showLockedAccountDialog(
                                    appContext,
                                    response.optString("message"),
                                    LockedAccountDialogClick(this@SplayGameSDK)
                                )
                            }
                            else -> {
                                AnalyticsHelper.sendEvent(
                                    "api_check_device",
                                    "error",
                                    "error: $errorCode"
                                )
                                // Any other error code clears the stored session and starts the
                                // login screen for result, passing the configured login methods.
                                preferenceHelper!!.clear()
                                val authen = Intent(
                                    appContext, AuthenActivity::class.java
                                )
                                val extras = Bundle()
                                // The cast requires loginMethods to be an ArrayList; any other
                                // List type throws here, and the catch below reports it to
                                // analytics.
                                extras.putStringArrayList(
                                    "com.valraren.gamesdk.login.methods", configuration!!
                                        .loginMethods as ArrayList<String?>
                                )
                                authen.putExtras(extras)
                                // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses an AuthenActivity
                                // already on top instead of stacking another; RC_REQUEST_LOGIN
                                // lets handleActivityResult turn a cancel into a broadcast.
                                authen.addFlags(
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                )
                                appContext!!.startActivityForResult(authen, Constants.RC_REQUEST_LOGIN)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions with empty messages are printed but not reported to analytics.
                    if (!TextUtils.isEmpty(e.message)) {
                        val errorMsg = Utils.standardizeLog("" + e.message)!!
                        AnalyticsHelper.sendEvent(
                            "api_check_device",
                            "error",
                            errorMsg
                        )
                    }
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A failed device check is handled like a logged-out device: the cause goes to analytics,
     * preferences are cleared, the load-SDK event is recorded and the login screen is started for
     * result.
     */
    private fun checkDeviceErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                val errorMsg = Utils.standardizeLog(error.cause!!.message)!!
                AnalyticsHelper.sendEvent(
                    "api_check_device",
                    "connection_error", errorMsg
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_check_device",
                    "connection_error", "connection_error"
                )
            }
            preferenceHelper!!.clear()
            trackEvent(appContext, VTC_COMPLETE_LOAD_SDK)
            val authen = Intent(
                appContext,
                AuthenActivity::class.java
            )
            val extras = Bundle()
            extras.putStringArrayList(
                "com.valraren.gamesdk.login.methods", configuration!!
                    .loginMethods as ArrayList<String?>
            )
            authen.putExtras(extras)
            authen.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            appContext!!.startActivityForResult(
                authen,
                Constants.RC_REQUEST_LOGIN
            )
        }
    }

    /**
     * Built for a known session; a success reply either opens the update-info dialog or broadcasts
     * login success, depending on which contact fields the server holds.
     */
    fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                closeDialog()
                try {
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent(
                            "api_user_info",
                            "success", "success"
                        )
                        // A reply with no data object makes data.optString throw, and the handler
                        // ends in the catch with no dialog and no broadcast.
                        val data = response.optJSONObject("data")
                        val mobile = data.optString("mobile")
                        val email = data.optString("email")
                        val facebookEmail = data.optString("facebook_email")
                        val googleEmail = data.optString("google_email")
                        // && binds tighter than ||, so the dialog opens when mobile is empty, or
                        // when email, facebook_email and google_email are all empty: mobile ""
                        // opens it; mobile "123" with only facebook_email set does not.
                        if (TextUtils.isEmpty(mobile)
                            || TextUtils.isEmpty(email)
                            && TextUtils.isEmpty(facebookEmail)
                            && TextUtils.isEmpty(googleEmail)
                        ) {
                            showDialog(user)
                        } else {
                            val loginSuccess = Intent(
                                "com.splay.login.success"
                            )
                            val extras = Bundle()
                            // As in checkDeviceSuccessListener, the email is blanked before the
                            // session is put into the broadcast.
                            user.email = ""
                            extras.putParcelable("com.valraren.gamesdk.user", user)
                            loginSuccess.putExtras(extras)
                            LocalBroadcastManager
                                .getInstance(appContext!!)
                                .sendBroadcast(loginSuccess)
                            Utils.showWelcomeMessage(
                                appContext,
                                user.userName
                            )
                        }
                    } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                        val message = response.optString("message")
                        val errorMsg = Utils.standardizeLog(message)!!
                        AnalyticsHelper.sendEvent(
                            "api_user_info",
                            "error", errorMsg
                        )
                    }
                } catch (e: Exception) {
                    if (!TextUtils.isEmpty(e.message)) {
                        val errorMsg = Utils.standardizeLog(e.message)!!
                        AnalyticsHelper.sendEvent(
                            "api_user_info",
                            "error", errorMsg
                        )
                    }
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A network failure on the user-info request still counts as logged in: the given session is
     * broadcast and the welcome message shown, without the email being blanked as on the success
     * path.
     */
    fun onGetUserInfoError(user: SplaySession): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                closeDialog()
                if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                    val errorMsg = Utils.standardizeLog(error.cause!!.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "connection_error", errorMsg
                    )
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "connection_error", "connection_error"
                    )
                }
                val loginSuccess = Intent("com.splay.login.success")
                val extras = Bundle()
                extras.putParcelable("com.valraren.gamesdk.user", user)
                loginSuccess.putExtras(extras)
                LocalBroadcastManager.getInstance(
                    appContext!!
                ).sendBroadcast(loginSuccess)
                Utils.showWelcomeMessage(appContext, user.userName)
            }
        }
    }

    /**
     * Succeeds only when "_code" reads as "1" (getString also turns a number into text); a missing
     * "_code" throws, and the catch broadcasts com.splay.logout.error.
     */
    private fun logoutSuccess(
        isShowLogin: Boolean,
        context: Context
    ): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "logoutSuccess = $isShowLogin")
            Log.i(TAG, "logoutSuccess - response.toString()= $response")
            closeDialog()
            try {
                val code = response.getString("_code")
                if ("1" == code) {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "success", "success"
                    )
                    Log.e(
                        "Locale",
                        LocaleManager.getLanguage(context) + ""
                    )
                    // Only the saved language "vi" picks logout_success_vi; any other value,
                    // including none, uses logout_success.
                    if (TextUtils.equals(
                            LocaleManager.getLanguage(context), "vi"
                        )
                    ) {
                        Toast.makeText(context, R.string.logout_success_vi, Toast.LENGTH_LONG)
                            .show()
                    } else {
                        Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG).show()
                    }
                    // Preferences are cleared only on a confirmed logout; a rejected logout below
                    // only toasts the server message and keeps the session.
                    preferenceHelper!!.clear()
                    // When the login screen is requested, context must be an Activity for the cast
                    // below; logoutSuccess is built with appContext, which is one.
                    if (isShowLogin) {
                        val authen = Intent(
                            context,
                            AuthenActivity::class.java
                        )
                        val extras = Bundle()
                        extras.putStringArrayList(
                            "com.valraren.gamesdk.login.methods", configuration!!
                                .loginMethods as ArrayList<String?>
                        )
                        authen.addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                        authen.putExtras(extras)
                        (context as Activity).startActivityForResult(
                            authen,
                            Constants.RC_REQUEST_LOGIN
                        )
                    }
                    // com.splay.logout.success is broadcast after the login screen is started, and
                    // whether or not it was requested.
                    val logoutSuccess = Intent("com.splay.logout.success")
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(logoutSuccess)
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "error", "error: $code"
                    )
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent(
                    "api_log_out",
                    "json_exception", "json_exception"
                )
                val error = Intent("com.splay.logout.error")
                val extras = Bundle()
                extras.putString(
                    "com.splay.gamesdk.error",
                    "Server_Error: " + e.message
                )
                error.putExtras(extras)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(error)
                Log.e(TAG, "logoutSuccess - Exception = " + e.message)
            }
        }
    }

    /**
     * Even when the server cannot be reached, local preferences are cleared, and
     * com.splay.logout.error is broadcast with Network_Error.
     */
    private fun logoutError(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                closeDialog()
                if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                    val errorMsg = Utils.standardizeLog(error.cause!!.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "connection_error", errorMsg
                    )
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "connection_error", "connection_error"
                    )
                }
                preferenceHelper!!.clear()
                val logoutError = Intent("com.splay.logout.error")
                val extras = Bundle()
                extras.putString(
                    "com.splay.gamesdk.error",
                    "Network_Error"
                )
                logoutError.putExtras(extras)
                LocalBroadcastManager.getInstance(appContext!!)
                    .sendBroadcast(logoutError)
            }
        }
    }

    fun showDialog(user: SplaySession) {
        // Records that the update-account dialog was shown, then shows it with a click handler
        // holding the session.
        AnalyticsHelper.sendEvent(
            "update_account_dialog",
            "click", "show"
        )
        DialogManager.showUpdateInfoDialog(appContext, ShowDialogClick(user))
    }

    /**
     * A negative code is an error; a missing code reads as 0 through optInt and counts as success.
     * Every returned purchase is logged, and only the last transaction id is sent to savePurchase.
     */
    fun onGetPurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            try {
                val errorCode = response.optInt("code")
                Log.i(TAG, "errorCode - onGetPurchaseSuccess = $errorCode")
                if (errorCode < 0) {
                    AnalyticsHelper.sendEvent(
                        "api_get_w_purchases",
                        "error", "error: $errorCode"
                    )
                    return@Listener
                }
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "success", "success"
                )
                // getList returning null makes the !! throw; the catch reports it to analytics,
                // and savePurchase is not called.
                val purchaseModels = PurchaseModel.getList(response)!!
                if (purchaseModels.isNotEmpty()) {
                    for (purchaseModel in purchaseModels) {
                        AnalyticsHelper.logPurchaseEvent(
                            purchaseModel.eventName,
                            purchaseModel.transaction_id,
                            purchaseModel.payment_type,
                            purchaseModel.amount,
                            purchaseModel.currency
                        )
                    }
                    Log.i(
                        TAG, "last-transaction_id = " + purchaseModels[purchaseModels
                            .size - 1].transaction_id
                    )
                    // For purchases t1, t2, t3 three purchase events are logged and savePurchase
                    // receives only t3; an empty list saves nothing.
                    nwHelper!!.savePurchase(
                        TAG, preferenceHelper!!
                            .accessToken, purchaseModels[purchaseModels.size - 1]
                            .transaction_id, onSavePurchaseSuccess(), onSavePurchaseError()
                    )
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    val errorMsg = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_get_w_purchases",
                        "error", errorMsg
                    )
                }
                e.printStackTrace()
            }
        }
    }

    fun onGetPurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                val errorMsg = Utils.standardizeLog(error.cause!!.message)!!
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "connection_error", errorMsg
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "connection_error", "connection_error"
                )
            }
        }
    }

    /**
     * Uses the same sign rule as onGetPurchaseSuccess: a negative code is reported as an error,
     * anything else as success.
     */
    fun onSavePurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response - onSavePurchaseSuccess = $response")
            try {
                val errorCode = response.optInt("code")
                if (errorCode < 0) {
                    AnalyticsHelper.sendEvent(
                        "api_save_w_purchases",
                        "error", "error: $errorCode"
                    )
                    return@Listener
                }
                Log.i(TAG, "sent success")
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "success", "success"
                )
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    val errorMsg = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_save_w_purchases",
                        "error", errorMsg
                    )
                }
                e.printStackTrace()
            }
        }
    }

    fun onSavePurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.i(TAG, "response - onSavePurchaseError ")
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                val errorMsg = Utils.standardizeLog(error.cause!!.message)!!
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "connection_error", errorMsg
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "connection_error", "connection_error"
                )
            }
        }
    }

    /**
     * get Game Cube Avatar of player
     *
     * @return avatar link, or empty text when there is no session
     */
    fun getAvatarLink(): String {
        // Returns "" until init has set both helpers; afterwards the link is built by nwHelper
        // from the stored userId.
        return if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.getAvatarLink(preferenceHelper!!.userId)
        } else ""
    }

    /**
     * upload image to server
     *
     * @param base64Image is Base64 image
     * @param callback is callback
     */
    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
        // Without the helpers it shows invalid_session and calls neither callback method.
        if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.uploadImage(
                preferenceHelper!!.accessToken,
                base64Image, onUploadImageSuccess(callback),
                onUploadImageError(callback)
            )
        } else {
            Toast.makeText(
                appContext, appContext!!.getString(R.string.invalid_session),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Every parsed JSON reply is treated as success here; its message field, or empty text when
     * missing, is passed to onSuccess.
     */
    private fun onUploadImageSuccess(callback: OnUploadImageListener): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            AnalyticsHelper.sendEvent(
                "api_upload_image",
                "success", "success"
            )
            callback.onSuccess(response.optString("message"))
        }
    }

    /**
     * Reports the cause to analytics, then calls onError with no details.
     */
    private fun onUploadImageError(callback: OnUploadImageListener): Response.ErrorListener {
        return Response.ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                val errorMsg = Utils.standardizeLog(error.cause!!.message)!!
                AnalyticsHelper.sendEvent(
                    "api_upload_image",
                    "connection_error", errorMsg
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_upload_image",
                    "connection_error", "connection_error"
                )
            }
            callback.onError()
        }
    }

    /**
     * Builds a non-cancelable dialog with a transparent window background but does not show it;
     * failures are ignored and leave the dialog as it was.
     */
    private fun openDialog() {
        try {
            dialog = ProgressDialog(appContext)
            dialog!!.setMessage(appContext!!.getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        } catch (ex: Exception) {
        }
    }

    /**
     * Dismisses only when the Activity is still running and the dialog is showing, so calling it
     * from listeners with no visible dialog does nothing; exceptions are ignored.
     */
    fun closeDialog() {
        try {
            if (appContext != null && !appContext!!.isFinishing && dialog != null
                && dialog!!.isShowing
            ) {
                dialog!!.dismiss()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends screen events only in GTM mode, with the screen name passed to getBundleAppsFlyer;
     * without GTM the call does nothing.
     */
    fun sendEventScreen(screenName: String) {
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            Log.i(TAG, "sendEventScreen")
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                VTC_EVENT_SCREEN, Utils
                    .getBundleAppsFlyer(appContext!!, VTC_EVENT_SCREEN, screenName)
            )
        }
    }

    /**
     * Only pings of at least 100 are logged, and only in GTM mode: time 99 sends nothing, time 150
     * sends "sourceIP:a-destinationIP:b-time:150-data:x" as the value.
     */
    fun ping_info(
        sourceIP: String,
        destinationIP: String,
        time: Int, data: String
    ) {
        Log.i(TAG, "ping_info")
        if (defaultInstance!!.preferenceHelper!!.useGTM && time >= 100) {
            val pingInfo = "sourceIP:" + sourceIP + "-destinationIP:" + destinationIP + "-time:" + time + "-data:" + data
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_ping", Utils.getBundleAppsFlyer(
                    appContext!!, "vtc_ping", pingInfo
                )
            )
        }
    }

    /**
     * On success it stores the mobile and email from the user info, then opens the delete screen
     * that matches whether the account has a password.
     */
    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "onCheckInfoSuccess")
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper
                        .sendEvent(
                            "api_user_info",
                            "success", "success"
                        )
                    val info = SplayUserInfo.deserialize(response)!!
                    preferenceHelper!!.mobile = info.mobile
                    preferenceHelper!!.email = info.email
                    // A null hasPassword makes the !! throw; the catch sends a plain "error"
                    // event, and no screen is opened.
                    if (info.hasPassword!!) {
                        Log.i(TAG, "hasPassword = " + info.hasPassword!!)
                        val authen = Intent(appContext, AuthenActivity::class.java)
                        val extras = Bundle()
                        extras.putString(
                            "fragment_name",
                            "frag_delete_user_input_password"
                        )
                        authen.putExtras(extras)
                        appContext!!.startActivity(authen)
                    } else {
                        Log.i(TAG, "hasPassword = " + info.hasPassword!!)
                        val authen = Intent(appContext, AuthenActivity::class.java)
                        val extras = Bundle()
                        extras.putString(
                            "fragment_name", "frag_delete_user_info"
                        )
                        authen.putExtras(extras)
                        appContext!!.startActivity(authen)
                    }
                } else {
                    AnalyticsHelper
                        .sendEvent(
                            "api_user_info",
                            "error", "Không tồn tại user"
                        )
                    Toast.makeText(
                        appContext, appContext!!.getString(R.string.account_not_exist),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent(
                    "api_user_info",
                    "error", "error"
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Network failures here are reported under "api_delete_user", whereas onCheckInfoSuccess
     * reports under "api_user_info".
     */
    fun onCheckInfoError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                val errorMsg = Utils.standardizeLog(error.cause!!.message)!!
                AnalyticsHelper.sendEvent(
                    "api_delete_user",
                    "connection_error", errorMsg
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_delete_user",
                    "connection_error", "connection_error"
                )
            }
        }
    }

    /**
     * Receives the text that getExternalIpAddress returns: the address, or "" on failure.
     */
    private interface ExternalIpInterface {
        fun callback(externalIp: String?)
    }

    /**
     * An AsyncTask that fetches the address in doInBackground, off the main thread, and hands the
     * result to the listener in onPostExecute on the main thread.
     */
    private class ExternalIP(private val listener: ExternalIpInterface) :
        AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String {
            return getExternalIpAddress()
        }

        override fun onPostExecute(result: String?) {
            listener.callback(result)
        }
    }

    /**
     * Holds the singleton, the host Activity and the request state that instance callbacks read
     * later; these fields are shared by every caller in the process.
     */
    companion object {
        internal val TAG: String =
            SplayGameSDK::class.java.simpleName
        private const val VTC_COMPLETE_FIRST_OPEN = "vtc_complete_first_open"
        private const val VTC_COMPLETE_LOAD_SDK = "vtc_complete_load_sdk"
        private const val VTC_COMPLETE_EXTRACT_OBB = "vtc_complete_extract_obb"
        private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
        private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"
        private const val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"
        private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
        private const val VTC_COMPLETE_CREATE_ROLE = "vtc_complete_create_role"
        private const val VTC_COMPLETE_LOAD_SERVER_LIST = "vtc_complete_load_server_list"
        private const val VTC_COMPLETE_LOAD_ROLE = "vtc_complete_load_role"
        private const val VTC_EVENT_SCREEN = "vtc_event_screen"
        private const val VTC_PING = "vtc_ping"
        /**
         * A stored service id equal to this value means none has been configured; the banner and
         * in-game button methods check against it.
         */
        private const val SERVICEID_DEFAULT = 0L
        @Volatile
        internal var defaultInstance: SplayGameSDK? = null
        /**
         * The Activity passed to the latest init call; it is the context for every dialog, toast,
         * broadcast and startActivity, and only init sets it.
         */
        var appContext: Activity? = null
            protected set
        /**
         * These two fields carry the banner request state from the showImageActivity calls to
         * onSuccessBanner.
         */
        private var isShowDialog = false
        /**
         * Defaults to "popup"; the showImageActivity calls set it before each request.
         */
        private var type_banner = "popup"
        private var isConnectInternet = true
        private var local = 4
        /**
         * Set by inviteFacebook and postFacebook; handleActivityResult forwards non-login results
         * to it.
         */
        internal var mFbCallBackManager: CallbackManager? = null
        /**
         * Logs when init has not run, then throws NullPointerException at the !!; it never creates
         * the object itself.
         */
        @Synchronized
        fun getInstance(): SplayGameSDK {
            if (defaultInstance == null) {
                Log.d(TAG, "SDK Instance is null")
            }
            return defaultInstance!!
        }

        /**
         * init first method use SDK with necessary parameters
         */
        @JvmStatic
        @Synchronized
        fun init(
            context: Activity, apiKey: String?,
            sandboxApiKey: String?
        ): SplayGameSDK {
            // Creates the object only once, but every call replaces appContext and the helpers and
            // sends a new configuration request; call it on the main thread, since it starts
            // AsyncTasks and dialogs.
            Log.i(TAG, "init")
            if (defaultInstance == null) {
                defaultInstance =
                    SplayGameSDK()
            }
            // Later calls switch the SDK to the new Activity, and responses from requests sent
            // earlier also use it.
            appContext = context
            defaultInstance!!.preferenceHelper =
                SplayPrefHelper.getInstance(context)
            defaultInstance!!.initCrashlytic(context)
            // The dialog is created here but not shown; closeDialog can dismiss only a dialog that
            // is showing.
            defaultInstance!!.openDialog()
            defaultInstance!!.nwHelper =
                SplayNetworkHelper.getInstance()!!
                    .init(
                        appContext, apiKey,
                        sandboxApiKey
                    )
            AnalyticsHelper.prepareAnalytics(appContext)
            defaultInstance!!.fbLogger = AppEventsLogger
                .newLogger(appContext!!)
            defaultInstance!!.mFirebaseAnalytics =
                FirebaseAnalytics.getInstance(appContext!!)
            defaultInstance!!.logger =
                SplayLogHelper(appContext)
            defaultInstance!!.mAppsFlyerLib = AppsFlyerLib.getInstance()
            VolleyHelper.getInstance(context)
            defaultInstance!!.apiKey = apiKey
            defaultInstance!!.sandboxApiKey = sandboxApiKey
            // The keys are stored now and again after the configuration reply, so preferences hold
            // them even when the reply never comes.
            defaultInstance!!.setApiKeyPreference(apiKey)
            defaultInstance!!.setSandboxApiKeyPreference(sandboxApiKey)
            // Applies the saved language to this Activity's resources before any string resource
            // is loaded for a toast or dialog.
            setLanguage()
            trackAppFlyerInstall(context)
            defaultInstance!!.preferenceHelper!!
                .packageName = context.packageName
            Log.i(TAG, "packageName = " + context.packageName)
            // Runs AdvertIdTask asynchronously; its result is handled outside this method.
            AdvertIdTask().execute()
            // The configuration arrives later through onGetConfigSuccess or onGetConfigError; init
            // does not wait for it.
            defaultInstance!!.config()
            // Must run before trackFirstOpen, because useGTM is read from the manifest here and
            // trackFirstOpen branches on it.
            defaultInstance!!.trackFBInstall(context)
            trackFirstOpen()
            return defaultInstance!!
        }

        /**
         * Runs while the firstOpen preference is empty; AppsFlyer gets the event in both modes,
         * and the marker "first_open" written at the end stops later inits from sending it again.
         */
        private fun trackFirstOpen() {
            Log.i(TAG, "trackFirstOpen")
            val firstOpen = defaultInstance!!.preferenceHelper!!.firstOpen
            if (TextUtils.isEmpty(firstOpen)) {
                Log.i(TAG, "get first open")
                AppsFlyerLib.getInstance()
                    .logEvent(appContext, VTC_COMPLETE_FIRST_OPEN, null)
                Log.i(TAG, "trackFirstOpen_1")
                if (defaultInstance!!.preferenceHelper!!.useGTM) {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                        VTC_COMPLETE_FIRST_OPEN, Utils
                            .getBundleAppsFlyer(appContext, VTC_COMPLETE_FIRST_OPEN, "")
                    )
                } else {
                    defaultInstance!!.fbLogger!!
                        .logEvent(VTC_COMPLETE_FIRST_OPEN, null)
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                        VTC_COMPLETE_FIRST_OPEN,
                        null
                    )
                    // This is the only server call in the SDK that passes true as its fourth
                    // argument.
                    defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                        VTC_COMPLETE_FIRST_OPEN,
                        onSendDataToVTCSuccess(), onSendDataToVTCError(),
                        true, null
                    )
                }
                defaultInstance!!.preferenceHelper!!.firstOpen = "first_open"
            }
        }

        /**
         * Starts AppsFlyer with the key from the "appflyer.key" meta-data and stores the AppsFlyer
         * id and key in preferences.
         */
        private fun trackAppFlyerInstall(context: Activity) {
            val conversionDataListener: AppsFlyerConversionListener = ConversionDataListener()
            try {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle = ai.metaData
                if (bundle != null) {
                    // A missing key makes getString return null and the !! throw; the
                    // NullPointerException catch logs it, and AppsFlyer is not started.
                    val appFlyerKey = bundle
                        .getString("appflyer.key")!!
                    if (!TextUtils.isEmpty(appFlyerKey)) {
                        AppsFlyerLib.getInstance()
                            .init(appFlyerKey, conversionDataListener, appContext!!)
                        // IMEI collection is turned off before start, so the setting applies from
                        // the first session.
                        AppsFlyerLib.getInstance().setCollectIMEI(false)
                        AppsFlyerLib.getInstance().start(appContext!!)
                        val appsFlyerId =
                            AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                        Log.i(TAG, "appsFlyerId = $appsFlyerId")
                        defaultInstance!!.preferenceHelper!!
                            .appsFlyerId = appsFlyerId
                        defaultInstance!!.preferenceHelper!!
                            .appFlyerKey = appFlyerKey
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(
                    TAG,
                    "Cant load meta-data, NameNotFound: " + e.message
                )
            } catch (e: NullPointerException) {
                Log.e(
                    TAG, "Cant to load meta-data, NullPointer: " +
                            e.message
                )
            }
        }

        /**
         * get results from Intent method
         *
         * @param requestCode from Intent
         * @param resultCode  from Intent
         * @param data        from Intent
         */
        @JvmStatic
        fun handleActivityResult(
            requestCode: Int, resultCode: Int,
            data: Intent?
        ) {
            // For the login request code, only RESULT_CANCELED does anything, by broadcasting
            // com.splay.login.cancel; other result codes for that request are ignored here.
            if (requestCode == Constants.RC_REQUEST_LOGIN) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    val loginCancel = Intent("com.splay.login.cancel")
                    LocalBroadcastManager.getInstance(appContext!!)
                        .sendBroadcast(loginCancel)
                }
            } else {
                try {
                    // Every other request code goes to the Facebook CallbackManager; when no
                    // Facebook action has created one, the !! throws and the empty catch ignores
                    // it.
                    mFbCallBackManager!!.onActivityResult(
                        requestCode,
                        resultCode, data
                    )
                } catch (e: Exception) {
                }
            }
        }

        /**
         * send event start update resource
         *
         * @param context is args
         * @param userId  is string value
         * @param success is boolean value
         */
        fun logStartUpdateResourceEvent(
            context: Context?, userId: String?,
            success: Boolean
        ) {
            // These companion loggers prepare analytics when needed and then log on every call;
            // unlike the instance track methods, they keep no once-only flag.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartUpdateResourceEvent(userId, success)
        }

        /**
         * send event complete update resource
         *
         * @param context is args
         * @param userId  is string value
         * @param success boolean
         */
        fun logCompletedUpdateResourceEvent(
            context: Context?, userId: String?,
            success: Boolean
        ) {
            // Same pattern: prepare analytics when needed, then log the completed-update event
            // with the given user and result.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedUpdateResourceEvent(userId, success)
        }

        /**
         * send event start Tutorial
         *
         * @param context is args
         * @param userId  is string value
         * @param success boolean
         */
        fun logStartTutorialEvent(
            context: Context?, userId: String?,
            success: Boolean
        ) {
            // Logged on every call; nothing records that the tutorial was already started.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartTutorialEvent(userId, success)
        }

        /**
         * send event complete game guide
         *
         * @param context is args
         * @param userId  is string value
         * @param success boolean
         */
        fun logCompletedTutorialEvent(
            context: Context?, userId: String?,
            success: Boolean
        ) {
            // This version has no flag; trackCompleteTutorial on the instance logs the same helper
            // event only once per stored flag.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }

        /**
         * send event Initiated Checkout event
         *
         * @param context     is args
         * @param productId   is product id string value
         * @param paymentType is payment type string value
         */
        fun logInitiatedCheckoutEvent(
            context: Context?, productId: String?,
            paymentType: String?
        ) {
            // Forwards product and payment type; no amount or currency is involved.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logInitiatedCheckoutEvent(productId, paymentType)
        }

        /**
         * prepare analytics only; no purchase event is sent
         *
         * @param context        is args
         * @param productId      is product id string value
         * @param paymentType    is payment type string value
         * @param purchaseAmount is double value
         */
        fun logPurchaseEvent(
            context: Context?, productId: String?,
            paymentType: String?, purchaseAmount: Double
        ) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
        }

        /**
         * send event Level Achieved event
         *
         * @param context is args
         * @param level   is Long value
         * @param userId  is string value
         */
        fun logAchievedLevelEvent(
            context: Context?, level: Long,
            userId: String?
        ) {
            // The level here is a Long and goes straight to AnalyticsHelper, separate from
            // trackLevelAchieved's multi-target Int version.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logAchievedLevelEvent(level, userId)
        }

        /**
         * send event Spent Credits event
         *
         * @param context             is args
         * @param itemId              is string value
         * @param virtualCurrencyName is string value
         * @param totalValue          is double value
         */
        fun logSpentCreditsEvent(
            context: Context?, itemId: String?,
            virtualCurrencyName: String?, totalValue: Double
        ) {
            // Forwards item, currency name and total value as given.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logSpentCreditsEvent(
                itemId,
                virtualCurrencyName, totalValue
            )
        }

        /**
         * setting language local for SDK
         */
        private fun setLanguage() {
            // Empty saved language leaves the locale as it is; "vi", for example, becomes
            // Locale("vi"), set as the process default and applied to the Activity's base-context
            // resources.
            val lang =
                LocaleManager.getLanguage(appContext!!)
            if (!TextUtils.isEmpty(lang)) {
                val locale = Locale(lang)
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                appContext!!.baseContext.resources.updateConfiguration(
                    config,
                    appContext!!
                        .baseContext.resources.displayMetrics
                )
            }
        }

        /**
         * Only logs; the reply body is not read.
         */
        private fun onSendDataOneSignalSuccess(): Response.Listener<JSONObject> {
            return Response.Listener {
                try {
                    Log.i(TAG, "onSendDataOneSignalSuccess")
                } catch (e: JSONException) {
                    Log.e(
                        TAG, "JSONException " +
                                e.message
                    )
                }
            }
        }

        private fun onSendDataOneSignalError(): Response.ErrorListener {
            return Response.ErrorListener {
                Log.i(TAG, "onSendDataOneSignalError")
            }
        }

        /**
         * Logs the code, message and data fields; a reply missing any of them throws
         * JSONException, which is logged, and nothing else is done.
         */
        private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject> {
            return Response.Listener { response ->
                try {
                    val code = response.getInt("code")
                    val message = response.getString("message")
                    val data = response.getString("data")
                    Log.i(TAG, "code = $code")
                    Log.i(TAG, "message = $message")
                    Log.i(TAG, "data = $data")
                    Log.i(TAG, "onResponse")
                } catch (e: JSONException) {
                    Log.e(
                        TAG, "JSONException " +
                                e.message
                    )
                }
            }
        }

        /**
         * Failures of the event upload are logged without details and are not retried; the
         * once-only flags were already cleared before sending.
         */
        private fun onSendDataToVTCError(): Response.ErrorListener {
            return Response.ErrorListener {
                Log.i(TAG, "onErrorResponse")
            }
        }

        private fun trackAdbrixInstall(context: Activity) {
        }

        /**
         * Opens a network connection, so it must run off the main thread, as ExternalIP does. It
         * returns the first line of the reply, or "" when there is no network or any step fails.
         */
        private fun getExternalIpAddress(): String {
            var ip = ""
            if (Utils.isNetworkAvailable(appContext)) {
                try {
                    val whatismyip =
                        URL("https://checkip.amazonaws.com")
                    var reader: BufferedReader? = null
                    try {
                        reader = BufferedReader(
                            InputStreamReader(
                                whatismyip.openStream()
                            )
                        )
                        ip = reader.readLine()
                    } finally {
                        // The finally block closes the reader even when readLine throws; a close
                        // failure is logged separately, and the value already read is kept.
                        if (reader != null) {
                            try {
                                reader.close()
                            } catch (e: IOException) {
                                Log.e(TAG, "IOException " + e.message)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "Exception " + e.message
                    )
                }
            }
            return ip
        }
    }
}
