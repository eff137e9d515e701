/*
 * Shows a list of events fetched from the network for the stored service id and tracks how many of
 * them the user has not opened. onCreateView wires the views and starts the request, and the
 * success callback fills listTinTuc and chooses between the list and the tvSuKien message. Tapping
 * an item opens a detail fragment for its id, marks that id as read in shared preferences and
 * rewrites the unread count. onAttach must run first, since mContext feeds both the preference
 * helper and the adapter.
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
import android.widget.ListView
import android.widget.TextView
import com.android.volley.Response
import com.valraren.gamesdk.adapter.TintucAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R
import org.json.JSONObject

class FragmentSuKien : Fragment() {

    private lateinit var tvSuKien: TextView
    /**
     * Assigned only in the success callback. Because it is lateinit, reading it before that
     * throws.
     */
    private lateinit var listTinTuc: ArrayList<Tintuc>
    private lateinit var lvTintuc: ListView
    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var tintucAdapter: TintucAdapter
    private lateinit var mContext: Context
    private val TAG = javaClass.simpleName
    private var mParent: View? = null
    private lateinit var mNetworkHelper: SplayNetworkHelper

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_sukien, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        lvTintuc = mParent!!.findViewById(R.id.lvTintuc)
        tvSuKien = mParent!!.findViewById(R.id.tvSuKien)

        // The request starts before the click listener exists. Items can only be tapped once the
        // success callback has set listTinTuc and the adapter.
        requestData()
        lvTintuc.setOnItemClickListener { parent, view, position, id ->
            var tintuc: Tintuc = listTinTuc.get(position)
            Log.i(TAG, "id = " + tintuc.getMId())
            addFragmentDetail(tintuc.getMId())
        }
        return mParent
    }

    /**
     * The detail is added over container_button_ingame rather than replacing it, with a back-stack
     * entry so Back removes it. The read mark and count update run before commit, so the stored
     * count already excludes this event.
     */
    private fun addFragmentDetail(id: Int) {
        val fragmentManager = childFragmentManager
        val ft = fragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putInt("id", id)
        val fragment_detail = Fragment_Detail()
        fragment_detail.arguments = bundle
        val transaction = ft.add(R.id.container_button_ingame, fragment_detail)
        transaction.addToBackStack(null)
        // Remember the event as read, keyed by its id
        SharedPrefHelper.writeInteger(activity!!, id.toString() + "", id)
        // Lets the rows be rebuilt after the read mark changes.
        tintucAdapter.notifyDataSetChanged()
        countSukien()
        ft.commit()
    }

    private fun requestData() {
        Log.i(TAG, "requestData - FragmentSuKien")
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataSukien(preferenceHelper!!.getServiceId(), onSuccessSuKien(), onFailedSuKien())
    }

    /**
     * An empty parsed list hides the ListView and shows tvSuKien instead. Each successful response
     * builds a new adapter over the new list.
     */
    private fun onSuccessSuKien(): Response.Listener<JSONObject> {
        return Response.Listener {
            Log.i(TAG, "onSuccessTinTuc = " + it)
            listTinTuc = SplayHelper.parseJsonObjectSukien(it)
            if (listTinTuc.size > 0) {
                lvTintuc.visibility = View.VISIBLE
                tvSuKien.visibility = View.GONE
                tintucAdapter = TintucAdapter(mContext, listTinTuc)
                lvTintuc.adapter = tintucAdapter
            } else {
                lvTintuc.visibility = View.GONE
                tvSuKien.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Returns the event count. It is valid only after a successful response; otherwise the
     * lateinit access throws.
     */
    public fun getlistItem(): Int {
        Log.i(TAG, "getlistItem = " + listTinTuc!!.size)
        return listTinTuc!!.size
    }

    /**
     * A failure only logs: the views keep their inflated visibility and listTinTuc stays unset.
     */
    private fun onFailedSuKien(): Response.ErrorListener {
        return Response.ErrorListener {
            Log.e(TAG, "onFailedTinTuc = " + it)
        }
    }

    // Stores the number of events not yet read under "count_sukien"
    private fun countSukien() {
        // An event counts as read only when its stored integer equals its own id, and a missing
        // key reads the default 0. Example: with 5 events where ids 3 and 8 hold 3 and 8,
        // countSukien becomes 2 and 5 - 2 = 3 is stored.
        var countSukien = 0
        for (tintuc in listTinTuc!!) {
            if (SharedPrefHelper.readInteger(activity, tintuc.getMId().toString() + "", 0) == tintuc.getMId()) {
                countSukien++
            }
        }
        SharedPrefHelper.writeInteger(activity!!, "count_sukien", listTinTuc!!.size - countSukien)
        Log.i("abd", "count_sukien = " + countSukien)
    }

    override fun onResume() {
        super.onResume()
        Log.i("abd", "vao day di")
    }

}
