/*
 * A ranking row for a named group: position, server, power, level, ceo.
 */
package com.valraren.gamesdk.models

data class BXHBangHoi(
    val position: Int,
    val serverName: String,
    val name: String,
    val power: Long,
    val level: Int,
    val ceo: String
)
