/*
 * Checks what Android launches around the game screen. It covers the Application's OneSignal
 * start-up, the InitPermissionActivity launcher and the Firebase messaging service. The launcher
 * copies bundled game data to external storage and then opens MainActivity. The service forwards a
 * new push token to AppsFlyer. OneSignal and AppsFlyer are observed only through their log lines,
 * captured by ShadowLog while their log level is raised for a single call. The launcher tests swap
 * the AsyncTask executor for a PausedExecutorService, so the copy runs only when a test calls
 * runAll and the states before and after it can both be asserted.
 */
package com.valraren.gamesdk

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.appsflyer.AppsFlyerLib
import com.obsalio.x3dgame.splay.InitPermissionActivity
import com.obsalio.x3dgame.splay.MainActivity
import com.onesignal.OneSignal
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.MyNewFirebaseManager
import com.valraren.longchien.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What Android starts: the application, the launcher and the push-token service. */
class AppShellTest : SdkTestBase() {

    private val oneSignalId = "00000000-0000-0000-0000-000000000000"

    /** The application started again with OneSignal logging all it does; what OneSignal logged. */
    private fun oneSignalLogOfAnAppStart(): List<String> {
        // Verbose only around onCreate and set back to WARN in finally; ShadowLog is cleared first
        // so only this start's lines are returned.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        ShadowLog.clear()
        try {
            app.onCreate()
        } finally {
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.WARN, OneSignal.LOG_LEVEL.NONE)
        }
        return ShadowLog.getLogsForTag("OneSignal").map { it.msg }
    }

    @Test
    fun appStartStoresTheOneSignalIdFromTheManifestAndStartsOneSignal() {
        // The preference already holds the manifest id, and a further start logs setAppId with
        // that same id.
        assertEquals(oneSignalId, SplayPrefHelper.getInstance(app).onesignal_key)
        assertTrue(oneSignalLogOfAnAppStart().any { it.startsWith("setAppId called with id: $oneSignalId") })
    }

    @Test
    fun appStartWithoutTheOneSignalIdLogsItAndLeavesOneSignalAlone() {
        // With the metadata entry removed and the stored key cleared, the start finds no id: it
        // logs an error under SplayApplication and makes no initWithContext or setAppId call.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .remove("onesignal_app_id")
        SplayPrefHelper.getInstance(app).onesignal_key = null
        assertTrue(oneSignalLogOfAnAppStart().none { it.contains("initWithContext") || it.contains("setAppId") })
        assertNull(SplayPrefHelper.getInstance(app).onesignal_key)
        assertTrue(ShadowLog.getLogsForTag("SplayApplication")
            .any { it.type == Log.ERROR && it.msg == "onesignal_app_id not exist" })
    }

    @Test
    fun launcherCopiesTheGameDataOnceAndOpensTheGame() {
        // Background work waits in this queue until runAll, so the loading spinner and toast can
        // be checked before any copying.
        val background = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(background)
        val launcher = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        val spinner = launcher.findViewById<ImageView>(R.id.loading_view)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertTrue(spinner.animation is RotateAnimation)
        assertEquals("loading...about 30s", ShadowToast.getTextOfLatestToast())
        assertFalse(launcher.isFinishing)

        // Runs the copy; the launcher finishes once it is done.
        background.runAll()
        assertTrue(waitFor { launcher.isFinishing })
        val out = app.getExternalFilesDir(null)!!
        // Each folder under assets vtc/ lands directly in the external files dir, byte for byte,
        // with no vtc folder kept; needUnObbFlag.txt is written after a full copy.
        for (folder in listOf("assetbundle", "misc", "pack", "scriptspak", "version")) {
            val copied = File(out, "$folder/placeholder.txt")
            assertEquals(app.assets.open("vtc/$folder/placeholder.txt").readBytes().toList(), copied.readBytes().toList())
        }
        assertFalse(File(out, "vtc").exists())
        assertTrue(File(out, "needUnObbFlag.txt").isFile)
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // Once done, the spinner is hidden and its animation cleared.
        assertEquals(View.GONE, spinner.visibility)
        assertNull(spinner.animation)

        // the next start goes straight to the game without copying again
        File(out, "misc/placeholder.txt").delete()
        val next = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        assertTrue(next.isFinishing)
        assertFalse(background.hasQueuedTasks())
        assertEquals(MainActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        assertFalse(File(out, "misc/placeholder.txt").exists())
    }

    @Test
    fun launcherCopiesAgainOnTheNextStartWhenAFileCouldNotBeCopied() {
        val background = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(background)
        val out = app.getExternalFilesDir(null)!!
        // A directory at a file's target path makes that one copy fail.
        File(out, "misc/placeholder.txt").mkdirs() // a folder stands where the file goes
        val launcher = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        background.runAll()
        assertTrue(waitFor { launcher.isFinishing })
        // After a failed copy no flag is written, so the next launcher stays open and queues the
        // copy again.
        assertFalse(File(out, "needUnObbFlag.txt").exists())
        assertFalse(Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get().isFinishing)
        assertTrue(background.hasQueuedTasks())
    }

    @Test
    fun aNewPushTokenReachesAppsFlyerForUninstallTracking() {
        // The manifest must route the MESSAGING_EVENT action to MyNewFirebaseManager and to no
        // other service.
        val resolved = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(listOf(MyNewFirebaseManager::class.java.name), resolved.map { it.serviceInfo.name })

        val service = Robolectric.buildService(MyNewFirebaseManager::class.java).create().get()
        AppsFlyerLib.getInstance().setDebugLog(true)
        ShadowLog.clear()
        // how Firebase hands a new token to the service
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1"))
        AppsFlyerLib.getInstance().setDebugLog(false)
        // AppsFlyer's debug log, on only around handleIntent, is where the token shows up, matched
        // by tag prefix and message suffix.
        assertTrue(ShadowLog.getLogs().any { it.tag.startsWith("AppsFlyer") && it.msg.endsWith("Firebase Refreshed Token = push-token-1") })
    }
}
