/*
 * A logged in-app purchase. deserialize builds it from a reply's "data" object, and as a
 * Parcelable it moves between components. writeToParcel and the Parcel constructor handle
 * transactionId, productId, amount and gameCurrencyAmount in that fixed order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * A logged in-app purchase, as the logInAppPurchase reply carries it under "data".
 */
class SplayTransResult(
    val transactionId: String?,
    val productId: String?,
    val amount: Long,
    val gameCurrencyAmount: Long
) : Parcelable {

    /**
     * Must mirror writeToParcel: two strings, then two longs. Swapping amount and
     * gameCurrencyAmount on one side only would silently exchange them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transactionId)
        parcel.writeString(productId)
        parcel.writeLong(amount)
        parcel.writeLong(gameCurrencyAmount)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SplayTransResult> {
            override fun createFromParcel(parcel: Parcel): SplayTransResult = SplayTransResult(parcel)
            override fun newArray(size: Int): Array<SplayTransResult?> = arrayOfNulls(size)
        }

        /**
         * Null when the reply has no "data" object.
         */
        fun deserialize(json: JSONObject): SplayTransResult? {
            // A missing key gives "" for the two ids and 0 for amount and game_currency_amount.
            val data = json.optJSONObject("data") ?: return null
            return SplayTransResult(
                data.optString("transaction_id"),
                data.optString("product_id"),
                data.optLong("amount"),
                data.optLong("game_currency_amount")
            )
        }
    }
}
