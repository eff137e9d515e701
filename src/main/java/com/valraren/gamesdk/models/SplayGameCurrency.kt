package com.valraren.gamesdk.models

/**
 * The game's currency; data holds its name.
 */
class SplayGameCurrency(val data: String?)
