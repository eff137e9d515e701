package com.valraren.gamesdk.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

/**
 * Event rows (FragmentSuKien): image, title, time left. An item is read once its id is stored under
 * the key "<id>" (the list fragments write it on a click), and unread rows carry a mark.
 */
open class TintucAdapter(protected val mContext: Context, protected val mListTintuc: ArrayList<Tintuc>) : BaseAdapter() {

    override fun getCount(): Int {
        return mListTintuc.size
    }

    override fun getItem(position: Int): Any {
        return mListTintuc[position]
    }

    override fun getItemId(position: Int): Long {
        return mListTintuc[position].mId.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.item_tintuc, parent, false)
        val ivTintuc = itemView.findViewById<ImageView>(R.id.ivTintuc)
        val txtTitle = itemView.findViewById<TextView>(R.id.txtTitle)
        val txtDate = itemView.findViewById<TextView>(R.id.txtDate)
        val viewUnread = itemView.findViewById<View>(R.id.view_unread)
        val tintuc = mListTintuc[position]

        txtTitle.text = tintuc.title
        txtDate.text = getDate(tintuc)
        Glide.with(mContext)
            .load(tintuc.imageUrl)
            .error(R.drawable.banner_default)
            .into(ivTintuc)

        val isRead = SharedPrefHelper.readInteger(mContext, "" + tintuc.mId, 0) == tintuc.mId
        viewUnread.visibility = if (isRead) View.INVISIBLE else View.VISIBLE
        txtTitle.setTypeface(null, if (isRead) Typeface.NORMAL else Typeface.BOLD)
        return itemView
    }

    /**
     * An event shows the time it has left.
     */
    protected open fun getDate(tintuc: Tintuc): String {
        return Utils.getTimeSuKien(tintuc.eventEndTimeInt)
    }
}
