/*
 * Builds and queues the SDK's server calls through one private post method. getInstance hands out
 * a single shared object, and init must run on it before any request. init sets the context that
 * post uses for the device id and the Volley queue, along with the keys and the URL prefix. Each
 * public method only chooses a path and fills a fresh JSONObject; post completes the body, applies
 * the timeout policy and queues the request under a tag. Methods without a tag parameter use this
 * class's own TAG, so cancelRequests with that value drops all of them together.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.valraren.gamesdk.utils.Utils

import org.json.JSONObject

/**
 * Client of the game's server. Every request is a JSON POST to a path under the base URL that
 * init reads from the manifest meta-data "splay.base_url". Each body carries the api key (the
 * sandbox key when the api key is empty) and the device id; Volley hands the parsed reply to the
 * caller's listener on the main thread.
 */
class SplayNetworkHelper private constructor() {

    /**
     * Set only by init; post and cancelRequests dereference it with !!, so they throw until init
     * has run.
     */
    private var context: Context? = null
    private var apiKey: String? = null
    private var sandboxApiKey: String? = null
    /**
     * Empty until init. Paths are appended with no separator, so the configured value must end
     * with a slash.
     */
    private var baseUrl = ""

    fun init(ctx: Context?, apiKey: String?, sandboxApiKey: String?): SplayNetworkHelper {
        // A null ctx throws here. Only the application context is kept, since the instance lives
        // for the whole process.
        context = ctx!!.applicationContext
        this.apiKey = apiKey
        this.sandboxApiKey = sandboxApiKey
        // Without GET_META_DATA the metaData bundle is not filled and the base URL would never be
        // found.
        val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // A missing meta-data bundle or key leaves baseUrl empty, so requests go to the bare path.
        baseUrl = ai.metaData?.getString("splay.base_url").orEmpty()
        // Obtains the VolleyHelper for the application context before any request is queued.
        VolleyHelper.getInstance(context!!)
        return this
    }

    /**
     * Only requests queued under exactly this tag are dropped; the fragments pass their own TAG.
     */
    fun cancelRequests(tag: String) {
        VolleyHelper.getInstance(context!!).cancelPendingRequests(tag)
    }

    fun getRemoteConfiguration(listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        // The body starts empty; post adds the only fields it carries.
        post("sdk/config", TAG, JSONObject(), listener, errorListener)
    }

    fun requestConfigApp(serviceId: Long, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        post("sdk/ingame-config", TAG, JSONObject().put("service_id", serviceId), listener, errorListener)
    }

    fun checkDevice(listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        post("account/check-device", TAG, JSONObject(), listener, errorListener)
    }

    fun login(tag: String, userName: String, password: String, listener: Response.Listener<JSONObject>,
              errorListener: Response.ErrorListener) {
        post("account/login", tag, JSONObject().put("user_name", userName).put("password", password),
            listener, errorListener)
    }

    fun guestLogin(tag: String, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        post("account/guest-login", tag, JSONObject(), listener, errorListener)
    }

    fun loginGoogle(tag: String, googleId: String?, email: String?, displayName: String?, extra: String?,
                    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        val body = JSONObject().put("google_id", googleId).put("email", email)
            .put("display_name", displayName).put("extra", extra)
        post("account/login-google", tag, body, listener, errorListener)
    }

    fun loginFacebook(tag: String, fbId: String?, email: String?, name: String?, name2: String?, gender: String?,
                      tokenForBusiness: String?, listener: Response.Listener<JSONObject>,
                      errorListener: Response.ErrorListener) {
        val body = JSONObject().put("facebook_id", fbId).put("email", email).put("name", name)
            .put("name2", name2).put("gender", gender).put("token_for_business", tokenForBusiness)
        post("account/login-facebook", tag, body, listener, errorListener)
    }

    fun logout(userId: String?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        post("account/logout", TAG, JSONObject().put("user_id", userId), listener, errorListener)
    }

    fun register(tag: String, userName: String, password: String, listener: Response.Listener<JSONObject>,
                 errorListener: Response.ErrorListener) {
        post("account/register", tag, JSONObject().put("user_name", userName).put("password", password),
            listener, errorListener)
    }

    fun checkUserInfo(tag: String, userName: String, listener: Response.Listener<JSONObject>,
                      errorListener: Response.ErrorListener) {
        post("account/check-user", tag, JSONObject().put("user_name", userName), listener, errorListener)
    }

    fun getUserInfo(tag: String, accessToken: String?, listener: Response.Listener<JSONObject>,
                    errorListener: Response.ErrorListener) {
        // Android's JSONObject.put removes the key when the value is null, so a null token sends
        // no access_token field at all.
        post("account/user-info", tag, JSONObject().put("access_token", accessToken), listener, errorListener)
    }

    /** method is "email" or "mobile": where the server sends the new password. */
    fun resetPassword(tag: String, userName: String, method: String, listener: Response.Listener<JSONObject>,
                      errorListener: Response.ErrorListener) {
        post("account/reset-password", tag, JSONObject().put("user_name", userName).put("method", method),
            listener, errorListener)
    }

    fun confirmMobile(tag: String, userName: String, password: String, mobile: String,
                      listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        val body = JSONObject().put("user_name", userName).put("password", password).put("mobile", mobile)
        post("account/confirm-mobile", tag, body, listener, errorListener)
    }

    /** password is null or empty for an account that has none. */
    fun deleteUser(tag: String, accessToken: String?, password: String?, listener: Response.Listener<JSONObject>,
                   errorListener: Response.ErrorListener) {
        // A null password drops the key from the body, while an empty string sends "password":"".
        post("account/delete", tag, JSONObject().put("access_token", accessToken).put("password", password),
            listener, errorListener)
    }

    fun updateGuestAccount(tag: String, accessToken: String?, userName: String, password: String,
                           listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        val body = JSONObject().put("access_token", accessToken).put("user_name", userName).put("password", password)
        post("account/update-guest", tag, body, listener, errorListener)
    }

    fun getWebPurchase(tag: String, accessToken: String?, listener: Response.Listener<JSONObject>,
                       errorListener: Response.ErrorListener) {
        post("payment/web-purchases", tag, JSONObject().put("access_token", accessToken), listener, errorListener)
    }

    fun savePurchase(tag: String, accessToken: String?, transactionId: String?,
                     listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        post("payment/save-purchase", tag,
            JSONObject().put("access_token", accessToken).put("transaction_id", transactionId),
            listener, errorListener)
    }

    fun getInAppProduct(accessToken: String?, listener: Response.Listener<JSONObject>,
                        errorListener: Response.ErrorListener) {
        post("payment/products", TAG, JSONObject().put("access_token", accessToken), listener, errorListener)
    }

    fun logInAppPurchase(tag: String, accessToken: String?, partnerInfo: String, price: Long, orderId: String?,
                         receipt: String, tokenInfo: String, listener: Response.Listener<JSONObject>,
                         errorListener: Response.ErrorListener) {
        val body = JSONObject().put("access_token", accessToken).put("partner_info", partnerInfo)
            .put("price", price).put("order_id", orderId).put("receipt", receipt).put("token_info", tokenInfo)
        post("payment/log-iap", tag, body, listener, errorListener)
    }

    fun uploadImage(accessToken: String?, base64Image: String?, listener: Response.Listener<JSONObject>,
                    errorListener: Response.ErrorListener) {
        post("media/upload-image", TAG, JSONObject().put("access_token", accessToken).put("image", base64Image),
            listener, errorListener)
    }

    /**
     * Plain concatenation with no check: a base ending in "/" plus user id 42 gives
     * ".../avatar/42", and a null id yields "avatar/null".
     */
    fun getAvatarLink(userId: String?): String {
        return baseUrl + "avatar/" + userId
    }

    fun sendDataToVTCServer(eventName: String, listener: Response.Listener<JSONObject>,
                            errorListener: Response.ErrorListener, isFirstOpen: Boolean, params: Map<String, Any?>?) {
        // A null params map still sends an empty "params" object, so the field is always present.
        val body = JSONObject().put("event_name", eventName).put("first_open", isFirstOpen)
            .put("params", if (params != null) JSONObject(params) else JSONObject())
        post("tracking/event", TAG, body, listener, errorListener)
    }

    fun requestDataBanner(serviceId: Long, listener: Response.Listener<JSONObject>,
                          errorListener: Response.ErrorListener) {
        post("content/banners", TAG, JSONObject().put("service_id", serviceId), listener, errorListener)
    }

    fun requestDataTinTuc(serviceId: Long, listener: Response.Listener<JSONObject>,
                          errorListener: Response.ErrorListener) {
        post("content/news", TAG, JSONObject().put("service_id", serviceId), listener, errorListener)
    }

    fun requestDataSukien(serviceId: Long, listener: Response.Listener<JSONObject>,
                          errorListener: Response.ErrorListener) {
        post("content/events", TAG, JSONObject().put("service_id", serviceId), listener, errorListener)
    }

    fun requestDetailTinTuc(id: Int, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        post("content/news-detail", TAG, JSONObject().put("id", id), listener, errorListener)
    }

    /** type 1 ranks the players by power, type 2 by level; serverId 0 means every server. */
    fun requestDataBXHLucChien(type: Int, serverId: Int, serviceId: Long, listener: Response.Listener<JSONObject>,
                               errorListener: Response.ErrorListener) {
        // serverId and type are passed through unchanged; their meanings are fixed by the server.
        val body = JSONObject().put("type", type).put("server_id", serverId).put("service_id", serviceId)
        post("ranking/players", TAG, body, listener, errorListener)
    }

    fun requestDataBXHBangHoi(serverId: Int, serviceId: Long, listener: Response.Listener<JSONObject>,
                              errorListener: Response.ErrorListener) {
        post("ranking/guilds", TAG, JSONObject().put("server_id", serverId).put("service_id", serviceId),
            listener, errorListener)
    }

    fun requestDataBXHServer(serviceId: Long, listener: Response.Listener<JSONObject>,
                             errorListener: Response.ErrorListener) {
        post("ranking/servers", TAG, JSONObject().put("service_id", serviceId), listener, errorListener)
    }

    /**
     * Adds the api key and the device id to the body and queues the POST under the tag. The
     * writes are not repeatable, so a timed-out request is not sent again.
     */
    private fun post(path: String, tag: String, body: JSONObject, listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener) {
        // TextUtils.isEmpty is true for both null and "", so either case sends the sandbox key. If
        // that key is also null, put removes api_key.
        body.put("api_key", if (TextUtils.isEmpty(apiKey)) sandboxApiKey else apiKey)
        // Added last, so a caller-supplied device_id in the body would be overwritten.
        body.put("device_id", Utils.getDeviceId(context))
        val request = JsonObjectRequest(Request.Method.POST, baseUrl + path, body, listener, errorListener)
        // A 15000 ms timeout, zero retries and a backoff of 1: exactly one 15-second attempt.
        request.retryPolicy = DefaultRetryPolicy(TIMEOUT_MS, 0, 1f)
        VolleyHelper.getInstance(context!!).addToRequestQueue(request, tag)
    }

    companion object {
        private const val TAG = "SplayNetworkHelper"
        private const val TIMEOUT_MS = 15000
        /**
         * Created on the first getInstance call; every later call returns the same object, so
         * init's state is shared by all callers.
         */
        private var instance: SplayNetworkHelper? = null

        @JvmStatic
        fun getInstance(): SplayNetworkHelper? {
            if (instance == null) {
                instance = SplayNetworkHelper()
            }
            return instance
        }
    }
}
