package com.valraren.gamesdk

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.obsalio.x3dgame.splay.MainActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.stubserver.SplayStubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/**
 * The host for the tests: what Android does before the app runs and Robolectric does not (the Firebase and Facebook
 * init providers), the game server's stand-in on a free port of 127.0.0.1 with the base-URL setting pointed at it,
 * and the game (MainActivity) started the way the launcher starts it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: SplayStubServer

    @Before
    fun startHost() {
        // AppsFlyer's own background work fails on the JVM (a class it loads itself); Crashlytics, set up by init, ends
        // the JVM on an uncaught error when no default handler is behind it: print it, as the JVM would
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        // nothing leaves the machine: the libraries' requests for any other host go to a closed port of 127.0.0.1
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) =
                listOf(if (uri.host == "127.0.0.1") Proxy.NO_PROXY else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}
        })
        // Firebase Sessions' binding has no service behind it under Robolectric; its failure would end the JVM
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"))
        FirebaseApp.initializeApp(app)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(app)
        server = SplayStubServer.start(0)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("splay.base_url", "http://127.0.0.1:${server.port}/")
        SplayNetworkHelper.getInstance()!!.init(app, "test-key", "")
    }

    @After
    fun stopHost() {
        server.stop()
    }

    /** Runs the main looper, where Volley delivers the server's replies, until [done] holds (10 s at most). */
    protected fun waitFor(done: () -> Boolean): Boolean {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Lets the clock pass the screens' one-second double-click guard. */
    protected fun passClickGuard() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The game started as the launcher starts it: SDK set up and its config fetched from the server. */
    protected fun startGame(): MainActivity {
        val game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        check(waitFor { SplayGameSDK.getInstance().configuration != null })
        return game
    }

    /** A session of [user] left at the server for this device; the game's showLoginForm finds it. */
    protected fun signIn(user: String, password: String) {
        var token: String? = null
        SplayNetworkHelper.getInstance()!!.login("test", user, password,
            Response.Listener { token = it.getJSONObject("data").getString("access_token") }, Response.ErrorListener { })
        check(waitFor { token != null })
        SplayGameSDK.getInstance().showLoginForm()
        check(waitFor { SplayPrefHelper.getInstance(app)!!.accessToken == token })
    }

    /** The SDK's local broadcasts of these actions, as the game receives them. */
    protected fun broadcasts(vararg actions: String): List<Intent> {
        val got = ArrayList<Intent>()
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { got.add(intent) }
        }, filter)
        return got
    }

    /** The activity [from] started last (with or without a result). */
    protected fun startedFrom(from: Activity): Intent? = shadowOf(from).nextStartedActivity
}
