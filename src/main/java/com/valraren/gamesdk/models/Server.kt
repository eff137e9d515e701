/*
 * Pairs a numeric server id with the name shown for it.
 */
package com.valraren.gamesdk.models

data class Server(
    val serverId: Int,
    val serverName: String
)
