/*
 * One article's title, content, publish time and, for events, end time.
 */
package com.valraren.gamesdk.models

data class DetailTinTuc(
    val title: String,
    val content: String,
    val publishDateInt: Long,
    val isEvent: Boolean,
    val mEventEndDateInt: Long
)
