/*
 * Handles the two buttons of the guest account dialog. Each button sends a click event to
 * analytics, broadcasts the login-success intent carrying the session, and shows a welcome message
 * with the session's user name. The OK button first starts AuthenActivity with the
 * SPLAY_PROFILE_UPDATE flag set to true.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class GuestAccountDialogClick(val session: SplaySession): DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        // A view with any other id does nothing.
        when(v.id){
            R.id.btn_guest_login ->{
                // This button is reported as cancel, yet it still completes the login with the
                // guest session.
                AnalyticsHelper.sendEvent("guest_account_dialog" , "click", "cancel")
                // Receivers read the session back as a Parcelable under the
                // "com.valraren.gamesdk.user" key. The broadcast goes through
                // LocalBroadcastManager, so it stays inside the app.
                val intent = Intent("com.splay.login.success")
                val bundle = Bundle().apply {
                    putParcelable("com.valraren.gamesdk.user", session)
                }
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(intent)
                Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
            }
            R.id.btn_ok ->{
                AnalyticsHelper.sendEvent("guest_account_dialog" , "click", "ok")
                val intent = Intent(SplayGameSDK.appContext!!, AuthenActivity::class.java)
                val bundle = Bundle().apply { this.putBoolean(Constants.SPLAY_PROFILE_UPDATE, true) }
                intent.putExtras(bundle)
                SplayGameSDK.appContext!!.startActivity(intent)

                // The same login broadcast as the guest-login branch is sent right after the
                // activity start is requested, not after AuthenActivity finishes.
                val loginIntent = Intent("com.splay.login.success")
                val loginBundle = Bundle().apply {
                    putParcelable("com.valraren.gamesdk.user", session)
                }
                loginIntent.putExtras(loginBundle)
                LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(loginIntent)

                Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
            }
        }
    }
}
