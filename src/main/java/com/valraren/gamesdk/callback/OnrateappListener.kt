/*
 * Two outcomes for an app rating request, each carrying a message.
 */
package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.rateApp.
 */
interface OnrateappListener {
    fun onSuccess(message: String)
    fun onError(message: String)
}
