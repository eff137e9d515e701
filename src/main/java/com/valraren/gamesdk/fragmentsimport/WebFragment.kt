/*
 * Loads a terms, privacy or caller-given page into a WebView with JavaScript turned on, based on
 * the "link" argument. processArguments copies that argument into type, and onCreateView then uses
 * type to pick the URL. For the terms and privacy pages, the language resource picks the "vi" or
 * English URL stored in SplayPrefHelper. When that URL is empty, a bundled asset page is loaded
 * instead. initActions sets the title from the same type value, and the close button pops the back
 * stack.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R

class WebFragment : BaseFragment() {
    /**
     * Holds the "link" argument, such as "tos", "privacy" or a full URL; it stays empty when no
     * such argument is given.
     */
    private var type = ""

    override fun initActions() {
        // Reads type as it is at the time of the call; before processArguments has run, type is
        // empty and the news title is shown.
        if (TextUtils.equals("tos", type)) {
            setTitle(getString(R.string.lbl_title_tos))

        } else if (TextUtils.equals("privacy", type)) {
            setTitle(getString(R.string.lbl_pivacy_policy))
        } else {
            setTitle(getString(R.string.lbl_news))
        }
    }

    override fun initVariables() {
    }

    private fun processArguments() {
        if (arguments != null) {
            val bundle = requireArguments()
            // Without a "link" key, type stays empty, which later leads to the privacy page.
            if (bundle.containsKey("link")) {
                type = bundle.getString("link")!!
                Log.i(TAG, "type = $type")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_web, container, false)
        val btnClose = rootView.findViewById<ImageButton>(R.id.btn_close)
        // Must run before the URL is chosen below, because every branch reads type.
        processArguments()
        btnClose.setOnClickListener { v: View? -> requireFragmentManager().popBackStack() }
        val webView = rootView.findViewById<WebView>(R.id.webview)
        // JavaScript stays enabled for every page loaded here, whether it is a local asset or a
        // remote page.
        webView.settings.javaScriptEnabled = true
        // Falls back to the bundled asset page when no remote URL is configured for the language
        var url: String =
            if (TextUtils.isEmpty(if ("vi".equals(getString(R.string.language))) SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi
                    else SplayPrefHelper.getInstance(mContext)!!.privacy_url_en)
            ) {
                String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))

            } else {
                // Any language other than "vi" uses the English URL.
                if (false == "vi".equals(getString(R.string.language))) {
                    java.lang.String.valueOf(SplayPrefHelper.getInstance(mContext)!!.privacy_url_en)

                } else {
                    java.lang.String.valueOf(SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi)

                }
            }

        // "tos" replaces the default, applying the same language and empty-URL rule to the terms
        // URLs.
        if (TextUtils.equals("tos", type)) {
            url = if (TextUtils.isEmpty(if ("vi".equals(getString(R.string.language))) SplayPrefHelper.getInstance(mContext)!!.tos_url_vi
                    else SplayPrefHelper.getInstance(mContext)!!.tos_url_en)
            ) {
                String.format("file:///android_asset/tos_%s.html", getString(R.string.language))
            } else {
                if (false == "vi".equals(getString(R.string.language))) {
                    java.lang.String.valueOf(SplayPrefHelper.getInstance(mContext)!!.tos_url_en)

                } else {
                    java.lang.String.valueOf(SplayPrefHelper.getInstance(mContext)!!.tos_url_vi)

                }
            }
        } else if (TextUtils.equals("privacy", type)) {
            // Gives the same result as the default above, but does so explicitly for "privacy".
            url = if (TextUtils.isEmpty(if ("vi".equals(getString(R.string.language))) SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi
                    else SplayPrefHelper.getInstance(mContext)!!.privacy_url_en)
            ) {
                String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))

            } else {
                if (false == "vi".equals(getString(R.string.language))) {
                    java.lang.String.valueOf(SplayPrefHelper.getInstance(mContext)!!.privacy_url_en)

                } else {
                    java.lang.String.valueOf(SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi)

                }
            }

        } else if (type.contains("http")) {
            // Any other type that contains "http" is loaded exactly as given.
            url = type
            Log.i(TAG, "url = $url")
        }

        webView.loadUrl(url)

        return rootView
    }

}
