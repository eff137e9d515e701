/*
 * Turns a web-purchase reply into a list with one PurchaseModel for each entry of its "data"
 * array, kept in array order.
 */
package com.valraren.gamesdk.models

import org.json.JSONObject

/**
 * A web purchase, one entry of the getWebPurchase reply's "data" array.
 */
class PurchaseModel(
    val eventName: String?,
    val transaction_id: String?,
    val payment_type: String?,
    val amount: Double,
    val currency: String?
) {
    companion object {
        /**
         * Null when the reply has no "data" array.
         */
        fun getList(json: JSONObject): List<PurchaseModel>? {
            // An empty array gives an empty list, not null. A missing key gives "" for the text
            // fields and NaN for amount, which is what optString and optDouble return.
            val data = json.optJSONArray("data") ?: return null
            val list = ArrayList<PurchaseModel>()
            for (i in 0 until data.length()) {
                // getJSONObject throws JSONException when an entry is not an object, and that ends
                // the whole parse.
                val item = data.getJSONObject(i)
                list.add(
                    PurchaseModel(
                        item.optString("event_name"),
                        item.optString("transaction_id"),
                        item.optString("payment_type"),
                        item.optDouble("amount"),
                        item.optString("currency")
                    )
                )
            }
            return list
        }
    }
}
