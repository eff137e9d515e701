/*
 * Turns clicks on the post-login update dialog into analytics events plus the login-success
 * broadcast; the session to report is fixed when the handler is built.
 */
package com.valraren.gamesdk.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * The update-info dialog shown after login: either button completes the login with the session;
 * btn_ok also opens the account portal first (LoginFragment holds the same handler inline).
 */
class ShowDialogClick(val user: SplaySession) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
                try {
                    // Opens the account portal with ACTION_VIEW, leaving the choice of app to the
                    // system.
                    val updateUrl = Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example"))
                    SplayGameSDK.appContext!!.startActivity(updateUrl)
                    // Runs only after startActivity returns, so when no app handles the intent the
                    // catch below skips the broadcast.
                    sendLoginSuccess()
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            R.id.btn_guest_login -> {
                AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
                // Cancel also completes the login, only without opening the portal.
                sendLoginSuccess()
            }
        }
    }

    /**
     * Uses the same action and extra key as completeLogin, so receivers get this login in the same
     * form as any other; the welcome message follows.
     */
    private fun sendLoginSuccess() {
        val intent = Intent("com.splay.login.success")
        val bundle = Bundle().apply {
            putParcelable("com.valraren.gamesdk.user", user)
        }
        intent.putExtras(bundle)
        LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(intent)
        Utils.showWelcomeMessage(SplayGameSDK.appContext, user.userName)
    }
}
