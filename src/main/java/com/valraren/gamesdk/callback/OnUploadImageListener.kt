package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.uploadImage: onSuccess gets the server's message (the image URL).
 */
interface OnUploadImageListener {
    fun onSuccess(message: String)
    fun onError()
}
