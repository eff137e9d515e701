/*
 * Carries the signed-in session. deserialize builds it from a reply's "data" object. As a
 * Parcelable it can travel in Intents and Bundles, and writeToParcel and the Parcel constructor
 * must handle the six fields in the same order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * The signed-in user, as the session replies carry it under "data".
 */
class SplaySession(
    var userId: String?,
    var userName: String?,
    var accessToken: String?,
    var accountType: Int,
    var email: String?,
    var mobile: String?
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would shift values into the wrong fields, and accountType's int would be read where a string
     * is expected.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(userName)
        parcel.writeString(accessToken)
        parcel.writeInt(accountType)
        parcel.writeString(email)
        parcel.writeString(mobile)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SplaySession> {
            override fun createFromParcel(parcel: Parcel): SplaySession = SplaySession(parcel)
            override fun newArray(size: Int): Array<SplaySession?> = arrayOfNulls(size)
        }

        /**
         * Null when the reply has no "data" object.
         */
        fun deserialize(json: JSONObject): SplaySession? {
            // A missing string key becomes "" and a missing account_type becomes 0. Because of
            // that, a freshly parsed session holds no null strings.
            val data = json.optJSONObject("data") ?: return null
            return SplaySession(
                data.optString("user_id"),
                data.optString("user_name"),
                data.optString("access_token"),
                data.optInt("account_type"),
                data.optString("email"),
                data.optString("mobile")
            )
        }
    }
}
