/*
 * Two outcomes for a Facebook post, each carrying a message string.
 */
package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.postFacebook.
 */
interface OnPostFacebookListener {
    fun onSuccess(message: String)
    fun onError(message: String)
}
