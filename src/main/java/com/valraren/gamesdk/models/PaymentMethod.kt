package com.valraren.gamesdk.models

/**
 * A payment method of the in-app product reply; gpItems are its Google Play products.
 */
class PaymentMethod(
    val name: String?,
    val gpItems: ArrayList<InAppPurchaseItem>?
)
