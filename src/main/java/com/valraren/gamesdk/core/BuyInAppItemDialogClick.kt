/*
 * Handles the guest-payment dialog: both buttons are logged under DIALOG_GUEST_ACC_PAYMENT, and
 * only ok goes further, opening AuthenActivity on the account update screen.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class BuyInAppItemDialogClick : DialogManager.CustomDialogOnClick {
    /**
     * Clicks on any other view id are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // A guest account cannot buy, so it is sent to the account update first.
            R.id.btn_ok -> {
                AnalyticsHelper.sendEvent(Constants.DIALOG_GUEST_ACC_PAYMENT, "click", "ok")
                val intent = Intent(SplayGameSDK.appContext!!, AuthenActivity::class.java)
                // With this flag set and no "fragment_name" extra, AuthenActivity falls through to
                // UpdateGuestAccountFragment.
                val bundle = Bundle().apply { this.putBoolean(Constants.SPLAY_PROFILE_UPDATE, true) }
                intent.putExtras(bundle)
                SplayGameSDK.appContext!!.startActivity(intent)
            }
            R.id.btn_cancel -> {
                AnalyticsHelper.sendEvent(Constants.DIALOG_GUEST_ACC_PAYMENT, "click", "cancel")
            }
        }
    }
}
