/*
 * Builds SplayConfig objects from server JSON replies, with two parsers filling separate subsets
 * of the fields: parseConfiguration sets the service id, client IP, log flag and login methods and
 * also stores the terms and privacy URLs, while parseInAppProduct fills only the game currency and
 * payment methods. Missing keys fall back to org.json defaults rather than failing.
 */
package com.valraren.gamesdk.core

import android.content.Context

import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.PaymentMethod
import com.valraren.gamesdk.models.SplayGameCurrency

import org.json.JSONObject

/**
 * The remote configuration (getRemoteConfiguration) and the in-app products (getInAppProduct),
 * both read from the reply's "data".
 */
class SplayConfig {
    /**
     * Fields a parser does not touch keep these defaults, so a config from parseInAppProduct has
     * serviceId 0.
     */
    var serviceId: Long = 0L
    var clientIp: String = ""
    var isShowLog: Boolean = false
    /**
     * Null when the reply has no "login_methods" array; an empty array gives an empty list.
     */
    var loginMethods: ArrayList<String>? = null
    var gameCurrency: SplayGameCurrency? = null
    var paymentMethods: ArrayList<PaymentMethod>? = null

    companion object {
        /**
         * Null when the reply has no "data" object. The terms and privacy URLs go to SplayPrefHelper.
         */
        fun parseConfiguration(json: JSONObject, context: Context): SplayConfig? {
            val data = json.optJSONObject("data") ?: return null
            val config = SplayConfig()
            config.serviceId = data.optLong("service_id")
            config.clientIp = data.optString("client_ip")
            // optLong, optString and optBoolean return 0, "" and false for an absent key, so
            // {"data":{}} yields a config with only defaults.
            config.isShowLog = data.optBoolean("show_log")
            val methods = data.optJSONArray("login_methods")
            if (methods != null) {
                config.loginMethods = ArrayList()
                for (i in 0 until methods.length()) {
                    config.loginMethods!!.add(methods.getString(i))
                }
            }
            val prefs = SplayPrefHelper.getInstance(context)
            // Written on every parse, so an absent URL key overwrites a stored URL with an empty
            // string.
            prefs.tos_url_en = data.optString("tos_url_en")
            prefs.tos_url_vi = data.optString("tos_url_vi")
            prefs.privacy_url_en = data.optString("privacy_url_en")
            prefs.privacy_url_vi = data.optString("privacy_url_vi")
            return config
        }

        /**
         * Null when the reply has no "data" object.
         */
        fun parseInAppProduct(json: JSONObject): SplayConfig? {
            val data = json.optJSONObject("data") ?: return null
            val config = SplayConfig()
            val currency = data.optJSONObject("game_currency")
            if (currency != null) {
                // The currency is built from the string under the nested "data" key of
                // "game_currency", not from the object itself.
                config.gameCurrency = SplayGameCurrency(currency.optString("data"))
            }
            val methods = data.optJSONArray("payment_methods")
            if (methods != null) {
                config.paymentMethods = ArrayList()
                for (i in 0 until methods.length()) {
                    // getJSONObject throws JSONException when an entry is not an object; nothing
                    // here catches it, so it reaches the caller.
                    val method = methods.getJSONObject(i)
                    val items = method.optJSONArray("gp_items")
                    // A method without "gp_items" keeps null items rather than an empty list.
                    var gpItems: ArrayList<InAppPurchaseItem>? = null
                    if (items != null) {
                        gpItems = ArrayList()
                        for (j in 0 until items.length()) {
                            val item = items.getJSONObject(j)
                            gpItems.add(
                                InAppPurchaseItem(
                                    item.optString("product_id"),
                                    item.optLong("price"),
                                    item.optLong("game_currency_amount")
                                )
                            )
                        }
                    }
                    config.paymentMethods!!.add(PaymentMethod(method.optString("name"), gpItems))
                }
            }
            return config
        }
    }
}
