package com.valraren.gamesdk.widgets

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView
import com.valraren.splay.R

/**
 * The SDK's dialogs. Each custom dialog hands a button click to its CustomDialogOnClick, then closes.
 */
object DialogManager {

    interface CustomDialogOnClick {
        fun onClick(v: View)
    }

    /**
     * Guest login: btn_guest_login keeps the guest account, btn_ok goes to the account update.
     */
    fun showGuestLoginRemindDialog(context: Context?, listener: CustomDialogOnClick) {
        showCustomDialog(context, R.layout.dialog_guest_login_remind, null, listener, R.id.btn_guest_login, R.id.btn_ok)
    }

    /**
     * A guest account tries to buy: btn_ok goes to the account update, btn_cancel closes.
     */
    fun showGuestLoginPaymentDialog(context: Context?, listener: CustomDialogOnClick) {
        showCustomDialog(context, R.layout.dialog_guest_login_payment, null, listener, R.id.btn_ok, R.id.btn_cancel)
    }

    /**
     * A locked account, with the server's message: btn_call calls support, btn_cancel closes.
     */
    fun showLockedAccountDialog(context: Context?, message: String, listener: CustomDialogOnClick) {
        showCustomDialog(context, R.layout.dialog_locked_account, message, listener, R.id.btn_call, R.id.btn_cancel)
    }

    /**
     * An account without email or mobile: btn_ok goes to the update, btn_guest_login goes on as it is.
     */
    fun showUpdateInfoDialog(context: Context?, listener: CustomDialogOnClick) {
        showCustomDialog(context, R.layout.dialog_update_info, null, listener, R.id.btn_ok, R.id.btn_guest_login)
    }

    /**
     * A message with one OK button; the listener gets the click and closes the dialog itself.
     */
    fun showPositiveDialog(context: Context?, title: String, message: String, listener: DialogInterface.OnClickListener) {
        if (context == null || context is Activity && context.isFinishing) {
            return
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.acc_ok, listener)
            .show()
    }

    private fun showCustomDialog(context: Context?, layoutId: Int, message: String?, listener: CustomDialogOnClick,
                                 vararg buttonIds: Int) {
        if (context == null || context is Activity && context.isFinishing) {
            return
        }
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutId)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (message != null) {
            dialog.findViewById<TextView>(R.id.message).text = message
        }
        for (id in buttonIds) {
            dialog.findViewById<View>(id).setOnClickListener { v ->
                listener.onClick(v)
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
