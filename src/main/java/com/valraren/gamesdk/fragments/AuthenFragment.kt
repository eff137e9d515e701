/*
 * Hosts a two-tab authentication screen, with login at position 0 and sign-up at position 1, where
 * picking a tab swaps the matching child fragment into container_1. onCreateView builds the tabs
 * and attaches the listener, and the listener performs each swap. onActivityCreated then picks the
 * starting tab from a first-launch preference. currentTab records the last tab shown, so a later
 * onActivityCreated on the same instance selects that tab again.
 */
package com.valraren.gamesdk.fragments

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.fragmentsimport.BaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterAccountFragment
import com.valraren.splay.R

class AuthenFragment : BaseFragment() {

    /**
     * Null until onCreateView runs. Every later use force-unwraps it, so it must not be read
     * before the view exists.
     */
    var tabLayout: TabLayout? = null
    /**
     * Position of the last selected or reselected tab: 0 for login, 1 for sign-up. It lives only
     * in memory and is not written to the saved-state bundle.
     */
    var currentTab :Int = 0
    var i: Int = 0

    override
    /**
     * The tabs are added before the listener is attached, so TabLayout's automatic selection of
     * the first added tab loads no child. The first child appears only when onActivityCreated
     * selects a tab.
     */
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_authen, container, false)
        tabLayout = mParent!!.findViewById(R.id.tabs)
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.title_login)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.title_signup)))
        val childFragmentManager = childFragmentManager
        // Both callbacks share the same body. Selecting a tab that is already selected, such as
        // tab 0 at startup, reaches onTabReselected rather than onTabSelected, so that callback
        // must load the child too.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                currentTab = tab.position
                val transaction = childFragmentManager.beginTransaction()
                when (tab.position) {
                    0 -> {
                        var fragment = childFragmentManager.findFragmentByTag("LoginFragment")
                        if (fragment == null) {
                            fragment = LoginFragment()
                        }
                        // The fragment found under the tag is reused. If it is already added, the
                        // begun transaction is dropped uncommitted, so repeated taps never attach
                        // a second copy.
                        if (fragment.isAdded) {
                            return
                        } else {
                            // replace removes whatever child currently sits in container_1, so
                            // only one of the two screens is attached at a time.
                            transaction.replace(R.id.container_1, fragment, "LoginFragment")
                            transaction.commit()
                        }
                    }
                    1 -> {
                        var fragment = childFragmentManager.findFragmentByTag("RegisterFragment")
                        if (fragment == null) {
                            fragment = RegisterAccountFragment()
                        }
                        if (fragment.isAdded) {
                            return
                        } else {
                            transaction.replace(R.id.container_1, fragment, "RegisterFragment")
                            transaction.commit()
                        }
                    }
                }

            }

            // Nothing needs undoing here, because the next selection's replace removes the old
            // child.
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
                val transaction = childFragmentManager.beginTransaction()
                when (tab.position) {
                    0 -> {
                        var fragment = childFragmentManager.findFragmentByTag("LoginFragment")
                        if (fragment == null) {
                            fragment = LoginFragment()
                        }
                        if (fragment.isAdded) {
                            return
                        } else {
                            transaction.replace(R.id.container_1, fragment, "LoginFragment")
                            transaction.commit()
                        }
                    }
                    1 -> {
                        var fragment = childFragmentManager.findFragmentByTag("RegisterFragment")
                        if (fragment == null) {
                            fragment = RegisterAccountFragment()
                        }
                        if (fragment.isAdded) {
                            return
                        } else {
                            transaction.replace(R.id.container_1, fragment, "RegisterFragment")
                            transaction.commit()
                        }
                    }
                }
            }

        })
        return mParent

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // On the very first launch open the sign-up tab, afterwards restore the last tab
        if (TextUtils.isEmpty(preferenceHelper!!.firstLogin)) {
            Log.i(TAG, "firstlogin")
            // Sign-up is selected and a non-empty marker is stored, so every later launch takes
            // the else branch.
            tabLayout!!.getTabAt(1)!!.select()
            preferenceHelper!!.firstLogin = "firstlogin"
        } else {
            Log.i(TAG, "firstlogin2")
            // On a fresh instance currentTab is 0, so login shows. If that tab is already the
            // selected one, the reselected callback does the loading.
            tabLayout!!.getTabAt(currentTab)!!.select()
        }

    }


    override fun initVariables() {

    }

    override fun initActions() {

    }

}
