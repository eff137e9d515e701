package com.valraren.gamesdk.widgets

import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valraren.gamesdk.fragments.Fragment_Detail
import com.valraren.gamesdk.fragmentsimport.WebviewFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R

/**
 * Shown by Utils.showDialogDetail with tag TAG_DETAIL_DIALOG: the news item of a non-zero id
 * (Fragment_Detail), else the link (WebviewFragment). Both close it by that tag.
 */
class DetailTinTucDialog() : DialogFragment() {

    constructor(id: Int, link: String, context: Context) : this() {
        arguments = Bundle().apply {
            putInt(Constants.ID, id)
            putString(Constants.WEBVIEW_LINK, link)
        }
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_detail_tintuc, container, false)
        // After a re-creation the child fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            val id = arguments?.getInt(Constants.ID, 0) ?: 0
            val fragment: Fragment
            if (id != 0) {
                fragment = Fragment_Detail()
                fragment.arguments = Bundle().apply { putInt(Constants.ID, id) }
            } else {
                fragment = WebviewFragment()
                fragment.arguments = Bundle().apply {
                    putString(Constants.WEBVIEW_LINK, arguments?.getString(Constants.WEBVIEW_LINK, ""))
                }
            }
            childFragmentManager.beginTransaction().replace(R.id.container_detail, fragment).commit()
        }
        return view
    }
}
