/*
 * Fills item_bxh rows from BXHBangHoi records, showing rank, server name, name, power, level and
 * the ceo field. The records hold a zero-based position, so getView adds one before it picks the
 * row colour and the rank style. As with the player list, landscape shows ranks 1 to 3 as
 * drawables and portrait shows the rank as text sized 50sp or 30sp. Power always goes in
 * txtLucChien, while orientation decides whether level or ceo fills txtCap and txtVip. The context
 * must be an Activity, because getView casts it to read the orientation.
 */
package com.valraren.gamesdk.adapter

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

class BXHBangHoiAdapter : BaseAdapter {
    private var count_number = 0
    private val mContext: Context
    private val mListBXHBangHoi: ArrayList<BXHBangHoi>

    internal constructor(mContext: Context, mListBXHBangHoi: ArrayList<BXHBangHoi>) : super() {
        this.mContext = mContext
        this.mListBXHBangHoi = mListBXHBangHoi

    }

    override fun getCount(): Int {
        return mListBXHBangHoi.size
    }

    override fun getItem(position: Int): Any {
        return mListBXHBangHoi[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Inflates a row from item_bxh for index i and fills it from mListBXHBangHoi[i].
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.item_bxh, viewGroup,false)
        val ivHang = itemView.findViewById<ImageView>(R.id.ivHang)
        val rlIvHang = itemView.findViewById<RelativeLayout>(R.id.rlIvHang)
        val txtHang = itemView.findViewById<TextView>(R.id.txtHang)
        val txtMaychu = itemView.findViewById<TextView>(R.id.txtMaychu)
        val txtName = itemView.findViewById<TextView>(R.id.txtName)
        val txtLucChien = itemView.findViewById<TextView>(R.id.txtLucChien)
        val txtCap = itemView.findViewById<TextView>(R.id.txtCap)
        val txtVip = itemView.findViewById<TextView>(R.id.txtVip)
        val llBXH = itemView.findViewById<LinearLayout>(R.id.llBXH)
        txtHang.visibility = View.VISIBLE
        // One is added to the stored position, so position 0 shows rank 1 and, being odd, gets
        // color_bxh_1, while position 1 shows rank 2 and gets color_bxh_2.
        val position =mListBXHBangHoi[i].position+1;
        if(position%2==0){
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_2))
        }else{
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_1))
        }
        // Landscape swaps the text rank for a drawable in rlIvHang for ranks 1 to 3 only; rank 4
        // and above stay as text.
        if (Utils.getScreenOrientation((mContext as Activity)) == Configuration.ORIENTATION_LANDSCAPE) {
            when (position) {
                1 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background = mContext.resources.getDrawable(R.drawable.untitled_1_03)
                }
                2 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background = mContext.resources.getDrawable(R.drawable.untitled_1_07)
                }
                3 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background = mContext.resources.getDrawable(R.drawable.untitled_1_05)
                }
                else -> {
                    txtHang.text = "" + position
                }
            }
        } else {
            // Portrait keeps the rank as text in every case and only changes its size, 50sp for
            // the top three and 30sp for the rest.
            if (position == 1 || position == 2 || position == 3) {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50F);
            }else{
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30F);
            }
            txtHang.text = "" + position
        }
        txtMaychu.text = mListBXHBangHoi[i].serverName
        txtName.text =  mListBXHBangHoi[i].name
        // Power is set before the orientation check because both layouts show it in the same
        // column.
        txtLucChien.text = Utils.convertMoneyToString(mListBXHBangHoi[i].power, ".")
        // Landscape puts the raw level in txtCap and the ceo value in txtVip.
        if ((Utils.getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE)) {
            txtCap.text = "" + mListBXHBangHoi[i].level
            txtVip.text = mListBXHBangHoi[i].ceo
        }else{
            // Portrait sets the vector_9 icon, moves ceo into txtCap and shows the level with the
            // "Cấp bang: " label in txtVip.
            val ivIconVip = itemView.findViewById<ImageView>(R.id.ivIconVip)
            ivIconVip.background = mContext.resources.getDrawable(R.mipmap.vector_9)

            txtCap.text ="" +  mListBXHBangHoi[i].ceo
            txtVip.text =  "Cấp bang: " + mListBXHBangHoi[i].level
        }

        return itemView
    }


}
