/*
 * Fetches the Google advertising ID off the main thread, logs it and writes it to the SDK
 * preference helper, then requests the Firebase installation ID, which is written when that
 * request completes. Only the advertising ID is returned. When the ID cannot be read, the task
 * returns an empty string and requests nothing further.
 */
package com.valraren.gamesdk.core

import android.os.AsyncTask
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.installations.FirebaseInstallations
import java.io.IOException

// Stores the advertising ID and the Firebase installation ID in the preferences.
class AdvertIdTask : AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg voids: Void): String {
        var idInfo: AdvertisingIdClient.Info? = null
        // Play Services failures are only printed to the stack trace and leave idInfo null.
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplayGameSDK.appContext!!)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // A null info or a null ID ends the task here with an empty string, so neither preference
        // is written.
        val advertId: String = try {
            idInfo!!.id!!
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return ""
        }
        try {
            Log.i(SplayGameSDK.TAG,"advertId = $advertId")
            SplayGameSDK.defaultInstance!!.preferenceHelper!!.googleAdvertising = advertId
            // This listener fires after doInBackground has already returned; a failed request
            // stores an empty string as the installation ID.
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i("Installations", "Installation ID: ${task.result}")
                    SplayGameSDK.defaultInstance!!.preferenceHelper!!.setInstanceId("${task.result}")
                } else {
                    Log.e("Installations", "Unable to get Installation ID")
                    SplayGameSDK.defaultInstance!!.preferenceHelper!!.setInstanceId("")
                }
            }

            return advertId
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return advertId
    }

    override fun onPostExecute(adsId: String) {

    }
}
