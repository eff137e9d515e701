/*
 * Forwards the outcome of a Facebook share to OnPostFacebookListener: success as the text Success,
 * cancel as cancel, and an error as the exception's text after a fixed prefix.
 */
package com.valraren.gamesdk.core

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.valraren.gamesdk.callback.OnPostFacebookListener

class PostFacebookCallback(private val listener: OnPostFacebookListener?): FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result) {
        // A null result reports nothing. Like cancel and error, this skips a null listener.
        if(result != null)
            listener?.onSuccess("Success")
    }

    override fun onCancel() {
        if(listener != null)
            listener.onError("cancel")
    }

    override fun onError(error: FacebookException) {
        if(listener != null)
            listener.onError("FacebookException $error")
    }
}
