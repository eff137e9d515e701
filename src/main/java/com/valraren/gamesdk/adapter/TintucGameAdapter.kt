package com.valraren.gamesdk.adapter

import android.content.Context

import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.Utils

import java.util.ArrayList

/**
 * News rows (FragmentTinTucGame): as the event rows, with the publication date.
 */
class TintucGameAdapter(context: Context, listTintuc: ArrayList<Tintuc>) : TintucAdapter(context, listTintuc) {

    override fun getDate(tintuc: Tintuc): String {
        return Utils.getDate(tintuc.publishDateInt * 1000)
    }
}
