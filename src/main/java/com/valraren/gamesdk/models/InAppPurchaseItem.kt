package com.valraren.gamesdk.models

/**
 * A Google Play product of the in-app product reply.
 */
class InAppPurchaseItem(
    val productId: String?,
    val price: Long?,
    val gameCurrencyAmount: Long?
)
