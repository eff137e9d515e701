/*
 * Exercises showLoginForm for each state the test server can hold for this device: unknown, a
 * named account, a guest, and a locked account. Missing config and no network are covered as well.
 * An unknown device gets the login screen started for result, a named account is signed in
 * silently with a login.success broadcast and a welcome toast, a guest gets a reminder dialog, and
 * a locked account gets a support dialog. signedInBefore makes a real sign-in request and stores
 * the reply as the session, so the server and the SDK agree before the game starts. Dialog buttons
 * are found among Robolectric's shown dialogs and clicked after passClickGuard.
 */
package com.valraren.gamesdk

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.volley.Response
import com.obsalio.x3dgame.splay.MainActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.fragmentsimport.UpdateGuestAccountFragment
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** showLoginForm as the game calls it, for each state of the device on the server, and the dialogs it shows. */
class LoginFlowTest : SdkTestBase() {

    private val prefs get() = SplayPrefHelper.getInstance(app)!!

    /** A session signed in on this device earlier (the SDK stores it, the server remembers the device). */
    private fun signedInBefore(call: (Response.Listener<JSONObject>, Response.ErrorListener) -> Unit) {
        // The error listener throws the Volley error instead of ignoring it, unlike the success
        // path, which only records the reply.
        var reply: JSONObject? = null
        call(Response.Listener { reply = it }, Response.ErrorListener { throw it })
        check(waitFor { reply != null })
        // Storing the parsed reply is what the SDK reads as a signed-in user; the server side was
        // set by the request itself.
        prefs.session = SplaySession.deserialize(reply!!)
    }

    /** The game starts; its own showLoginForm call has run once the device check is answered. */
    private fun startGameAndShowLogin(): MainActivity = startGame().also { passClickGuard() }

    /**
     * The latest dialog still showing that holds a view with this id; null when none, which the
     * tests use to assert a dialog closed.
     */
    private fun dialogWith(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    private fun clickInDialog(id: Int) {
        passClickGuard()
        dialogWith(id)!!.findViewById<View>(id)!!.performClick()
        // Its result is ignored: the call is made for the pending work it lets run after the
        // click.
        waitFor { true }
    }

    /**
     * The SplaySession the SDK puts in its login.success broadcast.
     */
    @Suppress("DEPRECATION")
    private fun user(i: Intent): SplaySession = i.getParcelableExtra("com.valraren.gamesdk.user")!!

    /**
     * The welcome toast uses a custom view; its message TextView holds the text with the user
     * name.
     */
    @Suppress("DEPRECATION")
    private fun welcome(): String = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message)!!.text.toString()

    @Test
    fun showLoginFormOpensTheLoginScreenSignsInAKnownDeviceAndNeedsTheNetwork() {
        val got = broadcasts("com.splay.login.success")
        val game = startGameAndShowLogin()
        assertTrue(waitFor { shadowOf(game).peekNextStartedActivityForResult() != null })
        val login = shadowOf(game).nextStartedActivityForResult
        // The login screen starts for result with request code 10024 and exactly these four
        // methods in order, and sends no success broadcast.
        assertEquals(10024, login.requestCode)
        assertEquals(AuthenActivity::class.java.name, login.intent.component!!.className)
        assertEquals(arrayListOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"),
            login.intent.getStringArrayListExtra("com.valraren.gamesdk.login.methods"))
        assertTrue(got.isEmpty())
        shadowOf(game).clearNextStartedActivities()

        // called before the config is in: it is fetched again and the login screen opens once it has come
        val errors = broadcasts("com.splay.login.error")
        // Clearing the configuration makes showLoginForm fetch it again; the looper is then
        // advanced three seconds for the delayed open of the login screen, with no error
        // broadcast.
        SplayGameSDK.getInstance().configuration = null
        SplayGameSDK.getInstance().showLoginForm()
        assertTrue(waitFor { SplayGameSDK.getInstance().configuration != null })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(waitFor { shadowOf(game).peekNextStartedActivityForResult() != null })
        assertTrue(errors.isEmpty())
        shadowOf(game).clearNextStartedActivities()

        // With a named account stored, showLoginForm signs it in silently: a success broadcast
        // carries the user, the welcome names them, and no screen starts.
        signedInBefore { ok, err -> SplayNetworkHelper.getInstance()!!.login("t", "player1", "secret1", ok, err) }
        SplayGameSDK.getInstance().showLoginForm()
        assertTrue(waitFor { got.isNotEmpty() })
        assertEquals("player1", user(got[0]).userName)
        // The email comes back as an empty string, not null.
        assertEquals("", user(got[0]).email)
        assertEquals("player1", prefs.userName)
        assertTrue(welcome().contains("player1"))
        assertNull(shadowOf(game).nextStartedActivity)

        // With no active network, showLoginForm toasts the network error at once, and neither
        // broadcasts nor starts a screen.
        shadowOf(game.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        SplayGameSDK.getInstance().showLoginForm()
        assertEquals(game.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast())
        waitFor { true }
        assertEquals(1, got.size)
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun guestReminderLaterOrOkSignsInAndOkOpensTheProfileUpdate() {
        val got = broadcasts("com.splay.login.success")
        // A guest session from before makes showLoginForm show the guest reminder dialog instead
        // of signing in.
        signedInBefore { ok, err -> SplayNetworkHelper.getInstance()!!.guestLogin("t", ok, err) }
        val guestId = prefs.userId
        val game = startGameAndShowLogin()
        assertTrue(waitFor { dialogWith(R.id.btn_guest_login) != null })
        // The later button signs in as the guest with account type 1 and closes the dialog.
        clickInDialog(R.id.btn_guest_login)
        assertTrue(waitFor { got.size == 1 })
        assertEquals(guestId, user(got[0]).userId)
        assertEquals(1, user(got[0]).accountType)
        assertTrue(welcome().contains(user(got[0]).userName!!))
        assertNull(dialogWith(R.id.btn_guest_login))

        SplayGameSDK.getInstance().showLoginForm()
        assertTrue(waitFor { dialogWith(R.id.btn_ok) != null })
        // OK also signs in, then starts the fast_login profile update; the sequence drains started
        // activities, and single fails unless exactly one is AuthenActivity.
        clickInDialog(R.id.btn_ok)
        assertTrue(waitFor { got.size == 2 })
        assertEquals(guestId, user(got[1]).userId)
        val update = generateSequence { shadowOf(game).nextStartedActivity }
            .single { it.component?.className == AuthenActivity::class.java.name }
        assertTrue(update.getBooleanExtra("com.valraren.gamesdk.create.fast_login", false))

        // the profile-update screen turns the guest into a named account
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, update).setup().get()
        waitFor { true }
        // A taken name is refused with the server's toast and the screen stays open; a free name
        // finishes the screen and makes the account type 0 with the new name and password, both
        // locally and at the server.
        val form = screen.supportFragmentManager.findFragmentById(R.id.container) as UpdateGuestAccountFragment
        val view = form.requireView()
        view.findViewById<EditText>(R.id.edt_username)!!.setText("player1")
        view.findViewById<EditText>(R.id.edt_password)!!.setText("abc123")
        passClickGuard()
        view.findViewById<View>(R.id.btn_update)!!.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "The user name player1 is taken" })
        view.findViewById<EditText>(R.id.edt_username)!!.setText("hero2024")
        passClickGuard()
        view.findViewById<View>(R.id.btn_update)!!.performClick()
        assertTrue(waitFor { screen.isFinishing })
        val account = server.accounts.single { it.getString("user_id") == guestId }
        assertEquals("hero2024", account.getString("user_name"))
        assertEquals("abc123", account.getString("password"))
        assertEquals(0, account.getInt("account_type"))
        assertEquals("hero2024", prefs.userName)
        assertEquals(0, prefs.accountType)
    }

    @Test
    fun lockedAccountDialogDialsTheHotlineAndCancelClearsTheStoredUser() {
        val got = broadcasts("com.splay.login.success")
        signedInBefore { ok, err -> SplayNetworkHelper.getInstance()!!.login("t", "player1", "secret1", ok, err) }
        // the account is locked on the server after this device signed in
        server.accounts.single { it.getString("user_name") == "player1" }.put("state", "locked")
        val game = startGameAndShowLogin()
        assertTrue(waitFor { dialogWith(R.id.btn_call) != null })
        assertEquals("Account player1 is locked. Please call support.",
            dialogWith(R.id.btn_call)!!.findViewById<TextView>(R.id.message)!!.text.toString())
        assertNull(prefs.userName)

        // Registered so the dial intent for the hotline resolves to an activity; btn_call then
        // starts it and closes the dialog.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.phone"; name = "Dialer" } })
        clickInDialog(R.id.btn_call)
        val dial = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100", dial.dataString)
        assertNull(dialogWith(R.id.btn_call))

        SplayGameSDK.getInstance().showLoginForm()
        assertTrue(waitFor { dialogWith(R.id.btn_cancel) != null })
        // a user stored meanwhile (the check above already cleared the one before) goes with cancel
        prefs.session = SplaySession("1001", "player1", "token", 0, "", "")
        clickInDialog(R.id.btn_cancel)
        assertNull(prefs.userName)
        assertNull(prefs.accessToken)
        assertNull(dialogWith(R.id.btn_cancel))
        assertNull(shadowOf(game).nextStartedActivity)
        assertTrue(got.isEmpty())
    }
}
