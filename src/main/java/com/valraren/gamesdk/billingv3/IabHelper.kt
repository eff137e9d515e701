package com.valraren.gamesdk.billingv3

import android.content.Intent

/**
 * The members of the older in-app billing helper that InApp1PurchaseFragment still calls. Purchases
 * now go through the Play Billing Library, which starts no activity for a result, so this helper
 * has no purchase flow of its own to finish.
 */
class IabHelper {

    /**
     * True when the result belonged to a purchase flow of this helper; it starts none, so never.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Releases the helper; it holds no billing connection, so there is nothing to release.
     */
    fun disposeWhenFinished() {
    }
}
