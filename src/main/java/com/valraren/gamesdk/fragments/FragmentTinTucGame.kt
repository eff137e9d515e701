/*
 * Loads a list of Tintuc items for the stored service id as soon as the view is built, then shows
 * them in a ListView, or shows a fallback TextView when the list comes back empty. Tapping an item
 * opens a Fragment_Detail for that item's id in a child container. It also records the id in
 * SharedPrefHelper, refreshes the adapter and recomputes the stored unread count. The network
 * success listener is what assigns listTinTuc and tintucGameAdapter, so item clicks and
 * countTintuc rely on a successful response having arrived first.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.android.volley.Response
import com.valraren.gamesdk.adapter.TintucGameAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R

import java.util.ArrayList

import org.json.JSONObject

class FragmentTinTucGame : Fragment() {

    private val TAG = this::class.java.simpleName
    private lateinit var mContext: Context
    private var mParent: View? = null
    private lateinit var lvTintuc: ListView
    private lateinit var tvTinTuc: TextView
    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var tintucGameAdapter: TintucGameAdapter
    private lateinit var listTinTuc: ArrayList<Tintuc>

    override fun onAttach(context: Activity?) {
        super.onAttach(context)
        // The host activity is kept here because onCreateView and the adapter built later both
        // need a Context.
        mContext = context!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mParent = inflater.inflate(R.layout.fragment_tintucgame, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        lvTintuc = mParent!!.findViewById<ListView>(R.id.lvTintuc)
        tvTinTuc = mParent!!.findViewById<TextView>(R.id.tvTinTuc)

        // The request is asynchronous, so the list and adapter are filled only when
        // onSuccessTinTuc runs, not before onCreateView returns.
        requestData()

        lvTintuc.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                var tintuc = listTinTuc[position]
                Log.i("jdoe", "id = " + tintuc.mId)
                addFragmentDetail(tintuc.mId)
            }

        return mParent!!
    }

    private fun addFragmentDetail(id: Int) {
        var fmManager = childFragmentManager
        var transaction = fmManager!!.beginTransaction()!!
        var bundle = Bundle()
        bundle.putInt("id", id)

        // The item id travels to the detail fragment through its arguments Bundle under the key
        // "id".
        val newFragment = Fragment_Detail()
        newFragment.arguments = bundle
        // The transaction is added to the back stack, so the back action removes the detail
        // fragment and returns to the list.
        transaction.add(R.id.container_button_ingame, newFragment).addToBackStack(null)
        // An item counts as read once its id is stored under its own key
        SharedPrefHelper.writeInteger(activity!!, "" + id, id)
        tintucGameAdapter.notifyDataSetChanged()
        // This runs after the id is written, so the item just opened already counts as read; with
        // 5 items and 2 stored ids, 3 is stored as unread.
        countTintuc()

        transaction!!.commit()
    }

    private fun requestData() {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataTinTuc(
            preferenceHelper!!.serviceId,
            onSuccessTinTuc(),
            onFailedTinTuc()
        )
    }

    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { jsonObject ->
            Log.i("jdoe", "onSuccessTinTuc = " + jsonObject)
            // Each success replaces the whole list with a freshly parsed one instead of merging
            // with the old list.
            listTinTuc = SplayHelper.parseJsonObjectTinTuc(jsonObject)
            if (listTinTuc.size > 0) {
                lvTintuc.visibility = View.VISIBLE
                tvTinTuc.visibility = View.GONE
                tintucGameAdapter = TintucGameAdapter(mContext, listTinTuc)
                // A new adapter is created per response and must be assigned before
                // notifyDataSetChanged can be called in addFragmentDetail.
                lvTintuc.adapter = tintucGameAdapter
            } else {
                lvTintuc.visibility = View.GONE
                tvTinTuc.visibility = View.VISIBLE
            }
        }
    }


    // Stores how many news items are still unread
    private fun countTintuc() {
        var count = 0
        for (tintuc in listTinTuc) {
            // An item counts as read only when the value stored under its id string equals the id
            // itself; a missing key reads back as 0.
            var check = SharedPrefHelper.readInteger(activity, "" + tintuc.mId, 0) == tintuc.mId
            if (check) {
                count++
            }
        }
        // Total minus read gives the unread figure; for example, 4 items with 1 read stores 3
        // under "count_tintuc".
        SharedPrefHelper.writeInteger(activity!!, "count_tintuc", listTinTuc!!.size - count)
        Log.i("abd", "count_sukien = " + count)
    }

    override fun onResume() {
        super.onResume()
        Log.i("abd", "vao day di")
    }

    /**
     * Failures are only logged, so the views keep whatever visibility they had and no fallback
     * text is shown.
     */
    private fun onFailedTinTuc(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e("jdoe", "onFailedTinTuc = " + error)
        }
    }

}
