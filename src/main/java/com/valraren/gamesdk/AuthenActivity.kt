package com.valraren.gamesdk

import android.content.Context
import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.valraren.gamesdk.fragments.AuthenFragment
import com.valraren.gamesdk.fragmentsimport.DeleteAccountInfoFragment
import com.valraren.gamesdk.fragmentsimport.DeleteAccountPasswordFragment
import com.valraren.gamesdk.fragmentsimport.InApp1PurchaseFragment
import com.valraren.gamesdk.fragmentsimport.UpdateGuestAccountFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

/**
 * Hosts the SDK's account screens in R.id.container, the one its extras ask for: "fragment_name"
 * (payment, account deletion), Constants.SPLAY_PROFILE_UPDATE (guest account update), else the
 * login and sign-up tabs. Closing it without a result gives the caller RESULT_CANCELED.
 */
class AuthenActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authen)
        // The login screen sets its own listener on this button.
        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }
        // After a re-creation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, chooseFragment())
                .commit()
        }
    }

    private fun chooseFragment(): Fragment {
        val extras = intent.extras ?: Bundle()
        val fragment: Fragment = when (extras.getString(Constants.FRAGMENT_NAME)) {
            Constants.FRAGMENT_PAYMENT -> InApp1PurchaseFragment()
            Constants.FRAGMENT_DELETE_USER_INPUT_PASSWORD -> DeleteAccountPasswordFragment()
            Constants.FRAGMENT_DELETE_USER_INFO -> DeleteAccountInfoFragment()
            else -> if (extras.getBoolean(Constants.SPLAY_PROFILE_UPDATE, false)) {
                UpdateGuestAccountFragment()
            } else {
                AuthenFragment()
            }
        }
        // Payment reads "order_id" and "product_id"; the login tabs get "com.valraren.gamesdk.login.methods".
        fragment.arguments = Bundle(extras)
        return fragment
    }
}
