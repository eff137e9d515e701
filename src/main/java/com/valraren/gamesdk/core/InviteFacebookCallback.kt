/*
 * Runs after a Facebook login succeeds and opens a game request dialog limited to friends who do
 * not use the app yet. The dialog's result goes to InviteFacebookResultCallback, which reports to
 * the given listener. A login cancel or error is only logged, so the listener is not called in
 * those cases.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.valraren.gamesdk.callback.OnInviteFacebookListener

class InviteFacebookCallback(private val context: Context, private val listener: OnInviteFacebookListener): FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {
        val content = GameRequestContent.Builder()
                .setMessage("Mời bạn chơi game")
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build()

        // context must be an Activity, or this cast throws ClassCastException.
        GameRequestDialog((context as Activity)).also {
            it.apply {
                // When the dialog cannot show this content, nothing is shown and no result
                // callback is registered.
                if(canShow(content)) {
                    show(content)
                    registerCallback(SplayGameSDK.mFbCallBackManager!!, InviteFacebookResultCallback(listener))
                }
            }
        }
    }

    override fun onCancel() {
        Log.e("login_invite_facebook", "user_cancel")

    }
    override fun onError(exception: FacebookException) {
        Log.e("login_invite_facebook","facebook_error${exception}")

    }
}
