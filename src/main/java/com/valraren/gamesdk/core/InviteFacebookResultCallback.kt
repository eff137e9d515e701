/*
 * Turns the outcome of a Facebook game request dialog into calls on OnInviteFacebookListener:
 * success with the request ID and the number of recipients, or onError with a short reason.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.widget.GameRequestDialog
import com.valraren.gamesdk.callback.OnInviteFacebookListener

class InviteFacebookResultCallback(private val listener: OnInviteFacebookListener): FacebookCallback<GameRequestDialog.Result> {

    override fun onSuccess(result: GameRequestDialog.Result) {
        // A null result or an empty recipient list is reported as an error: nobody was invited.
        if((result != null) && (result.requestRecipients.size>0))
            listener.onSuccess(result.requestId, result.requestRecipients.size)
        else
            listener.onError("no_recipients")
    }

    override fun onCancel() {
        Log.d("invite_facebook","user_cancel")
        // Cancel and Facebook errors are logged and reported through onError; an exception without
        // a message passes null.
        listener.onError("user_cancel")
    }

    override fun onError(error: FacebookException) {
        Log.d("invite_facebook","facebook_error${error.message}")
        listener.onError(error.message)
    }
}
