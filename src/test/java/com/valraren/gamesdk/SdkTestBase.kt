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
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.obsalio.x3dgame.splay.MainActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.stubserver.SplayStubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host for the tests: what Android does before the app runs and Robolectric does not (the Firebase and Facebook
 * init providers), the game server's stand-in on a free port of 127.0.0.1 with the base-URL setting pointed at it,
 * and the game (MainActivity) started the way the launcher starts it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: SplayStubServer
    private val queue get() = VolleyHelper.getInstance(app).requestQueue
    /** The URL of each request the SDK queued in this test, and those of them not finished yet. */
    private val queued = CopyOnWriteArrayList<String>()
    private val open = ConcurrentHashMap.newKeySet<Request<*>>()
    private val tracker = RequestQueue.RequestEventListener { request, event ->
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            queued += request.url
            open += request
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) open -= request
    }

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
        queue.addRequestEventListener(tracker)
    }

    @After
    fun stopHost() {
        queue.removeRequestEventListener(tracker)
        server.stop()
    }

    /**
     * Runs the main looper, where Volley delivers the server's replies, until [done] holds (30 s at most, longer than
     * the SDK's 15 s request timeout).
     */
    protected fun waitFor(done: () -> Boolean): Boolean {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Waits until every request the SDK has queued is finished: its reply or error handled on the main looper, or the
     * request cancelled. Volley's network threads answer in any order, so no reply waits for another.
     */
    protected fun settle() = check(waitFor { open.isEmpty() }) { "requests still open: $open" }

    /** Runs [steps] while the SDK's requests wait unsent, then sends them and waits for their replies to be handled. */
    protected fun withRepliesHeld(steps: () -> Unit) {
        settle()
        queue.stop()
        steps()
        queue.start()
        settle()
    }

    /** How many requests the SDK has queued to [path] of the server in this test. */
    protected fun sent(path: String) = queued.count { it.endsWith("/$path") }

    /** Lets the clock pass the screens' one-second double-click guard. */
    protected fun passClickGuard() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The game started last, to pause and resume it. */
    protected lateinit var gameController: ActivityController<MainActivity>

    /** The game started as the launcher starts it: SDK set up and its config fetched from the server. */
    protected fun startGame(): MainActivity {
        gameController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val game = gameController.get()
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
