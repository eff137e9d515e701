/*
 * Shows a page from the WEBVIEW_LINK argument in a platform (android.app) Fragment. onCreate reads
 * the link into url before onCreateView loads it into a WebView with JavaScript enabled.
 * Navigation stays inside that WebView. The close button dismisses the dialogs tagged
 * "TAG_DETAIL_DIALOG" and "TAG_DIALOG" through the activity's fragment manager.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import com.valraren.splay.R

class WebviewFragment : Fragment() {
    private var mContext: Context? = null
    private var url: String = ""
    private val TAG: String = this.javaClass.simpleName

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Keeps the attaching activity as the context; the !! throws if there is no activity.
        mContext = activity!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mView = inflater.inflate(R.layout.fragment_web, container, false)
        var btnClose = mView.findViewById<ImageButton>(R.id.btn_close)

        // Closes the detail dialog first and then the outer dialog; each step is skipped when no
        // fragment has that tag.
        btnClose.setOnClickListener {
            var fragment: Fragment? = activity!!.fragmentManager.findFragmentByTag(
                "TAG_DETAIL_DIALOG"
            )
            if (null != fragment) {
                (fragment as DialogFragment).dismiss()
            }

            fragment =
                activity!!.fragmentManager!!.findFragmentByTag("TAG_DIALOG")
            if (null != fragment) {
                (fragment as DialogFragment).dismiss()
            }
        }
        val myWebView: WebView = mView.findViewById(R.id.webview)
        myWebView.settings.javaScriptEnabled = true
        // Returning false lets this WebView load the links itself instead of passing them to
        // another app.
        myWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }
        }
        // url is set in onCreate, which runs before this method. It is empty when WEBVIEW_LINK is
        // absent.
        myWebView.loadUrl(url)
        return mView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The default keeps url as "" when the key is present but holds null.
            if (it.containsKey("WEBVIEW_LINK")) {
                url =
                    it.getString("WEBVIEW_LINK", "")
                Log.i(TAG, "type = $url")
            }
        }
    }
}
