/*
 * Pages a list of Banner records in a ViewPager, inflating pager_item for each page and using the
 * inflated view as that page's key object. For a banner with a non-empty link, instantiateItem
 * loads the banner's url as a bitmap with Glide and scales it to the larger of the width and
 * height it was given; banners without a link show banner_default. Tapping a banner with a link
 * first tries the link as a number for Utils.showDialogDetail. If that fails, the url_open_type
 * field decides between a detail dialog with the link and an external ACTION_VIEW intent.
 * destroyItem removes the same view that instantiateItem added to the container.
 */
package com.valraren.gamesdk.adapter

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

class CustomPagerAdapter(private val  context:Context,
                         private val banners:ArrayList<Banner>,
                         private val fragmentManager:FragmentManager,
                         private val width:Int,private val height:Int) : PagerAdapter() {
    private val TAG: String? =CustomPagerAdapter::class.java.simpleName;

    override fun getCount(): Int {
        return banners.size
    }

    /**
     * instantiateItem returns the page view itself, so a page matches its key by identity.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var view = LayoutInflater.from(context).inflate(R.layout.pager_item, container, false)
        var ivBanner = view.findViewById<ImageView>(R.id.ivBanner);
        ivBanner.setClipToOutline(true);
        var url = banners[position].url;
        Log.i(TAG, "mListKhoahoc.get(i).getUrlImage() = " + banners[position]);
        if(url.startsWith("//") && !url.contains("https://")){ // them contain de bo qua nhung link bat dau bang https
            url = url.replace("//","https://");
        }
        Log.i(TAG, "url = " + url);
        // Uses the larger screen side as the target width, so width 720 with height 1280 scales to
        // 1280.
        var width = this.width;
        if(width<height){
            width = height;
        }

        // Only banners with a non-empty link load their own url; others get banner_default
        // straight into ivBanner.
        if(!TextUtils.isEmpty(banners[position].link)){
            Log.i(TAG, "vao day lay link");
            Glide.with(ivBanner.context)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(object : CustomTarget<Bitmap>() {
                    // With a target width of 1280, a 600x200 bitmap gives 200*1280/600 = 426 after
                    // integer division; coerceAtLeast(1) keeps both sizes positive for
                    // createScaledBitmap.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // scale the banner to the larger screen side, keeping its aspect ratio
                        val scaledHeight = (resource.height * width / resource.width).coerceAtLeast(1)
                        ivBanner.setImageBitmap(Bitmap.createScaledBitmap(resource, width.coerceAtLeast(1), scaledHeight, true))
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                });
        }else{
            Glide.with(ivBanner.context)
                .load(R.drawable.banner_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(ivBanner);
        }


        // The page has to be added to the container before instantiateItem returns it as the page
        // key.
        container.addView(view)
        // A numeric link such as "125" opens showDialogDetail(125, "", context); a non-numeric
        // link fails toInt and falls through to the catch, where url_open_type "web-view" opens
        // the dialog with id 0 and the link, and any other type opens an ACTION_VIEW intent.
        ivBanner.setOnClickListener {
            if(!TextUtils.isEmpty(banners[position].link)){
                try {
                    Log.i("CustomPagerAdapter","click banner = "+ banners[position].link);
                    val idGiftcode = banners[position].link.toInt();
                    Utils.showDialogDetail(idGiftcode,"",context);
                } catch (e: Exception) {
                    Log.e("CustomPagerAdapter","Exception = "+ e.message);
                    try {
                        if("web-view".equals(banners[position].url_open_type)){
                            Utils.showDialogDetail(0,banners[position].link, context);
                        }else{
                            val uri =Uri.parse(banners[position].link);
                            val intent =Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                    } catch (e: Exception) {
                        // A failure while showing the dialog or starting the intent is logged and
                        // the tap does nothing more.
                        Log.i("CustomPagerAdapter", "ivBanner - click - Exception" + e.message)
                    }
                }
            }
        }

        return view
    }
    /**
     * Removes the view that instantiateItem added for this page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container?.removeView(obj as View)
    }
    override fun getItemPosition(`object`: Any): Int {

        // The PagerAdapter default returns POSITION_UNCHANGED, so notifyDataSetChanged keeps
        // existing pages rather than rebuilding them.
        return super.getItemPosition(`object`)
    }
}
