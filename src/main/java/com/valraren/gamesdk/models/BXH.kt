/*
 * A ranking row: one role's position, server, power, level and vip.
 */
package com.valraren.gamesdk.models

data class BXH(
    val position: Int,
    val serverName: String,
    val roleName: String,
    val power: Long,
    val level: Int,
    val vip: Int
)
