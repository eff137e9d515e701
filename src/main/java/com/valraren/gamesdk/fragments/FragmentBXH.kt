/*
 * Shows ranking lists in a Fragment with three tabs, identified by the type codes 1 (btnLucChien),
 * 2 (btnCapDo) and 3 (btnBangHoi), each enabled by a stored boolean flag. onCreateView hides
 * disabled tabs, opens the first visible one and wires the tab clicks, each of which calls
 * requestData and then records the tab in POSITION_TYPE. requestData sends the list request
 * through SplayNetworkHelper and, until one succeeds, a request for the server list. Each reply
 * fills lvBXH only if its tab still matches POSITION_TYPE. Choosing a server in spServer stores
 * its id in VALUE_SERVERID and reloads the current tab.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.Response
import com.valraren.gamesdk.adapter.BXHAdapter
import com.valraren.gamesdk.adapter.BXHBangHoiAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject

class FragmentBXH : Fragment() {

    private val TAG = javaClass.simpleName
    /**
     * Root view inflated in onCreateView; every view lookup below goes through it.
     */
    private var mParent: View? = null
    /**
     * Assigned in onAttach, which runs before onCreateView, so the lateinit is set by the time
     * views are built.
     */
    private lateinit var mContext: Context
    private lateinit var btnLucChien: Button
    private lateinit var btnBangHoi: Button
    private lateinit var btnCapDo: Button
    private lateinit var lvBXH: ListView
    private lateinit var llItemBXH: LinearLayout
    private lateinit var tvTenNhanVat: TextView
    private lateinit var tvVip: TextView
    private lateinit var spServer: Spinner
    private lateinit var ivImageSpinner: ImageView
    /**
     * Fetched again on every requestData call.
     */
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var rlSpinner: RelativeLayout
    /**
     * Server id sent with every list request; 0 until a server is picked in spServer.
     */
    internal var VALUE_SERVERID: Int = 0
    /**
     * True while a server-list request is pending or has succeeded; see requestData.
     */
    private var REQUEST_SERVER = false

    private lateinit var nwHelper: SplayNetworkHelper
    private var preferenceHelper: SplayPrefHelper? = null
    /**
     * Type code of the tab whose reply may fill the list: 1, 2 or 3, starting at 1.
     */
    internal var POSITION_TYPE = 1

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Throws if attached with a null activity.
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_bxh, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        btnLucChien = mParent!!.findViewById(R.id.btnLucChien)
        btnBangHoi = mParent!!.findViewById(R.id.btnBangHoi)
        btnCapDo = mParent!!.findViewById(R.id.btnCapDo)
        lvBXH = mParent!!.findViewById(R.id.lvBXH)
        llItemBXH = mParent!!.findViewById(R.id.llItemBXH)
        tvTenNhanVat = mParent!!.findViewById(R.id.tvTenNhanVat)
        tvVip = mParent!!.findViewById(R.id.tvVip)
        spServer = mParent!!.findViewById(R.id.spServer)
        ivImageSpinner = mParent!!.findViewById(R.id.ivImageSpinner)
        rlSpinner = mParent!!.findViewById(R.id.rlSpinner)


        // Clips the spinner image and its container to the outline from their backgrounds.
        ivImageSpinner.setClipToOutline(true)
        rlSpinner.setClipToOutline(true)

        // Tabs whose flag is false are set to GONE before the visibility checks below choose the
        // opening tab.
        checkShowButtonLucChien()
        checkShowButtonBangHoi()
        checkShowButtonCapDo()

        // Opening tab priority is btnLucChien, then btnBangHoi, then btnCapDo; the else branch
        // also runs when all three flags are false, so type 2 is requested with its button hidden.
        when {
            btnLucChien.visibility == View.VISIBLE -> {
                Log.i(TAG, "btnLucChien focus")
                btnLucChien.requestFocus()
                requestData(1, VALUE_SERVERID)
                POSITION_TYPE = 1

            }
            btnBangHoi.visibility == View.VISIBLE -> {
                Log.i(TAG, "btnBangHoi focus")
                btnBangHoi.requestFocus()
                btnBangHoi.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
                btnBangHoi.setBackground(mContext.resources.getDrawable(R.drawable.button_default_click))
                requestData(3, VALUE_SERVERID)
                POSITION_TYPE = 3
            }
            else -> {
                Log.i(TAG, "btnCapDo focus")
                btnCapDo.requestFocus()
                btnCapDo.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
                btnCapDo.setBackground(mContext.resources.getDrawable(R.drawable.button_default_click))
                requestData(2, VALUE_SERVERID)
                POSITION_TYPE = 2
            }
        }

        // Each tab click gives its own button the clicked background and focus text colour, resets
        // the other two, sets the header labels and reloads with the current server id.
        btnLucChien.setOnClickListener {
            Log.d(TAG, "click lucchien")
            btnLucChien.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_click))
            btnBangHoi.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setTextColor(activity!!.resources.getColor(R.color.txt_color_unfocus))
            btnLucChien.setTextColor(activity!!.resources.getColor(R.color.txt_color_focus))
            btnBangHoi.setTextColor(activity!!.resources.getColor(R.color.txt_color_unfocus))
            // Types 1 and 2 share these header labels; type 3 sets its own two labels.
            tvTenNhanVat.text = "Tên nhân vật"
            tvVip.text = "Vip"
            requestData(1, VALUE_SERVERID)
            POSITION_TYPE = 1

        }

        btnCapDo.setOnClickListener {
            Log.d(TAG, "click capdo")
            btnLucChien.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_normal))
            btnBangHoi.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_click))
            btnCapDo.setTextColor(activity!!.resources.getColor(R.color.txt_color_focus))
            btnLucChien.setTextColor(activity!!.resources.getColor(R.color.txt_color_unfocus))
            btnBangHoi.setTextColor(activity!!.resources.getColor(R.color.txt_color_unfocus))
            tvTenNhanVat.text = "Tên nhân vật"
            tvVip.text = "Vip"
            requestData(2, VALUE_SERVERID)
            POSITION_TYPE = 2
        }

        btnBangHoi.setOnClickListener {
            Log.d(TAG, "click banghoi")
            btnLucChien.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_normal))
            btnBangHoi.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_click))
            btnCapDo.setBackground(activity!!.resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setTextColor(activity!!.resources.getColor(R.color.txt_color_unfocus))
            btnLucChien.setTextColor(activity!!.resources.getColor(R.color.txt_color_unfocus))
            btnBangHoi.setTextColor(activity!!.resources.getColor(R.color.txt_color_focus))
            tvTenNhanVat.text = "Bang chủ"
            tvVip.text = "Tên bang"
            requestData(3, VALUE_SERVERID)
            POSITION_TYPE = 3
        }
        return mParent
    }

    /**
     * The three checks differ only in preference key and button; a missing key reads as false and
     * hides the tab.
     */
    private fun checkShowButtonLucChien() {
        val isShow = SharedPrefHelper.readBoolean(activity, "rankPower", false)
        if(!isShow)
            btnLucChien.visibility = View.GONE
    }

    private fun checkShowButtonBangHoi() {
        val isShow = SharedPrefHelper.readBoolean(activity, "rankGroup", false)
        if(!isShow)
            btnBangHoi.visibility = View.GONE
    }

    private fun checkShowButtonCapDo() {
        val isShow = SharedPrefHelper.readBoolean(activity, "rankLevel", false)
        if(!isShow)
            btnCapDo.visibility = View.GONE
    }

    /**
     * Internal so the spinner listener can reload the current tab; type picks the endpoint and
     * serverID filters the list.
     */
    internal fun requestData(type: Int, serverID: Int) {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!

        val screenOrientation = Utils.getScreenOrientation(activity!!)

        // The column header row is only shown in landscape
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
            llItemBXH.visibility = View.VISIBLE
        else
            llItemBXH.visibility = View.GONE

        // Types 1 and 2 share one endpoint that takes the type; any other value, in practice 3,
        // goes to the type-less request.
        if (type == 1 || type == 2)  {
            mNetworkHelper.requestDataBXHLucChien(
                type,
                serverID,
                preferenceHelper!!.getServiceId(),
                onSuccessBXHLucChien(type),
                onFailedBXH()
            )
        } else {
            mNetworkHelper.requestDataBXHBangHoi(
                    serverID,
                    preferenceHelper!!.getServiceId(),
                    onSuccessBXHBangHoi(),
                    onFailedBXH()
            )
        }

        // The server list is only fetched once
        if (!REQUEST_SERVER) {
            mNetworkHelper.requestDataBXHServer(
                    preferenceHelper!!.getServiceId(),
                    onSuccessBXHListServer(),
                    Response.ErrorListener { error -> REQUEST_SERVER = false; onFailedBXH().onErrorResponse(error) }
            )
            // The flag is set when the request is issued and cleared when it fails, so the next
            // request asks for the server list again.
            REQUEST_SERVER = true
        }
    }

    /**
     * Type is captured per request so the reply can be matched against the tab chosen when it
     * arrives.
     */
    private fun onSuccessBXHLucChien(type: Int): Response.Listener<JSONObject> {

        return Response.Listener { response ->
            Log.i(TAG, "onSuccessTinTuc = $response")
            try {
                val data = SplayHelper.parseJsonObjectBXH(response)

                // An empty result empties the list. A reply for a tab other than the one chosen
                // last (every caller assigns POSITION_TYPE right after requestData) is dropped.
                if (data != null && type == POSITION_TYPE) {
                    // BXHAdapter gets the type so one adapter renders both type 1 and type 2 rows.
                    val adapter = BXHAdapter(mContext, data, type)

                    lvBXH.adapter = adapter
                }
            } catch (e: Exception) {
                // A parse failure is only logged; the list keeps whatever it showed before.
                Log.i(TAG, "onSuccessTinTuc - Exception " + e.message)
            }
        }
    }

    /**
     * Only logs; the list, selected tab and server id stay unchanged.
     */
    private fun onFailedBXH(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e(TAG, "onFailedTinTuc = $error")
        }
    }

    /**
     * A reply that arrives after another tab was chosen is dropped, as in onSuccessBXHLucChien.
     */
    private fun onSuccessBXHBangHoi(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessBXHBangHoi = $response")
            try {
                val data = SplayHelper.parseJsonObjectBXHBangHoi(response)
                // Only the tab is checked here; whatever parseJsonObjectBXHBangHoi returns is
                // handed to the adapter.
                if (POSITION_TYPE == 3) {
                    val adapter = BXHBangHoiAdapter(mContext, data)
                    lvBXH.adapter = adapter
                }
            } catch (e: Exception) {
                Log.i(TAG, "onSuccessBXHBangHoi - Exception " + e.message)
            }
        }
    }

    private fun onSuccessBXHListServer(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessBXHListServer = $response")
            try {
                val data = SplayHelper.parseJsonObjectBXHServer(response)
                // Names are added in the same order as data, so a spinner position maps back to a
                // server by name.
                val serverList: MutableList<String> = ArrayList()
                for (num in data.indices) {
                    serverList.add(data[num].serverName)
                }
                // After the fragment is detached, activity is null and the spinner keeps its old
                // adapter, but the listener below is still replaced.
                if (activity != null) {
                    val adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, serverList)
                    adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
                    spServer.adapter = adapter

                }

                // A Spinner reports its initial selection once laid out, so this can run without
                // user action and reload the list for the first server.
                spServer.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Matching is by name: if two entries share a name, each match sets
                        // VALUE_SERVERID and sends a request, so the last match's id remains.
                        for (num in data.indices) {
                            if (serverList[position] == data[num].serverName) {
                                VALUE_SERVERID = data[num].serverId
                                // POSITION_TYPE is unchanged here, so the reply passes the tab
                                // check in the success listeners.
                                requestData(POSITION_TYPE, VALUE_SERVERID)
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            } catch (e: Exception) {
                // A malformed server list leaves the spinner and its listener as they were, while
                // REQUEST_SERVER stays true.
                Log.e(TAG, "onSuccessBXHListServer - Exception = " + e.message)
            }
        }
    }
}
