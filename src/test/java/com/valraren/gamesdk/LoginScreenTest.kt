/*
 * Drives the SDK's login activity end to end under Robolectric while a test server answers. Each
 * test starts a game, waits for showLoginForm to launch AuthenActivity, and rebuilds that activity
 * from the captured intent. It then types into and clicks the fragments the screen hosts, and
 * checks the broadcasts, dialogs, toasts and server records that follow. Helpers locate the
 * fragment on top of the activity's container and the tab fragment nested inside AuthenFragment's
 * child container. The lateinit fields opened and shown are set only by openLoginScreen, reopen
 * and switchLanguage, so one of those must run before reopen or shown.recreate() is used.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.fragments.AuthenFragment
import com.valraren.gamesdk.fragmentsimport.ConfirmMobileFragment
import com.valraren.gamesdk.fragmentsimport.ForgotPassFragment
import com.valraren.gamesdk.fragmentsimport.ForgotPassS1Fragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.MissingInfoAccountFragment
import com.valraren.gamesdk.fragmentsimport.RegisterAccountFragment
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The login screen as the game opens it (showLoginForm on a device the server does not know) and where each of
 * its controls ends; then the rules its forms and its login listener apply.
 */
class LoginScreenTest : SdkTestBase() {

    /**
     * A getter, so the singleton is fetched on every use; the !! fails the test at once if
     * getInstance returns null.
     */
    private val prefs get() = SplayPrefHelper.getInstance(app)!!
    /**
     * The intent the screen was last launched with; switchLanguage replaces it, so later reopen
     * calls build the screen as the language switch relaunched it.
     */
    private lateinit var opened: Intent
    /**
     * Controller of the most recently built screen, kept so a test can recreate() that same
     * activity as if the device turned.
     */
    private lateinit var shown: ActivityController<AuthenActivity>

    /** The game starts on a new device: its showLoginForm opens AuthenActivity for 10024; the screen as built from that. */
    private fun openLoginScreen(loginTab: Boolean = true): AuthenActivity {
        val game = startGame()
        passClickGuard()
        // Both the fetched service id and the game's launch for result must be present before the
        // intent is taken; check throws IllegalStateException if waitFor gives up.
        check(waitFor { prefs.serviceId != 0L && shadowOf(game).peekNextStartedActivityForResult() != null })
        opened = startedFrom(game)!!
        // The game's own launched activity is not used; a fresh one is built from the same intent,
        // so every later screen starts from an identical launch.
        return reopen(loginTab)
    }

    /** The same screen started again (the game opening it once more). */
    private fun reopen(loginTab: Boolean): AuthenActivity {
        // setup() runs the activity through create, start and resume with the captured intent, as
        // the system would after the game's launch.
        shown = Robolectric.buildActivity(AuthenActivity::class.java, opened).setup()
        val screen = shown.get()
        waitFor { true }
        // Position 0 is the login tab; with loginTab false the screen keeps whichever tab it
        // picked itself.
        if (loginTab) tab(screen, 0)
        return screen
    }

    private fun tab(screen: AuthenActivity, position: Int) {
        // Clicking the tab's own view selects it the way a user tap would, rather than selecting
        // it programmatically.
        screen.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(position)!!.view.performClick()
        waitFor { true }
    }

    /**
     * Forgot-password, missing-info and confirm-mobile screens replace AuthenFragment in this
     * container, so tests follow navigation by checking this fragment's type.
     */
    private fun top(screen: AuthenActivity): Fragment = screen.supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * The cast throws ClassCastException if another fragment has replaced AuthenFragment, so call
     * this only while the tabbed screen is on top.
     */
    private fun shownTab(screen: AuthenActivity): Fragment =
        (top(screen) as AuthenFragment).childFragmentManager.findFragmentById(R.id.container_1)!!

    /**
     * Only sets the text; nothing is submitted until a button is clicked.
     */
    private fun type(f: Fragment, id: Int, text: String) = f.requireView().findViewById<EditText>(id)!!.setText(text)

    private fun click(f: Fragment, id: Int) {
        passClickGuard()
        f.requireView().findViewById<View>(id)!!.performClick()
        waitFor { true }
    }

    /**
     * Returns null when the field carries no error, which is how the tests express that an input
     * was accepted.
     */
    private fun error(f: Fragment, id: Int): String? = f.requireView().findViewById<TextInputLayout>(id)!!.error?.toString()

    /** The message dialog (not the loading one) showing last. */
    private fun alert(): AlertDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it !is ProgressDialog && it.isShowing }

    /**
     * Null when no message dialog is showing, or when the dialog has no message set.
     */
    private fun alertMessage(): String? = alert()?.let { shadowOf(it).message?.toString() }

    /**
     * The untyped getParcelableExtra is deprecated on newer API levels, hence the suppression; !!
     * fails the test if the broadcast carries no session.
     */
    @Suppress("DEPRECATION")
    private fun user(i: Intent): SplaySession = i.getParcelableExtra("com.valraren.gamesdk.user")!!

    /**
     * The welcome toast uses a custom view, so its text is read from that view's message TextView;
     * Toast.getView is deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun welcome(): String = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message)!!.text.toString()

    /**
     * Looks the record up by user_name on the test server; null if no account has that name.
     */
    private fun account(name: String) = server.accounts.firstOrNull { it.getString("user_name") == name }

    /** The screen closed after a login: the game got the user and the welcome toast showed. */
    private fun assertSignedIn(screen: AuthenActivity, got: List<Intent>, name: String): SplaySession {
        // Checks the last broadcast rather than the first, so a test that signs in twice (two
        // sign-ups, for example) checks the newest session.
        assertTrue(waitFor { got.isNotEmpty() && user(got.last()).userName == name })
        val user = user(got.last())
        // The token handed to the game must be the same one saved in preferences.
        assertEquals(user.accessToken, prefs.accessToken)
        assertTrue(welcome().contains(name))
        assertTrue(screen.isFinishing)
        // The screen finished with RESULT_OK, so the game sees a successful result as well as the
        // broadcast.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        return user
    }

    @Test
    fun splayLoginRefusesEmptyFieldShowsServerMessageThenSignsIn() {
        val got = broadcasts("com.splay.login.success")
        val screen = openLoginScreen()
        val login = shownTab(screen) as LoginFragment
        // Only the password is filled, so the name field alone must fail with the empty-field
        // message.
        type(login, R.id.edt_password, "secret1")
        click(login, R.id.btn_login)
        assertEquals(screen.getString(R.string.validator_empty), error(login, R.id.username_float_label))
        assertNull(error(login, R.id.password_float_label))

        type(login, R.id.edt_username, "player1")
        type(login, R.id.edt_password, "wrong1")
        click(login, R.id.btn_login)
        // A wrong password reaches the server, and its reply appears as a message dialog.
        assertTrue(waitFor { alert() != null })
        settle() // a request sent for the empty name would have been answered too
        assertEquals("Wrong password", alertMessage())
        // Only one message dialog was ever shown in this test, which proves the attempt with an
        // empty name produced no server reply.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog && it !is ProgressDialog })
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dismissing the error leaves the screen open for another try.
        assertFalse(screen.isFinishing)

        type(login, R.id.edt_password, "secret1")
        click(login, R.id.btn_login)
        val user = assertSignedIn(screen, got, "player1")
        // The session carries the server record's id, and an empty string where the account has no
        // email.
        assertEquals("1001", user.userId)
        assertEquals("", user.email)
    }

    @Test
    fun closeCancelsAndGuestLoginSignsInTheDevicesGuest() {
        // broadcasts collects every intent sent with that action, so the counts below are counts
        // of broadcasts.
        val cancels = broadcasts("com.splay.login.cancel")
        val got = broadcasts("com.splay.login.success")
        val first = openLoginScreen()
        passClickGuard()
        // The close button broadcasts a cancel and finishes the screen, with no success broadcast.
        first.findViewById<View>(R.id.btn_close)!!.performClick()
        assertTrue(waitFor { cancels.size == 1 })
        assertTrue(first.isFinishing)
        assertTrue(got.isEmpty())

        val screen = reopen(true)
        click(shownTab(screen), R.id.btn_guest_login)
        assertTrue(waitFor { got.isNotEmpty() })
        // single throws if there are zero guest accounts, or more than one, so exactly one guest
        // (account_type 1) exists after the guest login.
        val guest = server.accounts.single { it.getInt("account_type") == 1 }
        assertEquals(1, assertSignedIn(screen, got, guest.getString("user_name")).accountType)
    }

    @Test
    fun languageSwitchRestartsTheScreenInThatLanguage() {
        val vi = openLoginScreen()
        // Before any switch, the tabs are in Vietnamese.
        assertEquals("Đăng nhập", vi.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(0)!!.text)
        val restarted = switchLanguage(vi, "English")
        assertEquals("Log in", restarted.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(0)!!.text)
        assertEquals("Sign up", restarted.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.text)
        // Switching back works from a relaunched screen as well, and the tab texts change back
        // too.
        val back = switchLanguage(restarted, "Tiếng Việt")
        assertEquals("Đăng ký", back.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.text)
    }

    /** Picks [language] in the login tab's spinner: the screen finishes and starts itself again for 10024. */
    private fun switchLanguage(screen: AuthenActivity, language: String): AuthenActivity {
        // The spinner lives in the login tab's layout, so the login tab must be showing when this
        // is called.
        val spinner = shownTab(screen).requireView().findViewById<Spinner>(R.id.language_spinner)!!
        passClickGuard()
        // first throws NoSuchElementException if the spinner offers no item equal to the language
        // text.
        val position = (0 until spinner.count).first { spinner.getItemAtPosition(it) == language }
        spinner.setSelection(position)
        passClickGuard()
        // Choosing a language finishes this screen instead of updating it in place.
        assertTrue(waitFor { screen.isFinishing })
        val next = shadowOf(screen).nextStartedActivityForResult
        assertEquals(10024, next.requestCode)
        // The relaunch repeats the login methods from the fetched config, in the same order.
        assertEquals(arrayListOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"),
            next.intent.getStringArrayListExtra("com.valraren.gamesdk.login.methods"))
        // Later reopen calls use the relaunch intent, so they start in the chosen language.
        opened = next.intent
        return reopen(false)
    }

    @Test
    fun signUpMakesTwoAccountsAndRefusesATakenName() {
        val got = broadcasts("com.splay.login.success")
        // the first start of the screen shows the sign-up tab
        val screen = openLoginScreen(loginTab = false)
        // The cast fails the test if the screen opened on any other tab.
        val register = shownTab(screen) as RegisterAccountFragment
        type(register, R.id.edt_username, "player1")
        type(register, R.id.edt_password, "abc123")
        click(register, R.id.btn_register)
        assertTrue(waitFor { alert() != null })
        // The server's own refusal text is shown unchanged in the dialog.
        assertEquals("The user name player1 is taken", alertMessage())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the name changes; the password typed before, abc123, is still in the field.
        type(register, R.id.edt_username, "newhero1")
        click(register, R.id.btn_register)
        assertSignedIn(screen, got, "newhero1")

        val again = reopen(false)
        // Here the sign-up tab is chosen explicitly, because this relaunch is not the screen's
        // first start.
        tab(again, 1)
        val second = shownTab(again) as RegisterAccountFragment
        type(second, R.id.edt_username, "newhero2")
        type(second, R.id.edt_password, "xyz789")
        click(second, R.id.btn_register)
        assertSignedIn(again, got, "newhero2")
        // Each account is stored on the server with exactly the password typed into its form.
        assertEquals("abc123", account("newhero1")!!.getString("password"))
        assertEquals("xyz789", account("newhero2")!!.getString("password"))
        // One success broadcast arrives per sign-up, two in total.
        assertEquals(2, got.size)
    }

    @Test
    fun forgotPasswordChecksTheAccountThenHasThePasswordReset() {
        val screen = openLoginScreen()
        // The link puts ForgotPassFragment in the activity's container in place of AuthenFragment.
        click(shownTab(screen), R.id.txt_forgot_pass)
        val forgot = top(screen) as ForgotPassFragment
        type(forgot, R.id.edt_username, "nobody1")
        click(forgot, R.id.btn_next)
        // An unknown name gets only a toast; the screen stays on the same step.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.account_not_exist) })

        type(forgot, R.id.edt_username, "bare1")
        click(forgot, R.id.btn_next)
        // bare1 exists but lacks the details a reset needs, so the missing-info screen opens; its
        // OK button returns to the name step.
        assertTrue(waitFor { top(screen) is MissingInfoAccountFragment })
        click(top(screen), R.id.btn_ok)
        assertTrue(top(screen) is ForgotPassFragment)

        // top is fetched again after each navigation, rather than reusing the earlier fragment
        // reference.
        type(top(screen), R.id.edt_username, "player1")
        click(top(screen), R.id.btn_next)
        assertTrue(waitFor { top(screen) is ForgotPassS1Fragment })
        val step1 = top(screen)
        // player1 can be reset either by mobile or by email, so the mobile option is visible.
        assertEquals(View.VISIBLE, step1.requireView().findViewById<View>(R.id.btn_mobile)!!.visibility)
        click(step1, R.id.btn_email)
        assertTrue(waitFor { alert() != null })
        assertEquals(screen.getString(R.string.acc_reset_sent_email), alertMessage())
        // Choosing email changes the stored password on the server.
        assertNotEquals("secret1", account("player1")!!.getString("password"))
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // Dismissing the confirmation returns to the tabbed screen.
        assertTrue(top(screen) is AuthenFragment)
        // The missing-info path left bare1's stored password as it was.
        assertEquals("secret4", account("bare1")!!.getString("password"))
    }

    @Test
    fun unconfirmedMobileIsConfirmedThenSignsIn() {
        val got = broadcasts("com.splay.login.success")
        val screen = openLoginScreen()
        val login = shownTab(screen)
        type(login, R.id.edt_username, "unconfirmed1")
        type(login, R.id.edt_password, "secret3")
        click(login, R.id.btn_login)
        // The server's answer for an unconfirmed mobile opens ConfirmMobileFragment instead of
        // signing in.
        assertTrue(waitFor { top(screen) is ConfirmMobileFragment })
        val confirm = top(screen)
        // The name and password travel in the fragment's arguments, so the confirmation step can
        // sign in without asking for them again.
        assertEquals("unconfirmed1", confirm.requireArguments().getString("com.valraren.gamesdk.user_name"))
        assertEquals("secret3", confirm.requireArguments().getString("com.valraren.gamesdk.user_pw"))
        assertTrue(confirm.requireView().findViewById<TextView>(R.id.message)!!.text.contains("unconfirmed1"))
        // the screen turned while loading: the next loading dialog belongs to the turned screen
        (confirm as ConfirmMobileFragment).showLoading("", true)
        // recreate() destroys the activity and returns a new instance, while the confirm fragment
        // reference is kept.
        val turned = shown.recreate().get()
        confirm.showLoading("", true)
        // The dialog's context wraps the new activity, so the fragment shows it on its current
        // host rather than on the destroyed one.
        assertSame(turned, (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
        confirm.hideLoading()
        type(confirm, R.id.edt_mobile, "0912345678")
        click(confirm, R.id.btn_confirm)
        assertSignedIn(turned, got, "unconfirmed1")
        // Confirming stores the number on the server and sets the account's state to active before
        // the sign-in.
        assertEquals("0912345678", account("unconfirmed1")!!.getString("mobile"))
        assertEquals("active", account("unconfirmed1")!!.getString("state"))

        // the same answer to a Facebook sign-in: the account the server names, which has no password
        account("bare1")!!.put("password", "").put("facebook_id", "fb-49").put("state", "mobile_unconfirmed")
        // The server record was edited first, so this fresh screen meets the changed account.
        val next = reopen(true)
        val social = shownTab(next) as LoginFragment
        // The network helper is called directly with the fragment's own success and error
        // listeners, in place of the Facebook SDK flow.
        SplayNetworkHelper.getInstance()!!.loginFacebook("LoginFragment", "fb-49", "", "Fan", "Fan", "female", "biz-49",
            social.onLoginFBSuccess(), social.onLoginError("api_facebook_login"))
        assertTrue(waitFor { top(next) is ConfirmMobileFragment })
        // The confirmation step is given the name from the server's account, not from anything
        // typed on the screen.
        assertEquals("bare1", top(next).requireArguments().getString("com.valraren.gamesdk.user_name"))
        type(top(next), R.id.edt_mobile, "0987654321")
        click(top(next), R.id.btn_confirm)
        assertSignedIn(next, got, "bare1")
    }

    @Test
    fun googleAndFacebookResultsSignInThroughTheServer() {
        val got = broadcasts("com.splay.login.success")
        val screen = openLoginScreen()
        // The Google button starts the sign-in activity for a result.
        click(shownTab(screen), R.id.btn_gg)
        // peek leaves the started intent in the queue; receiveResult needs it to route the reply
        // back to the screen.
        val signIn = shadowOf(screen).peekNextStartedActivityForResult()!!.intent
        // what the sign-in service hands back: its own account object, built by its own factory
        val google = GoogleSignInAccount.zaa("g-42", null, "hero@mail.example", "Hero", null, null, null,
            0L, "g-42", HashSet())
        // The screen receives this result through onActivityResult, as if the sign-in activity had
        // returned.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", google))
        assertTrue(waitFor { got.isNotEmpty() })
        // single proves exactly one server account is linked to this Google id, and that account
        // is the one signed in.
        assertSignedIn(screen, got, server.accounts.single { it.optString("google_id") == "g-42" }.getString("user_name"))

        // Facebook: its Graph "me" request needs Facebook's server; the screen's listener gets the reply of
        // the call that request's callback makes with the Graph user
        val next = reopen(true)
        // A new screen, so the second sign-in is checked on a screen that has not finished.
        val login = shownTab(next) as LoginFragment
        SplayNetworkHelper.getInstance()!!.loginFacebook("LoginFragment", "fb-7", "fan@mail.example", "Fan", "Fan",
            "female", "biz-7", login.onLoginFBSuccess(), login.onLoginError("api_facebook_login"))
        // The first sign-in's broadcast is already in got, so two broadcasts mean this call
        // succeeded too.
        assertTrue(waitFor { got.size == 2 })
        assertSignedIn(next, got, server.accounts.single { it.optString("facebook_id") == "fb-7" }.getString("user_name"))
    }

    // ---- rules ----

    @Test
    fun lockedAnswerShowsTheServersMessageAndDialsTheHotline() {
        val got = broadcasts("com.splay.login.success")
        val screen = openLoginScreen()
        val login = shownTab(screen)
        type(login, R.id.edt_username, "locked1")
        type(login, R.id.edt_password, "secret2")
        click(login, R.id.btn_login)
        // The locked-account dialog is recognised by its call button; the latest one still showing
        // is used.
        val dialog = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.btn_call) != null } }
        assertTrue(waitFor { dialog() != null })
        // The server's message is shown word for word.
        assertEquals("Account locked1 is locked. Please call support.",
            dialog()!!.findViewById<TextView>(R.id.message)!!.text.toString())
        // The package manager is given an activity for this dial intent before the call button is
        // clicked.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.phone"; name = "Dialer" } })
        passClickGuard()
        dialog()!!.findViewById<View>(R.id.btn_call)!!.performClick()
        // The dial intent carries the number the server gave, as asserted below.
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100", dial.dataString)
        assertFalse(screen.isFinishing)
        // A locked account never reaches success: the screen stays open and nothing is broadcast.
        assertTrue(got.isEmpty())
    }

    @Test
    fun signUpFormChecksEveryFieldWithTheNameAndPasswordRules() {
        val screen = openLoginScreen(loginTab = false)
        val form = shownTab(screen) as RegisterAccountFragment
        val empty = screen.getString(R.string.validator_empty)
        // Nothing has been typed, so both fields must report the empty-field message.
        click(form, R.id.btn_register)
        // every field is checked and shows its own error; an empty one shows only the first rule's message
        assertEquals(empty, error(form, R.id.username_float_label))
        assertEquals(empty, error(form, R.id.password_float_label))

        val badName = screen.getString(R.string.validator_username)
        // Names of 4 to 30 ASCII letters or digits pass; 3 or 31 characters, an underscore, a
        // space or a non-ASCII letter fail.
        val names = mapOf("abcd" to true, "Nam2024" to true, "a".repeat(30) to true, "abc" to false,
            "a".repeat(31) to false, "ab_12" to false, "ab 12" to false, "tên12" to false)
        val badPassword = screen.getString(R.string.validator_password)
        // Passwords of 6 to 32 characters with at least one letter and one digit pass, symbols
        // allowed; 4 characters, 33 characters (a1 plus 31 x), letters only, digits only, a space
        // or a non-ASCII letter fail.
        val passwords = mapOf("abc123" to true, "ab1!@#" to true, "a1" + "x".repeat(30) to true, "abcdef" to false,
            "123456" to false, "ab12" to false, "a1" + "x".repeat(31) to false, "abc 123" to false, "ab1é23" to false)
        // one field is always refused (no password, then the last name), so nothing is sent
        for ((name, ok) in names) {
            type(form, R.id.edt_username, name)
            click(form, R.id.btn_register)
            // The input is the assertion message, so a failure names the case that broke.
            assertEquals(name, if (ok) null else badName, error(form, R.id.username_float_label))
        }
        for ((password, ok) in passwords) {
            type(form, R.id.edt_password, password)
            click(form, R.id.btn_register)
            assertEquals(password, if (ok) null else badPassword, error(form, R.id.password_float_label))
        }
        // No message dialog and an open screen confirm that no request was answered during the
        // loop.
        assertTrue(alert() == null && !screen.isFinishing)
    }
}
