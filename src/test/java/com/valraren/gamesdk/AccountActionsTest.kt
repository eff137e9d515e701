/*
 * Exercises the SDK's logout, buyInAppItem and deleteUser through the SDK, network-helper and
 * preference singletons, against the test's local server. Each test checks the broadcasts, toasts,
 * stored session fields and the activities the game is asked to start. Every test first lets the
 * game's own start-up login check finish with startSettled. It then puts a real session on the
 * device with signInOnDevice, because the actions read the signed-in user from SplayPrefHelper.
 * pointAt rewrites the base-URL metadata and calls init again, so a test can aim requests at
 * another server or at a stopped one.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.android.volley.Response
import com.obsalio.x3dgame.splay.MainActivity
import com.sun.net.httpserver.HttpServer
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.fragmentsimport.InApp1PurchaseFragment
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

/** Logout, buyInAppItem and deleteUser, called the way a game calls them. */
class AccountActionsTest : SdkTestBase() {

    /**
     * Read through getters on every access, so each use gets whatever instance the singleton holds
     * at that moment rather than one captured when the test object was built.
     */
    private val sdk get() = SplayGameSDK.getInstance()
    private val nw get() = SplayNetworkHelper.getInstance()!!
    private val prefs get() = SplayPrefHelper.getInstance(app)!!

    /** The game started; its own login check (checkDevice) answered: signed in, or the login screen opened. */
    private fun startSettled(): MainActivity {
        val game = startGame()
        passClickGuard() // the game's delayed showLoginForm runs
        // Waits until the start-up check has either stored a user id (device already signed in) or
        // queued the login screen; check fails the test if waitFor returns false.
        check(waitFor { prefs.userId != null || shadowOf(game).peekNextStartedActivity() != null })
        // Drops the queued plain starts so that later assertions only see activities started by
        // the action under test.
        shadowOf(game).clearNextStartedActivities()
        // Each read of nextStartedActivityForResult removes one entry, so reading until null
        // empties the for-result queue too; the loop body does nothing, and the reads in the
        // condition do the work.
        while (shadowOf(game).nextStartedActivityForResult != null) continue
        return game
    }

    /** [signIn] leaves a session of an account on this device at the server; the game's showLoginForm finds it. */
    private fun signInOnDevice(signIn: (Response.Listener<JSONObject>) -> Unit) {
        var token: String? = null
        // The listener pulls data.access_token out of the sign-in reply; the wait below polls
        // until it is set.
        signIn(Response.Listener { token = it.getJSONObject("data").getString("access_token") })
        check(waitFor { token != null })
        sdk.showLoginForm()
        // The wait ends only when the SDK has stored that same token, so the session in prefs is
        // the one just made and not an older one.
        check(waitFor { prefs.accessToken == token })
    }

    /**
     * Adapts nw.login to the shape signInOnDevice takes; errors are swallowed, so a failed login
     * shows up only as the token wait returning false.
     */
    private fun login(user: String, password: String): (Response.Listener<JSONObject>) -> Unit =
        { nw.login("test", user, password, it, Response.ErrorListener { }) }

    /** The SDK's requests go to [baseUrl] from now on. */
    private fun pointAt(baseUrl: String) {
        // Edits the package's manifest metadata through Robolectric's shadow; init is called after
        // the edit, as the step expected to read the new value.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("splay.base_url", baseUrl)
        nw.init(app, "test-key", "")
    }

    private fun Activity.click(id: Int) {
        // Each click first passes the click guard, so taps made in quick succession in a test are
        // each handled.
        passClickGuard()
        findViewById<TextView>(id).performClick()
    }

    @Test
    fun logoutSignsOutAtTheServerAndOpensTheLoginScreen() {
        val game = startSettled()
        // Collects intents with either action in arrival order; got is indexed by that order
        // below.
        val got = broadcasts(LOGOUT_SUCCESS, LOGOUT_ERROR)
        sdk.logout(true) // nobody signed in: no server call, no login screen
        // Exactly one broadcast: a logout with nobody signed in still reports success.
        assertTrue(waitFor { got.size == 1 })
        assertEquals(LOGOUT_SUCCESS, got[0].action)
        assertNull(shadowOf(game).nextStartedActivityForResult)

        signInOnDevice(login("player1", "secret1"))
        // With a session, logout(true) must send a second success, toast, clear the user id and
        // token, and start the login screen for result.
        sdk.logout(true)
        assertTrue(waitFor { got.size == 2 })
        assertEquals(LOGOUT_SUCCESS, got[1].action)
        assertTrue(ShadowToast.showedToast(game.getString(R.string.logout_success_vi)))
        assertNull(prefs.userId)
        assertNull(prefs.accessToken)
        val loginScreen = shadowOf(game).nextStartedActivityForResult
        // The same request code and component LoginFlowTest expects from showLoginForm, with
        // exactly these four methods in this order.
        assertEquals(10024, loginScreen.requestCode)
        assertEquals(AuthenActivity::class.java.name, loginScreen.intent.component!!.className)
        assertEquals(listOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"),
            loginScreen.intent.getStringArrayListExtra("com.valraren.gamesdk.login.methods"))
        // the session ended at the server: the device is no longer known there
        sdk.showLoginForm()
        // With nothing stored, showLoginForm opening the login screen instead of restoring player1
        // shows the server no longer links this device to the account.
        assertTrue(waitFor { shadowOf(game).nextStartedActivityForResult != null })
        assertNull(prefs.userId)
    }

    @Test
    fun logoutRefusedByTheServerOrWithoutNetwork() {
        startSettled()
        signInOnDevice(login("player1", "secret1"))
        val got = broadcasts(LOGOUT_SUCCESS, LOGOUT_ERROR)
        // Port 0 lets the system pick a free loopback port; refusing.address gives the chosen one
        // below.
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers HTTP 200 with _code "0" and a message; the SDK shows that message as
        // a toast and keeps the user.
        refusing.createContext("/") { exchange ->
            val body = """{"_code":"0","message":"Sign-out refused"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        refusing.start()
        try {
            pointAt("http://127.0.0.1:${refusing.address.port}/")
            sdk.logout(false)
            assertTrue(waitFor { ShadowToast.showedToast("Sign-out refused") })
        } finally {
            // Stopped in finally so the refusing server is closed even when the toast wait fails.
            refusing.stop(0)
        }
        // A refused logout sends neither broadcast and leaves the user signed in; 1001 is the id
        // the test server gives player1.
        assertTrue(got.isEmpty())
        assertEquals("1001", prefs.userId)

        // Points back at the test server and then stops it, so the next logout fails for lack of
        // any reply.
        pointAt("http://127.0.0.1:${server.port}/")
        server.stop()
        sdk.logout(false)
        // Without a reply, logout broadcasts LOGOUT_ERROR with Network_Error and still clears the
        // stored user id.
        assertTrue(waitFor { got.isNotEmpty() })
        assertEquals(LOGOUT_ERROR, got[0].action)
        assertEquals("Network_Error", got[0].getStringExtra(ERROR))
        assertNull(prefs.userId)
    }

    @Test
    fun buyInAppItemRunsThePaymentScreenOrAsksAGuestToUpdate() {
        val game = startSettled()
        signInOnDevice(login("player1", "secret1"))
        val finished = broadcasts("com.splay.purchase.finished")
        // For a named account, buyInAppItem starts AuthenActivity directly, not for result, with
        // the payment fragment name and the product and order ids as extras.
        sdk.buyInAppItem("gem_500", "order-7")
        val payment = shadowOf(game).nextStartedActivity
        assertEquals(AuthenActivity::class.java.name, payment.component!!.className)
        assertEquals("frag_payment", payment.getStringExtra("fragment_name"))
        assertEquals("gem_500", payment.getStringExtra("product_id"))
        assertEquals("order-7", payment.getStringExtra("order_id"))
        // Building the activity from that intent makes it pick its fragment; the container must
        // then hold InApp1PurchaseFragment.
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, payment).setup().get()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.container) is InApp1PurchaseFragment)
        // the store stand-in answers unpaid: the game hears of the failed transaction, nothing is logged as bought
        assertTrue(waitFor { finished.isNotEmpty() })
        // A non-empty transaction error in the finished broadcast marks the failure; the screen
        // finishes and the server records no purchase.
        assertFalse(finished[0].getStringExtra("com.valraren.gamesdk.transaction.error").isNullOrEmpty())
        assertTrue(screen.isFinishing)
        assertTrue(server.purchases.isEmpty())

        // Switches to a guest session; accountType 1 is what a guest sign-in stores.
        signInOnDevice { nw.guestLogin("test", it, Response.ErrorListener { }) }
        assertEquals(1, prefs.accountType)
        sdk.buyInAppItem("gem_100", "order-8")
        // For a guest no payment screen starts; a dialog with the guest payment message appears
        // instead.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(game.getString(R.string.acc_guest_payment_msg),
            dialog.findViewById<TextView>(R.id.message).text.toString())
        assertNull(shadowOf(game).nextStartedActivity)
        // OK on that dialog starts AuthenActivity with the fast_login create flag, the guest
        // profile-update screen.
        dialog.findViewById<TextView>(R.id.btn_ok).performClick()
        val update = shadowOf(game).nextStartedActivity
        assertEquals(AuthenActivity::class.java.name, update.component!!.className)
        assertTrue(update.getBooleanExtra("com.valraren.gamesdk.create.fast_login", false))
    }

    @Test
    fun deleteUserAsksForThePasswordOrDeletesAnAccountWithout() {
        val game = startSettled()
        signInOnDevice(login("player1", "secret1"))
        // deleteUser asks the server about the account before starting anything, so the start is
        // waited for rather than read at once.
        sdk.deleteUser()
        assertTrue(waitFor { shadowOf(game).peekNextStartedActivity() != null })
        val ask = shadowOf(game).nextStartedActivity
        assertEquals("frag_delete_user_input_password", ask.getStringExtra("fragment_name"))
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, ask).setup().get()
        // A wrong password is refused with the server's message, and the account stays on the
        // server.
        screen.findViewById<EditText>(R.id.edt_password).setText("secret9")
        screen.click(R.id.btn_delete)
        assertTrue(waitFor { ShadowToast.showedToast("Wrong password") })
        assertTrue(server.accounts.any { it.getString("user_name") == "player1" })
        // With the right password the account leaves the server, the screen finishes, a success
        // toast shows and the stored user id is cleared.
        screen.findViewById<EditText>(R.id.edt_password).setText("secret1")
        screen.click(R.id.btn_delete)
        assertTrue(waitFor { server.accounts.none { it.getString("user_name") == "player1" } })
        assertTrue(waitFor { screen.isFinishing })
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.acc_delete_success)))
        assertNull(prefs.userId)

        // an account made by Google sign-in has no password: deleted on the info screen
        signInOnDevice { nw.loginGoogle("test", "g-42", "g42@mail.example", "G", null, it, Response.ErrorListener { }) }
        // The Google account's name is assigned by the server, so it is read from prefs to find
        // the account afterwards.
        val googleName = prefs.userName
        sdk.deleteUser()
        assertTrue(waitFor { shadowOf(game).peekNextStartedActivity() != null })
        val info = shadowOf(game).nextStartedActivity
        // With no password the SDK opens the info fragment, whose delete button removes the
        // account without asking for one.
        assertEquals("frag_delete_user_info", info.getStringExtra("fragment_name"))
        Robolectric.buildActivity(AuthenActivity::class.java, info).setup().get().click(R.id.btn_delete)
        assertTrue(waitFor { server.accounts.none { it.getString("user_name") == googleName } })

        // A stored user name the server does not know makes deleteUser toast account_not_exist and
        // start no screen.
        prefs.userName = "nobody9"
        sdk.deleteUser()
        assertTrue(waitFor { ShadowToast.showedToast(game.getString(R.string.account_not_exist)) })
        assertNull(shadowOf(game).nextStartedActivity)
    }

    private companion object {
        /**
         * Broadcast actions and the error extra key the logout tests listen for.
         */
        const val LOGOUT_SUCCESS = "com.splay.logout.success"
        const val LOGOUT_ERROR = "com.splay.logout.error"
        const val ERROR = "com.splay.gamesdk.error"
    }
}
