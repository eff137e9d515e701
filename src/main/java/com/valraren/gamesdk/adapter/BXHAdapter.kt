/*
 * Binds a list of BXH records to rows of the item_bxh layout, showing each record's rank, server
 * name, role name, power, level and vip. getView reads the rank from the record's own position
 * field, not from the list index, so the rank text and the alternating row colour follow the data.
 * Rows are filled differently by screen orientation: landscape shows ranks 1 to 3 as images and
 * puts plain numbers in the stat columns, while portrait keeps the rank as sized text and adds
 * labels to the stats. The context passed in must be an Activity, because getView casts it for the
 * orientation check.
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

import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

class BXHAdapter : BaseAdapter {
    private var count_number = 0
    private val mContext: Context
    private val mListBXH: ArrayList<BXH>
    /**
     * Picks the portrait column order: 1 puts power in txtLucChien and level in txtCap, and any
     * other value swaps the two.
     */
    private val position_type: Int

    internal constructor(mContext: Context, mListBXH: ArrayList<BXH>, position_type: Int) : super() {
        this.mContext = mContext
        this.mListBXH = mListBXH
        this.position_type = position_type
    }

    override fun getCount(): Int {
        return mListBXH.size
    }

    override fun getItem(position: Int): Any {
        return mListBXH[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Builds each row from item_bxh and fills it from mListBXH[i]; the even or odd rank decides
     * the colour, and orientation decides the rank style and the stat text.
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
        // The rank is taken from the record, so a record at index 0 whose position is 4 still
        // shows 4 and, being even, gets color_bxh_2.
        val position = mListBXH[i].position;
        if(position%2==0){
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_2))
        }else{
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_1))
        }
        // In landscape, ranks 1, 2 and 3 hide txtHang and show a drawable in rlIvHang; every other
        // rank is printed as text.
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
            // Portrait always prints the number: ranks 1 to 3 get 50sp text and all other ranks
            // get 30sp.
            if (position == 1 || position == 2 || position == 3) {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50F);
            }else{
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30F);
            }

            txtHang.text = "" + position
        }

        txtMaychu.text = mListBXH[i].serverName

        txtName.text = mListBXH[i].roleName
        if ((Utils.getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE)) {
            // Landscape shows bare values, with power passed through Utils.convertMoneyToString
            // using "." as its second argument.
            txtLucChien.text = Utils.convertMoneyToString(mListBXH[i].power, ".")
            txtCap.text = "" + mListBXH[i].level
            txtVip.text = "" + mListBXH[i].vip
        } else {
            // ivIconVip is only looked up and given the vector_bxh icon in portrait; landscape
            // leaves it as the layout defines it.
            val ivIconVip = itemView.findViewById<ImageView>(R.id.ivIconVip)
            ivIconVip.background =
                mContext.resources.getDrawable(R.mipmap.vector_bxh)
            // type 1 shows combat power first, otherwise the level comes first
            if(position_type==1){
                txtLucChien.text = "LC: " + Utils.convertMoneyToString(mListBXH[i].power, ".")
                txtCap.text = "Cấp " + mListBXH[i].level
            }else{
                txtLucChien.text =  "Cấp " + mListBXH[i].level
                txtCap.text ="LC: " + Utils.convertMoneyToString(mListBXH[i].power, ".")
            }
            txtVip.text ="VIP " + mListBXH[i].vip
        }
        return itemView
    }


}
