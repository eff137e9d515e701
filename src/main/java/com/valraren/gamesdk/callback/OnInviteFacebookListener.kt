package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.inviteFacebook: the game request id and how many friends it went to.
 */
interface OnInviteFacebookListener {
    fun onSuccess(requestId: String?, count: Int)
    fun onError(message: String?)
}
