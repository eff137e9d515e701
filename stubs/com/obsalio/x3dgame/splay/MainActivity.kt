/*
 * Stand-in for the game engine's player activity, which InitPermissionActivity opens; the engine
 * itself is not rebuilt. It does the game's part and no more: starts the SDK with the keys from
 * the manifest settings (`splay.api_key`, `splay.sandbox_api_key`), listens for the SDK's local
 * broadcasts and logs and shows what arrived, hands activity results to the SDK, and shows the
 * login form once the SDK has its configuration.
 */

package com.obsalio.x3dgame.splay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession

class MainActivity : Activity() {

    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    private var loginTries = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val error = intent.getStringExtra(EXTRA_ERROR)
            when (intent.action) {
                LOGIN_SUCCESS -> {
                    @Suppress("DEPRECATION")
                    val user = intent.getParcelableExtra<SplaySession>(EXTRA_USER)
                    show("Login success: " + user?.userName)
                }
                LOGIN_ERROR -> show("Login error: $error")
                LOGIN_CANCEL -> show("Login cancelled")
                LOGOUT_SUCCESS -> show("Logout success")
                LOGOUT_ERROR -> show("Logout error: $error")
                PURCHASE_FINISHED -> show("Purchase finished: " + intent.getStringExtra(EXTRA_TRANSACTION_ERROR))
            }
        }
    }

    private val showLogin = object : Runnable {
        override fun run() {
            // The config arrives from the server after init; the form is shown once it is there,
            // or after MAX_LOGIN_TRIES waits, when showLoginForm handles the missing config itself.
            if (SplayGameSDK.getInstance().configuration == null && ++loginTries < MAX_LOGIN_TRIES) {
                handler.postDelayed(this, LOGIN_RETRY_MS)
                return
            }
            show("Showing the login form")
            SplayGameSDK.getInstance().showLoginForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        status.setPadding(32, 32, 32, 32)
        status.text = "Game (stand-in)\n"
        val scroll = ScrollView(this)
        scroll.addView(status)
        setContentView(scroll)

        val filter = IntentFilter()
        for (action in arrayOf(LOGIN_SUCCESS, LOGIN_ERROR, LOGIN_CANCEL, LOGOUT_SUCCESS, LOGOUT_ERROR, PURCHASE_FINISHED)) {
            filter.addAction(action)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)

        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        SplayGameSDK.init(this, metaData?.getString("splay.api_key"), metaData?.getString("splay.sandbox_api_key"))
        show("SDK started")
        handler.post(showLogin)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SplayGameSDK.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        handler.removeCallbacks(showLogin)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun show(message: String) {
        Log.i(TAG, message)
        status.append(message + "\n")
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val LOGIN_SUCCESS = "com.splay.login.success"
        private const val LOGIN_ERROR = "com.splay.login.error"
        private const val LOGIN_CANCEL = "com.splay.login.cancel"
        private const val LOGOUT_SUCCESS = "com.splay.logout.success"
        private const val LOGOUT_ERROR = "com.splay.logout.error"
        private const val PURCHASE_FINISHED = "com.splay.purchase.finished"
        private const val EXTRA_USER = "com.valraren.gamesdk.user"
        private const val EXTRA_ERROR = "com.splay.gamesdk.error"
        private const val EXTRA_TRANSACTION_ERROR = "com.valraren.gamesdk.transaction.error"
        private const val MAX_LOGIN_TRIES = 40
        private const val LOGIN_RETRY_MS = 250L
    }
}
