/*
 * Handles the buttons of the locked account dialog, sending a click event to analytics first. The
 * call button opens the phone dialer with a fixed number, or shows a toast if no app can dial. The
 * cancel button clears the preference helper of the SDK instance passed in.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class LockedAccountDialogClick(val sdk: SplayGameSDK) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        when(v.id){
            R.id.btn_call ->{
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")

                val packageManager: PackageManager = SplayGameSDK.appContext!!.packageManager
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:5550100")
                // resolveActivity returns null when no installed app handles ACTION_DIAL, and
                // starting the intent then would throw ActivityNotFoundException.
                val isIntentSafe = intent.resolveActivity(packageManager) != null
                if(isIntentSafe) {
                    SplayGameSDK.appContext!!.startActivity(intent)
                }else{
                    Toast.makeText(SplayGameSDK.appContext, SplayGameSDK.appContext!!.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show()

                }
            }
            R.id.btn_cancel ->{
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                sdk.preferenceHelper!!.clear()

            }
        }
    }
}
