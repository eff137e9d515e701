/*
 * Inflates a dead-end notice whose only button pops the fragment back stack, and reports the
 * screen view and sets the title once the base fragment's setup hooks run.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R

/**
 * Shown by ForgotPassFragment when the account has neither email nor mobile: the password cannot be
 * reset here. OK goes back.
 */
class MissingInfoAccountFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_missing_info, container, false)
        mParent!!.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            // Popping rather than replacing returns to whichever screen pushed this one, with its
            // input kept.
            requireFragmentManager().popBackStack()
        }
        return mParent
    }

    override fun initVariables() {
        // The cast throws a ClassCastException if mContext is not an Activity.
        AnalyticsHelper.sendScreenView(mContext as Activity, Constants.SCREEN_MISSING_INFO)
    }

    override fun initActions() {
        setTitle(getString(R.string.acc_missing_info_title))
    }
}
