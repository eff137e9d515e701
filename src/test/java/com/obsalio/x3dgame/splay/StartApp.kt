package com.obsalio.x3dgame.splay

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.FacebookSdk
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.valraren.stubserver.SplayStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.time.Duration

/**
 * The program's start (README: `mvn -B test -Pstart`; not part of the test run). Android under Robolectric is the host:
 * Robolectric creates the application from the manifest; this does what Android does before the app runs and
 * Robolectric does not (the Firebase and Facebook init providers), starts the game server's stand-in on 127.0.0.1,
 * launches the manifest's launcher and follows the intents the app starts until the SDK shows its login screen,
 * printing each screen reached and saving the last one as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private var shownToasts = 0

    @Test
    fun start() {
        println("[start] application ${app.javaClass.name} (from the manifest)")
        // The init providers: Firebase from the project's values (its Sessions service cannot be bound here), Facebook
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"))
        FirebaseApp.initializeApp(app)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(app)
        val server = startServer()
        try {
            val launcher = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            runUntil("the launcher starts the game") { shadowOf(launcher).peekNextStartedActivity() }
            val game = open(shadowOf(launcher).nextStartedActivity, show = false)
            runUntil("the game's SDK opens its login screen") { shadowOf(game).peekNextStartedActivityForResult() }
            val toLogin = shadowOf(game).nextStartedActivityForResult.intent
            show(game)
            val authen = open(toLogin) as FragmentActivity
            if (!hasFragment(authen, "LoginFragment")) {
                // The first start shows the sign-up tab: the user taps the login tab
                val tabs = views(authen.window.decorView).filterIsInstance<TabLayout>().single()
                println("[start] tapping the tab \"${tabs.getTabAt(0)!!.text}\"")
                tabs.getTabAt(0)!!.view.performClick()
                runUntil("the login tab shows LoginFragment") { hasFragment(authen, "LoginFragment").takeIf { it } }
                show(authen)
            }
            savePng(authen, File("target", "start-screen.png"))
        } finally {
            server.stop()
        }
    }

    /** The stand-in on the manifest's own port (`splay.base_url`), or on a free one with the setting pointed at it. */
    private fun startServer(): SplayStubServer {
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        val server = try {
            SplayStubServer.start(Uri.parse(meta.getString("splay.base_url")).port)
        } catch (busy: IOException) {
            SplayStubServer.start(0).also { meta.putString("splay.base_url", "http://127.0.0.1:${it.port}/") }
        }
        println("[start] game server stand-in on ${meta.getString("splay.base_url")}")
        return server
    }

    /** Creates the activity an intent names, from that intent, and runs it up to the resumed state. */
    private fun open(intent: Intent, show: Boolean = true): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        if (show) show(activity)
        return activity
    }

    /** Runs the main looper (its clock too) while the background threads work, until [reached] gives a value. */
    private fun <T : Any> runUntil(what: String, reached: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            reached()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("the start did not get this far: $what")
    }

    private fun hasFragment(activity: FragmentActivity, name: String) =
        fragments(activity.supportFragmentManager.fragments).any { it.javaClass.simpleName == name && it.isVisible }

    private fun fragments(list: List<Fragment>): List<Fragment> =
        list.flatMap { listOf(it) + fragments(it.childFragmentManager.fragments) }

    /** Prints the screen: the activity, its fragments, and the visible texts, hints and buttons of its views. */
    private fun show(activity: Activity) {
        val frags = (activity as? FragmentActivity)?.let { a ->
            fragments(a.supportFragmentManager.fragments).filter { it.isVisible }.map { it.javaClass.simpleName }
        }.orEmpty()
        println("[start] screen ${activity.javaClass.name}" + if (frags.isEmpty()) "" else " with ${frags.joinToString(" > ")}")
        for (v in views(activity.window.decorView)) {
            val line = when {
                !v.isShown -> null
                v is EditText -> "field  \"${v.hint}\"" + if (v.text.isNullOrEmpty()) "" else " = \"${v.text}\""
                v is Button -> "button \"${v.text}\""
                v is ImageButton -> v.contentDescription?.let { "button [image] \"$it\"" }
                v is TextView -> v.text?.takeIf { it.isNotBlank() }?.let { "text   \"${it.toString().trim().replace("\n", " | ")}\"" }
                else -> null
            }
            line?.let { println("          $it") }
        }
        if (ShadowToast.shownToastCount() > shownToasts) println("          toast  \"${ShadowToast.getTextOfLatestToast()}\"")
        shownToasts = ShadowToast.shownToastCount()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Draws the activity's window into a screen-sized bitmap (Robolectric's native graphics) and saves it as PNG. */
    private fun savePng(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] saved ${file.path} (${decor.width}x${decor.height}) of ${activity.javaClass.simpleName}")
    }
}
