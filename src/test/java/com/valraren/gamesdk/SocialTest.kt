/*
 * Drives the SDK's Facebook invite and share, in-app review and image upload from a started game,
 * and plays Facebook's part by handing result intents back to the game activity. facebookScreen
 * finds the next FacebookActivity the game opened for a result. facebookLogin and answer return a
 * login token or a dialog result through Robolectric's receiveResult, then run the main looper so
 * the SDK's callbacks fire. Every listener appends one line to got, so each test checks both which
 * callbacks ran and in what order.
 */
package com.valraren.gamesdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.facebook.login.LoginManager
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** Facebook invite and share, the in-app review, image upload and avatar link, called as a game calls them. */
class SocialTest : SdkTestBase() {

    /**
     * A getter, so getInstance is called on each use.
     */
    private val sdk get() = SplayGameSDK.getInstance()
    /**
     * Shared by all listeners of a test; JUnit makes a new test instance per test, so it starts
     * empty each time.
     */
    private val got = ArrayList<String>()

    @Before
    fun grantInstallPermissions() {
        // granted at install on a device, as the manifest declares them; Facebook checks INTERNET before it opens a dialog
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    /**
     * Clears the Facebook token that facebookLogin set, so the next test's invite starts signed
     * out and opens the login screen again.
     */
    @After
    fun signOutOfFacebook() = LoginManager.getInstance().logOut()

    /** The next Facebook screen the game opened for a result (the game's own login check may have opened another). */
    private fun facebookScreen(game: Activity): Intent {
        waitFor { true } // runs the main looper once
        // Started activities are taken off in launch order; any that is not FacebookActivity is
        // dropped, and running out of them fails the test rather than looping forever.
        while (true) {
            val started = shadowOf(game).nextStartedActivityForResult ?: throw AssertionError("no Facebook screen opened")
            if (started.intent.component?.className == FacebookActivity::class.java.name) return started.intent
        }
    }

    /** Facebook's answer to its login screen: the user signed in and granted what was asked. */
    private fun facebookLogin(game: Activity) {
        val screen = facebookScreen(game)
        // The login request packed into the intent; the result below is built from this same
        // request object.
        val request = screen.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        assertTrue(request.permissions.containsAll(listOf("email", "public_profile")))
        // The token grants exactly the permissions that were asked for, so the login counts as
        // granting all of them.
        val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user", request.permissions, null, null, null, null, null, null)
        // Makes it look as if FacebookActivity finished with RESULT_OK, and delivers the result to
        // the game that opened it.
        shadowOf(game).receiveResult(screen, Activity.RESULT_OK,
            Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)))
        // Lets the SDK's next step after login run, such as opening the request dialog, before the
        // test looks for it.
        waitFor { true }
    }

    /** The Facebook dialog opened for [action], with its parameters. */
    private fun facebookDialog(game: Activity, action: String): Pair<Intent, Bundle> {
        val screen = facebookScreen(game)
        // The dialog's action and params travel inside the intent in Facebook's native-protocol
        // layout; this unpacks them.
        val args = NativeProtocol.getMethodArgumentsFromIntent(screen)!!
        assertEquals(action, args.getString("action"))
        return screen to args.getBundle("params")!!
    }

    /** Facebook's answer to a dialog: its results, or the error it ended with. */
    private fun answer(game: Activity, screen: Intent, results: Bundle?, error: FacebookException? = null) {
        // An error goes back as RESULT_CANCELED, with the exception carried inside the protocol
        // intent.
        shadowOf(game).receiveResult(screen, if (error == null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            NativeProtocol.createProtocolResultIntent(screen, results, error))
        waitFor { true }
    }

    @Test
    fun inviteFacebookSignsInThenSendsTheGameRequest() {
        val game = startGame()
        val listener = object : OnInviteFacebookListener {
            override fun onSuccess(requestId: String?, count: Int) { got += "sent $requestId to $count" }
            override fun onError(message: String?) { got += "error $message" }
        }
        sdk.inviteFacebook(game, listener)
        facebookLogin(game)
        val (request, params) = facebookDialog(game, "apprequests")
        assertEquals("Mời bạn chơi game", params.getString("message"))
        assertEquals("app_non_users", params.getString("filters"))
        // The two recipients under to[0] and to[1] become the count 2 in "sent req-7 to 2".
        answer(game, request, Bundle().apply { putString("request", "req-7"); putString("to[0]", "100"); putString("to[1]", "200") })
        assertEquals(listOf("sent req-7 to 2"), got)

        // the player closes the friend picker: the game is told
        sdk.inviteFacebook(game, listener)
        // The second invite asks for a Facebook login again, so that screen is answered before the
        // dialog can be found.
        facebookLogin(game)
        // The listener hears a FacebookOperationCanceledException as "user_cancel".
        answer(game, facebookDialog(game, "apprequests").first, null, FacebookOperationCanceledException())
        assertEquals(listOf("sent req-7 to 2", "error user_cancel"), got)
    }

    @Test
    fun postFacebookSharesTheLinkAndReportsEachOutcome() {
        val game = startGame()
        val listener = object : OnPostFacebookListener {
            override fun onSuccess(message: String) { got += "shared $message" }
            override fun onError(message: String) { got += "error $message" }
        }
        // No login step comes first here: postFacebook opens the feed dialog directly.
        sdk.postFacebook("https://game.example/event", game, listener)
        val (share, params) = facebookDialog(game, "feed")
        assertEquals("https://game.example/event", params.getString("link"))
        answer(game, share, Bundle().apply { putString("post_id", "p1") })
        assertEquals(listOf("shared Success"), got)

        sdk.postFacebook("https://game.example/event", game, listener)
        answer(game, facebookDialog(game, "feed").first, null, FacebookOperationCanceledException())
        // For a share, a cancel reaches the listener as "cancel", not invite's "user_cancel".
        assertEquals("error cancel", got[1])

        // a game that passes no activity: no dialog can open, the listener hears why
        sdk.postFacebook("https://game.example/event", app, listener)
        assertEquals(3, got.size)
        // An Application is not an Activity, so no dialog opens and the listener gets an error
        // message beginning "Exception ".
        assertTrue(got[2], got[2].startsWith("error Exception "))
    }

    @Test
    fun rateAppWithoutThePlayStoreTellsTheGameItFailed() {
        val game = startGame()
        // a device without the Play Store: its review service cannot be bound
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        sdk.rateApp(game, object : OnrateappListener {
            override fun onSuccess(message: String) { got += "rated $message" }
            override fun onError(message: String) { got += "error $message" }
        })
        // The error arrives later, on the main looper, so the looper is run until it comes.
        assertTrue(waitFor { got.isNotEmpty() })
        assertEquals(listOf("error rateApp failed"), got)
    }

    /**
     * Appends "url " plus the URL the SDK hands back, or a bare "error".
     */
    private val uploadListener = object : OnUploadImageListener {
        override fun onSuccess(message: String) { got += "url $message" }
        override fun onError() { got += "error" }
    }

    @Test
    fun uploadImageReachesTheServerAndGivesItsUrlAndTheAvatarLink() {
        startGame()
        // Signing in sets the user whose id, 1001, is sent with the upload and appears in the
        // avatar link.
        signIn("player1", "secret1")
        // A few raw bytes, Base64-encoded, which is the form uploadImage takes the image in.
        val image = Base64.getEncoder().encodeToString(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3))
        sdk.uploadImage(image, uploadListener)
        assertTrue(waitFor { got.isNotEmpty() })
        // single() also checks that the server stored exactly one upload.
        val stored = server.images.single()
        assertEquals("1001", stored.getString("user_id"))
        assertEquals(image, stored.getString("image"))
        assertEquals(listOf("url " + stored.getString("url")), got)
        // The avatar link is read straight after the upload and is built from the configured base
        // URL and the user id.
        assertEquals("http://127.0.0.1:${server.port}/avatar/1001", sdk.getAvatarLink())
    }
}
