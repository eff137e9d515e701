/*
 * A user's profile, built from a reply's "data" object and passed between components as a
 * Parcelable. hasPassword is a nullable Boolean, so it goes through writeValue and readValue
 * rather than a plain primitive write.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * A user's profile, as the user info replies carry it under "data".
 */
class SplayUserInfo(
    val userId: String?,
    val userName: String?,
    val email: String?,
    val mobile: String?,
    val hasPassword: Boolean?
) : Parcelable {

    /**
     * readValue restores whatever writeValue stored, null included, so a null hasPassword comes
     * back as null rather than false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(userName)
        parcel.writeString(email)
        parcel.writeString(mobile)
        // writeValue records the value's type along with it, which lets null be written. A
        // primitive write could not do that.
        parcel.writeValue(hasPassword)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SplayUserInfo> {
            override fun createFromParcel(parcel: Parcel): SplayUserInfo = SplayUserInfo(parcel)
            override fun newArray(size: Int): Array<SplayUserInfo?> = arrayOfNulls(size)
        }

        /**
         * Null when the reply has no "data" object.
         */
        fun deserialize(json: JSONObject): SplayUserInfo? {
            // optBoolean gives false when has_password is missing, so profiles parsed here hold
            // false rather than null in that case.
            val data = json.optJSONObject("data") ?: return null
            return SplayUserInfo(
                data.optString("user_id"),
                data.optString("user_name"),
                data.optString("email"),
                data.optString("mobile"),
                data.optBoolean("has_password")
            )
        }
    }
}
