/*
 * Shows fetched banners in a swipeable pager with dot indicators, back/next buttons, timed
 * auto-advance and a checkbox that marks the current banner as closed. onAttach stores the
 * context. onCreateView requests the banners and binds the views. The success listener resets the
 * per-user flags once a day, keeps only banners whose flag is 0, and hands them to addViewPager.
 * addViewPager builds the adapter and dots, or closes the host when the list is empty. The page
 * index is shared by the runnable, the buttons, the page listener and the checkbox, and
 * onResume/onPause start and stop the auto-advance.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Uses the platform android.app.Fragment API, so the dialog it closes is looked up in
 * activity.fragmentManager.
 */
class FragmentShowImage : Fragment() {
    private val TAG = javaClass.simpleName
    private var local = 4
    /**
     * Milliseconds between auto-advance steps, and also the wait before the first step after
     * onResume.
     */
    private var delay : Int = 10000
    /**
     * Banner category passed to SplayHelper.parseJsonObjectListUrlShowImage; the "type" argument
     * replaces it in onCreate.
     */
    private var type = "popup"

    private lateinit var nwHelper: SplayNetworkHelper
    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var mContext : Context
    private var mParent : View? = null
    private var pagerAdapter: CustomPagerAdapter? = null
    /**
     * Index of the shown page; the runnable, back/next, onPageSelected and the checkbox listener
     * all read or write it.
     */
    private var page = 0
    private lateinit var handler: Handler
    /**
     * Banners left after filtering out closed ones, in the same order as the adapter's copy, so
     * page indexes both.
     */
    private lateinit var listItem : ArrayList<Banner>
    /**
     * Auto-advance: on the last page it wraps to 0, otherwise it moves one page
     * on. It then reposts itself every delay ms (10000 = 10 s) until onPause removes it.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            if (pagerAdapter != null) {
                // Example: with 3 pages and page 2, the test 2 <= 2 holds, so the pager wraps to
                // 0.
                if (pagerAdapter!!.getCount() - 1 <= page)
                    page = 0
                    else
                        page++
                        } else {
                            page++
                        }
                    viewPager.setCurrentItem(page, true)
                    handler.postDelayed(this, delay.toLong())
                }
            }

    //Khai báo view ở fragment_show_iamge
    private lateinit var viewPager: ViewPager
    private lateinit var layout_dot : LinearLayout
    private lateinit var dot : Array<TextView?>
    private lateinit var btn_close : ImageButton
    private lateinit var btn_back : ImageButton
    private lateinit var btn_next : ImageButton
    private lateinit var cb_check_show_image : CheckBox
    private lateinit var rl_show_image : RelativeLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_show_image, container, false)

        // mContext is set in onAttach, which the framework calls before onCreateView.
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!

        Log.i(TAG, "onCreateView")
        // The response listeners use viewPager, rl_show_image and the other views bound below, so
        // they depend on arriving after this method has finished binding.
        requestDataBanner()

        //Khai báo view ở fragment_show_iamge
        viewPager = mParent!!.findViewById(R.id.viewpager)
        layout_dot = mParent!!.findViewById(R.id.layout_dot)
        btn_close = mParent!!.findViewById(R.id.btn_close)
        btn_back = mParent!!.findViewById(R.id.btn_back)
        btn_next = mParent!!.findViewById(R.id.btn_next)
        cb_check_show_image = mParent!!.findViewById(R.id.cb_check_show_image)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        rl_show_image = mParent!!.findViewById(R.id.rl_show_image)

        //Thực hiện chức năng đóng của button btn_close
        btn_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.i(TAG, "btn_close")
                // Closes the dialog registered under the tag "TAG_DIALOG"; if none is found, the
                // click only logs.
                val fmDialog = activity!!.fragmentManager.findFragmentByTag("TAG_DIALOG")
                if (fmDialog != null) {
                    val dialogFragment = fmDialog as DialogFragment
                    dialogFragment.dismiss()
                }
                Log.i(TAG,"btn_close 1")
            }
        })

        //Thực hiện chức năng của button btn_back
        btn_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stops at the first page; unlike the runnable, it never wraps.
                if (page>0){
                    page --
                    viewPager.setCurrentItem(page, true)
                }
            }
        })

        //Thực hiện chức năng của button btn_next
        btn_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // dot holds one entry per banner, so with 3 banners next stops at page 2.
                if (page<dot.size-1){
                    page ++
                    viewPager.setCurrentItem(page, true)
                }
            }
        })

        //Khởi tạo sự kiện CheckBox
        cb_check_show_image.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                try {
                    if (isChecked){
                        // Stores the flag under "<userId>_<bannerId>" for the banner on the
                        // current page; the next banner load skips banners whose flag is 1. Any
                        // exception is only logged and nothing is written.
                        Log.i(TAG,"vao 4 " + "btn_close = " + preferenceHelper!!.userId + "_" + listItem.get(page).id)
                        SharedPrefHelper.writeInteger(mContext, preferenceHelper!!.userId + "_" + listItem.get(page).id, 1) // check = true
                    }else{
                        Log.i(TAG,"vao 5 " + "btn_close = " + preferenceHelper!!.userId + "_" + listItem.get(page).id)
                        SharedPrefHelper.writeInteger(mContext, preferenceHelper!!.userId + "_" + listItem.get(page).id, 0) // check = false
                    }
                }catch (e : Exception){
                    Log.i(TAG, "setOnCheckedChangeListener = " + e.message)
                }
            }
        })

        // Clips page content to the view's outline, which by default follows the background
        // drawable set in addViewPager.
        viewPager.setClipToOutline(true)
        // Created here so the runnable can be posted on it in onResume, which runs after
        // onCreateView.
        handler = Handler()
        return mParent
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mContext = activity!!
    }

    // Does not call super, so no instance state is saved
    override fun onSaveInstanceState(outState: Bundle) {
    }

    private fun requestDataBanner() {
        nwHelper.requestDataBanner(preferenceHelper!!.serviceId, onSuccessBanner(), onFailedBanner())
    }

    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessTinTuc = $response")
            var listUrlThongBao = SplayHelper.parseJsonObjectListUrlShowImage(type, response)
            // An empty parse result does nothing more: addViewPager is not called and the views
            // keep their layout defaults.
            if (listUrlThongBao.size > 0) {
                Log.i(TAG, "listUrlThongBao = " + listUrlThongBao.size)
                listItem = ArrayList()
                // Daily reset: when the date stored under "<userId>_KEY_TIMER" differs from
                // today's date, today's date is saved and every fetched banner's flag goes back to
                // 0, so closed banners return the next day.
                if (!TextUtils.equals(
                        SharedPrefHelper.readString(mContext, preferenceHelper!!.userId.toString() + "_KEY_TIMER", ""),
                        Utils.getDate(Utils.getLocalTime())
                    )
                ) {
                    SharedPrefHelper.writeString(
                        mContext, preferenceHelper!!.userId.toString() + "_KEY_TIMER", Utils.getDate(
                            Utils.getLocalTime()
                        )
                    )
                    for (banner in listUrlThongBao) {
                        SharedPrefHelper.writeInteger(mContext, preferenceHelper!!.userId.toString() + "_" + banner.id, 0)
                    }
                }
                for (banner in listUrlThongBao) {
                    Log.i(TAG, "vao 1 " + preferenceHelper!!.userId.toString() + "_" + banner.id)
                    // Example: if user 42 closed banner 7 earlier today, "42_7" reads 1 and only
                    // the other banners are added.
                    val closeFlag = SharedPrefHelper.readInteger(mContext, preferenceHelper!!.userId.toString() + "_" + banner.id, 0) // 1 đóng, 0 mở
                    if (closeFlag == 0) {
                        listItem.add(banner)
                        Log.i(TAG, "vao 2 ")
                    }
                }
                Log.i(TAG, "listItem = " + listItem.size)
                addViewPager(listItem)
            }
        }
    }


    private fun onFailedBanner(): Response.ErrorListener {
        return Response.ErrorListener { e ->
            Log.e("devlog", "onFailedTinTuc = " + e.toString())
            // A failed request is handled as an empty list, which finishes the activity and
            // dismisses the dialog.
            addViewPager(ArrayList())
        }
    }

    private fun addViewPager(listBanner : ArrayList<Banner>?) {
        try {
            // A non-null empty list finishes the host activity at once; the code below still runs,
            // so the dialog is dismissed too.
            if (listBanner != null && listBanner.size == 0) {
                activity?.finish()
            } else {
                viewPager.background = activity!!.resources.getDrawable(R.drawable.custom_border_thongbao)
            }

            // Size measured at the time the response arrives; it is handed to CustomPagerAdapter.
            var w = viewPager.width
            var h = viewPager.height

            var list = ArrayList<Banner>()
            // Copies the banners so the adapter and the page listener share one list in listItem's
            // order.
            for (item in listBanner!!){
                list.add(item)
            }

            if (list.size > 0) {
                rl_show_image.visibility = View.VISIBLE
                Log.i(TAG, "arrayListBanner = " + list.size)
                pagerAdapter = CustomPagerAdapter(activity!!, list, activity!!.fragmentManager, w, h)
                viewPager.adapter = pagerAdapter

                // Starts with the first dot highlighted, matching the adapter's initial page.
                addDot(0, list)

                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    override fun onPageSelected(position: Int) {
                        // Keeps page in step with swipes and with setCurrentItem from the buttons
                        // and runnable, then redraws the dots.
                        page = position
                        addDot(page, list)
                    }

                    override fun onPageScrollStateChanged(state: Int) {}
                })

                viewPager.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {}
                })

            } else {
                // With nothing to show, the content is hidden and the "TAG_DIALOG" dialog, if
                // present, is dismissed.
                rl_show_image.visibility = View.GONE
                val fmDialog = activity!!.fragmentManager.findFragmentByTag("TAG_DIALOG")
                if (fmDialog != null) {
                    val dialogFragment = fmDialog as DialogFragment
                    dialogFragment.dismiss()
                }
            }

        }catch (e : Exception){
            // Any exception here is only logged, so the pager may be left partly set up.
            Log.i(TAG,"addViewPager - Exception =" + e.message)
        }
    }

    private fun addDot(page_position: Int, arrayListBanner : ArrayList<Banner>?) {
        try {
            // Rebuilt on every call, so the dot count always equals the list size and bounds
            // btn_next.
            dot = Array(arrayListBanner!!.size) { TextView(activity) }

            layout_dot.removeAllViews()
            for (i in dot.indices) {
                if (activity != null) {
                    dot[i] = TextView(activity)
                    // Each dot is a gray bullet character, 45sp in size.
                    dot[i]!!.text = Html.fromHtml("&#8226;")
                    dot[i]!!.textSize = 45f
                    dot[i]!!.setTextColor(resources.getColor(R.color.gray))

                    layout_dot.addView(dot[i])
                }
            }
            if (activity != null) {
                Log.i(TAG,"vao 3 ")
                // Only the dot at page_position gets R.color.tintuc_unselect; a position outside
                // the list throws, and the catch below logs it.
                dot[page_position]!!.setTextColor(resources
                    .getColor(R.color.tintuc_unselect))
                // Unchecking fires the checkbox listener only if the box was checked; the listener
                // then writes 0 for the banner at the current page, which has already moved to the
                // new position.
                cb_check_show_image.isChecked = false
            }
        }catch (e : Exception){
            Log.e(TAG,"addDot - Exception" + e.message)

        }
    }

    override fun onPause() {
        super.onPause()
        // Removing here and posting in onResume means each resume starts one new chain and no step
        // runs while paused.
        handler.removeCallbacks(runnable)
    }

    override fun onResume() {
        super.onResume()
        // The first auto-advance step comes one full delay after resuming.
        handler.postDelayed(runnable, delay.toLong())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var bundle = this.arguments
        if (bundle != null){
            // "popup" is used when the arguments lack the "type" key.
            type = bundle.getString("type", "popup")
            Log.i(TAG,"type = " + type)
        }
    }

}
