package com.valraren.gamesdk.models

/**
 * url is the image, link where a tap leads, url_open_type how it opens ("web-view" or other).
 */
data class Banner(
    val id: Int,
    val title: String,
    val url: String,
    val link: String,
    val sort: Int,
    val url_open_type: String
)
