/*
 * Shows a swipeable banner carousel with a row of bullet indicators, filled from a network banner
 * request keyed by the stored service id. onCreateView sends the request. The success listener
 * parses the reply and passes the list to addViewPager, while the failure listener passes an empty
 * list so that a fallback banner is shown instead. addViewPager builds the adapter and dots, and a
 * page-change listener and a self-reposting runnable share the page field to keep the dots and
 * auto-advance in step. onResume and onPause start and stop that runnable on the shared handler.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.splay.R

import org.json.JSONObject

class FragmentThongBao : Fragment() {

    private var mParent: View? = null
    private val TAG = FragmentThongBao::class.java.simpleName

    private lateinit var preferenceHelper: SplayPrefHelper
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var nwHelper: SplayNetworkHelper
    /**
     * Set in onAttach, so onCreateView can read preferences through it.
     */
    private lateinit var mContext: Context
    private var pagerAdapter: CustomPagerAdapter? = null

    private lateinit var viewPager: ViewPager
    private lateinit var layout_dot: LinearLayout
    private lateinit var dot: Array<TextView>
    /**
     * Index of the current page. Both the page-change listener and the runnable write it, so
     * auto-advance continues from a page the user swiped to.
     */
    private var page: Int = 0

    private lateinit var handler: Handler
    /**
     * Milliseconds between auto-advance ticks.
     */
    private var delay = 3000


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = inflater.inflate(R.layout.fragment_thongbao, container, false)
        mParent = parent

        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        // The request is sent before viewPager, layout_dot and handler are assigned below. The
        // listeners use those fields when the reply arrives.
        requestDataBanner()
        viewPager = parent.findViewById(R.id.viewpager)
        layout_dot = parent.findViewById(R.id.layout_dot)
        viewPager.setClipToOutline(true)

        // Bound to the looper of the thread running onCreateView, so posted ticks run on that
        // thread.
        handler = Handler()
        return parent
    }

    private fun requestDataBanner() {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataBanner(preferenceHelper.serviceId,
            onSuccessBanner(), onFailedBanner())
    }

    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i("tracelog", "onSuccessTinTuc = $response")

            // Parses banners under the "button-in-game" key. A null result leaves the pager empty
            // and never starts auto-advance.
            val listBanner = SplayHelper.parseJsonObjectListUrlThongBao("button-in-game", response!!)
            if (listBanner != null) {
                addViewPager(listBanner)
                // Auto-advance starts only after a parsed, non-null list, and only while the
                // fragment is resumed; onResume starts it for a reply that came while paused. The
                // error path never posts the runnable.
                if (isResumed) handler.postDelayed(runnable, delay.toLong())
            }
        }
    }

    private fun onFailedBanner(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError? ->
            Log.e("tracelog", "onFailedTinTuc = $error")
            // A fresh empty list makes addViewPager add the fallback banner, so a failed request
            // still shows one page.
            addViewPager(ArrayList())
        }
    }

    private fun addViewPager(arrayList: ArrayList<Banner>?) {
        val width: Int
        val height: Int

        // An empty list gets one fallback banner and its dot, and is then shown like any other.
        if (arrayList != null && arrayList.size == 0) {
            Log.i(TAG, "addViewPager")
            arrayList.add(Banner(100, "", "https://i.imgur.com/SHA3xHZ.jpeg", "", 1, "browser"))
            addDot(0, arrayList)
        }
        try {
            // The size read at this moment is handed to the adapter, so it reflects the pager's
            // layout when the reply arrives.
            width = viewPager.width
            height = viewPager.height
            val arrayListBanner = ArrayList<Banner>()
            // A null list throws here, and the catch below only logs it, leaving the pager without
            // an adapter.
            for (banner in arrayList!!) {
                arrayListBanner.add(banner)
            }
            Log.i(TAG, "arrayListBanner.size = ${arrayListBanner.size}")
            if (arrayListBanner.size == 0) {
                Log.i(TAG, "addViewPager - arrayListBanner")
                val banner = Banner(100, "", "https://i.imgur.com/SHA3xHZ.jpeg", "", 1, "browser")
                arrayListBanner.add(banner)
            }
            Log.i(TAG, "arrayListBanner.size1 = ${arrayListBanner.size}")
            pagerAdapter = CustomPagerAdapter(activity!!, arrayListBanner, childFragmentManager, width, height)
            viewPager.adapter = pagerAdapter
            addDot(0, arrayListBanner)

            // Each call of addViewPager adds another listener. Each listener records the selected
            // page and redraws all dots for its own list.
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) { }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
                override fun onPageSelected(position: Int) {
                    page = position
                    addDot(page, arrayListBanner)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Exception - addViewPager = ${e.message}")
        }
    }

    private fun addDot(pagePosition: Int, arrayList: ArrayList<Banner>) {
        try {
            Log.i(TAG, "addDot - arrayList = ${arrayList.size}")
            // The dot array is rebuilt on each call, one entry per banner, and the layout is
            // cleared so dots do not pile up. With 3 banners and pagePosition 1, the second bullet
            // gets the selected color and the others stay gray.
            dot = Array(arrayList.size) { TextView(activity!!) }
            layout_dot.removeAllViews()

            for (i in dot!!.indices) {
                if (activity != null) {
                    dot[i] = TextView(activity!!)
                    dot[i].text = Html.fromHtml("&#8226;")
                    dot[i].textSize = 45f
                    dot[i].setTextColor(resources.getColor(R.color.gray))
                    layout_dot.addView(dot[i])
                }
            }
            if (activity != null) {
                // An index outside the array throws here, which the catch only logs.
                dot[pagePosition].setTextColor(resources.getColor(R.color.tintuc_unselect))
            }
        } catch (e: Exception) {
            Log.i(TAG, "addDot - Exception = ${e.message}")
        }
    }

    // Advances the banner pager every `delay` ms, wrapping back to the first page
    var runnable: Runnable = object : Runnable {
        override fun run() {
            if (pagerAdapter != null) {
                // Page resets once it is the last one. With 3 banners, ticks set pages 1, 2, then
                // 0.
                if (pagerAdapter!!.count - 1 <= page) {
                    page = 0
                } else {
                    page++
                }
            } else {
                // Without an adapter, the counter only grows and never wraps.
                page++
            }
            viewPager.setCurrentItem(page, true)
            // Reposting itself keeps the loop running until onPause removes it.
            handler.postDelayed(this, delay.toLong())
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts ticks only once an adapter exists. Before the first reply arrives, the success
        // listener starts them instead.
        if (pagerAdapter != null) handler.postDelayed(runnable, delay.toLong())
    }

    override fun onPause() {
        super.onPause()
        // Removes every pending post of runnable, stopping the loop while the fragment is paused.
        handler.removeCallbacks(runnable)
    }

}
