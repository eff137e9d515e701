/*
 * Sends player tags to the OneSignal REST API for the current user. Each function builds a new
 * OkHttpClient and reads the app key and user id from SplayPrefHelper. It then PUTs a JSON body of
 * tags to apps/{key}/users/{id} and only logs the response code and message. Calls go through
 * execute(), so they block the calling thread and cannot run on Android's main thread, which
 * rejects network access. Network failures reach the caller as IOException.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.util.Log

import com.valraren.gamesdk.helper.SplayPrefHelper

import java.io.IOException

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class OneSignalCustom {

    companion object {
        private val TAG = OneSignalCustom::class.java.simpleName
        private var apiDomainBaseOauth = ""
        /**
         * Shared by all four functions and reassigned at the start of each call from the given
         * Context. The !! dereferences that follow rely on that assignment having just run.
         */
        protected var preferenceHelper: SplayPrefHelper? = null

        /**
         * Sets role name, server id, account id and login method as string tags. Each getter
         * result passes through toString, so a null result is sent as the text "null".
         */
        @Throws(IOException::class)
        fun requestDataOnesignalLogin(context: Context) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val url =
                String.format(
                    "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                    preferenceHelper!!.getOnesignal_key(), preferenceHelper!!.getUserId()
                )
            // Tag values are JSON-quoted so that quotes or backslashes in them keep the body valid
            val body: RequestBody = RequestBody.create(
                MediaType.parse("application/json"), "{\"tags\":{\"role_name\":" + JSONObject.quote(preferenceHelper!!.roleName.toString()) + ","
                        + "\"server_id\":" + JSONObject.quote(preferenceHelper!!.getServerID().toString()) + ","
                        + "\"account_id\":" + JSONObject.quote(preferenceHelper!!.getUserId().toString()) + ","
                        + "\"login_method\":" + JSONObject.quote(preferenceHelper!!.getLogin_method().toString()) + "}}"
            )

            val request: Request = Request.Builder().url(url)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            // execute() waits for the reply and throws IOException only on transport failure. A
            // non-2xx status does not throw and shows up only in the logged code.
            val response: Response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code())
            Log.i(TAG, "response = " + response.message())

        }

        /**
         * Sets only role_level. The level is wrapped in quotes, so 12 is sent as "12", a JSON
         * string rather than a number.
         */
        @Throws(IOException::class)
        fun requestDataOnesignalLevel(context: Context, level: Int) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val url =
                String.format(
                    "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                    preferenceHelper!!.getOnesignal_key(), preferenceHelper!!.getUserId()
                )
            val body: RequestBody = RequestBody.create(
                MediaType.parse("application/json"), "{\"tags\":"
                        + "{\"role_level\":\"" + level + "\"}}"
            )

            val request: Request = Request.Builder().url(url)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            val response: Response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code())
            Log.i(TAG, "response = " + response.message())

        }

        /**
         * Both numbers are sent as quoted strings. For example, totalMoney 500 and last_paid 123
         * give {"tags":{"purchase":"500","last_paid":"123"}}.
         */
        @Throws(IOException::class)
        fun requestDataOnesignalTotalMoney(context: Context, totalMoney: Long, last_paid: Long) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val url =
                String.format(
                    "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                    preferenceHelper!!.getOnesignal_key(), preferenceHelper!!.getUserId()
                )
            val body: RequestBody = RequestBody.create(
                MediaType.parse("application/json"), "{\"tags\":{\"purchase\":\""
                        + totalMoney + "\",\"last_paid\":\"" + last_paid + "\"}}"
            )

            val request: Request = Request.Builder().url(url)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            val response: Response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code())
            Log.i(TAG, "response = " + response.message())

        }

        /**
         * Although the name mentions email, this sets two tags. For example, hasEmail 1 and
         * hasPhone 0 produce "user_email":"1" and "user_phone":"0".
         */
        @Throws(IOException::class)
        fun requestDataOnesignalEmail(context: Context, hasEmail: Int, hasPhone: Int) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val url =
                String.format(
                    "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                    preferenceHelper!!.getOnesignal_key(), preferenceHelper!!.getUserId()
                )
            val body: RequestBody = RequestBody.create(
                MediaType.parse("application/json"), "{\"tags\":{\"user_email\":\""
                        + hasEmail
                        + "\",\"user_phone\":\"" + hasPhone + "\"}}"
            )

            val request: Request = Request.Builder().url(url)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            val response: Response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code())
            Log.i(TAG, "response = " + response.message())

        }

    }
}
