/*
 * Fans each SDK event out to up to three analytics back ends from one process-wide object.
 * prepareAnalytics fills the shared state: the application context for AppsFlyer, plus the
 * Firebase and Facebook loggers. Most public methods build a parameter map and pass it to log,
 * which turns it into a Bundle of strings for Firebase and Facebook and hands the raw map to
 * AppsFlyer. logPurchaseEvent bypasses log so that AppsFlyer gets its revenue keys and Facebook
 * gets a typed purchase. Each back end is skipped quietly while its field is still null.
 */
package com.valraren.gamesdk.helper

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import java.math.BigDecimal
import java.util.Currency

/**
 * Analytics of the SDK: every event goes to Firebase Analytics; the game events (login,
 * registration, tutorial, level, update resource, checkout, credits, purchase, retention) also go
 * to AppsFlyer and the Facebook AppEventsLogger. Before prepareAnalytics the events go nowhere.
 */
object AnalyticsHelper {
    private val TAG = AnalyticsHelper::class.java.simpleName

    /**
     * Only prepareAnalytics sets this, and nothing resets it to false.
     */
    var isInitialized = false
        private set
    /**
     * The application context is kept rather than the caller's, so this long-lived object does not
     * hold on to an Activity.
     */
    private var appContext: Context? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var fbLogger: AppEventsLogger? = null

    /**
     * A null context returns early and leaves any earlier state in place; a later call replaces
     * both loggers.
     */
    fun prepareAnalytics(context: Context?) {
        if (context == null) {
            Log.e(TAG, "prepareAnalytics - context is null")
            return
        }
        appContext = context.applicationContext
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        fbLogger = AppEventsLogger.newLogger(context)
        isInitialized = true
    }

    fun sendEvent(category: String, action: String, label: String) {
        val params = Bundle()
        params.putString("action", action)
        params.putString("label", label)
        logFirebase(category, params)
    }

    fun sendScreenView(activity: Activity?, screenName: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        if (activity != null) {
            // SCREEN_CLASS is omitted rather than left empty when no activity is given.
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
        }
        logFirebase(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    fun setUserProperties(type: String, userId: String?) {
        // Before prepareAnalytics both calls are skipped by the safe call.
        firebaseAnalytics?.setUserId(userId)
        firebaseAnalytics?.setUserProperty("login_method", type)
    }

    fun logLoginEvent(type: String) {
        log(FirebaseAnalytics.Event.LOGIN, AFInAppEventType.LOGIN, "login", mapOf("method" to type))
    }

    /**
     * firstLogin reaches Firebase and Facebook as a string, for example 1 becomes "1", and reaches
     * AppsFlyer as an Int.
     */
    fun logCompletedRegistrationEvent(type: String, firstLogin: Int) {
        log(
            FirebaseAnalytics.Event.SIGN_UP, AFInAppEventType.COMPLETE_REGISTRATION,
            AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,
            mapOf("method" to type, "first_login" to firstLogin)
        )
    }

    /**
     * The level is fixed at 1, and success is sent as the string "true" or "false" in the Bundles.
     */
    fun logCompleteFirstLevelEvent(userId: String?, success: Boolean) {
        log(
            FirebaseAnalytics.Event.LEVEL_END, AFInAppEventType.LEVEL_ACHIEVED,
            AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,
            mapOf("level" to 1, "user_id" to userId, "success" to success)
        )
    }

    fun logStartTutorialEvent(userId: String?, success: Boolean) {
        // There is no library constant for this event, so the same literal name is used for
        // AppsFlyer and Facebook.
        log(
            FirebaseAnalytics.Event.TUTORIAL_BEGIN, "start_tutorial", "start_tutorial",
            mapOf("user_id" to userId, "success" to success)
        )
    }

    fun logCompletedTutorialEvent(userId: String?, success: Boolean) {
        log(
            FirebaseAnalytics.Event.TUTORIAL_COMPLETE, AFInAppEventType.TUTORIAL_COMPLETION,
            AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL,
            mapOf("user_id" to userId, "success" to success)
        )
    }

    fun logCompletedOverTutorialEvent(userId: String?, success: Boolean) {
        log(
            "complete_over_tutorial", "complete_over_tutorial", "complete_over_tutorial",
            mapOf("user_id" to userId, "success" to success)
        )
    }

    fun logStartUpdateResourceEvent(userId: String?, success: Boolean) {
        log(
            "start_update_resource", "start_update_resource", "start_update_resource",
            mapOf("user_id" to userId, "success" to success)
        )
    }

    fun logCompletedUpdateResourceEvent(userId: String?, success: Boolean) {
        log(
            "complete_update_resource", "complete_update_resource", "complete_update_resource",
            mapOf("user_id" to userId, "success" to success)
        )
    }

    fun logInitiatedCheckoutEvent(productId: String?, paymentType: String?) {
        log(
            FirebaseAnalytics.Event.BEGIN_CHECKOUT, AFInAppEventType.INITIATED_CHECKOUT,
            AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,
            mapOf("content_id" to productId, "payment_type" to paymentType)
        )
    }

    fun logAchievedLevelEvent(level: Long, userId: String?) {
        log(
            FirebaseAnalytics.Event.LEVEL_UP, AFInAppEventType.LEVEL_ACHIEVED,
            AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,
            mapOf("level" to level, "user_id" to userId)
        )
    }

    fun logSpentCreditsEvent(itemId: String?, currencyName: String?, total: Double) {
        log(
            FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, AFInAppEventType.SPENT_CREDIT,
            AppEventsConstants.EVENT_NAME_SPENT_CREDITS,
            mapOf("item_name" to itemId, "virtual_currency_name" to currencyName, "value" to total)
        )
    }

    /**
     * A web purchase reported by the server; eventName, when given, names the event.
     */
    fun logPurchaseEvent(
        eventName: String?, transactionId: String?, paymentType: String?,
        amount: Double, currency: String?
    ) {
        // An empty string is treated like null, so "" falls back to each library's standard
        // purchase event name.
        val name = if (eventName.isNullOrEmpty()) null else eventName
        val params = mapOf(
            "transaction_id" to transactionId, "payment_type" to paymentType,
            "value" to amount, "currency" to currency
        )
        logFirebase(name ?: FirebaseAnalytics.Event.PURCHASE, toBundle(params))
        // The extra keys are merged in with map plus, so AppsFlyer sees the plain keys as well as
        // its own revenue, currency and order-id names.
        logAppsFlyer(
            name ?: AFInAppEventType.PURCHASE, params + mapOf(
                AFInAppEventParameterName.REVENUE to amount,
                AFInAppEventParameterName.CURRENCY to currency,
                AFInAppEventParameterName.ORDER_ID to transactionId
            )
        )
        // Currency.getInstance throws for a null or unrecognized ISO code. By then Firebase and
        // AppsFlyer have already been sent. When fbLogger is null the safe call skips it without
        // evaluating the arguments.
        fbLogger?.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), toBundle(params))
    }

    /**
     * This is the only event that initializes analytics itself, so it needs a non-null context to
     * be delivered before setup.
     */
    fun logUserRetentionDayEvent(context: Context, event: String) {
        if (!isInitialized) {
            prepareAnalytics(context)
        }
        // One name serves all three back ends, and an empty map yields an empty Bundle.
        log(event, event, event, mapOf())
    }

    private fun log(firebaseName: String, appsFlyerName: String, facebookName: String, params: Map<String, Any?>) {
        val bundle = toBundle(params)
        logFirebase(firebaseName, bundle)
        logAppsFlyer(appsFlyerName, params)
        fbLogger?.logEvent(facebookName, bundle)
    }

    private fun logFirebase(name: String, params: Bundle) {
        firebaseAnalytics?.logEvent(name, params)
    }

    private fun logAppsFlyer(name: String, params: Map<String, Any?>) {
        // Without a stored context, AppsFlyer is skipped while Firebase and Facebook may still
        // receive the event.
        val context = appContext ?: return
        AppsFlyerLib.getInstance().logEvent(context, name, params)
    }

    private fun toBundle(params: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in params) {
            // Every value becomes a string; a null value is stored as a null string under its key,
            // not dropped.
            bundle.putString(key, value?.toString())
        }
        return bundle
    }
}
