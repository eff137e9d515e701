/*
 * Checks what the SDK's tracking calls record by reading each tracker where it records. Facebook
 * app events and AppsFlyer sends are read from Robolectric's ShadowLog, server events from the
 * test server, and OneSignal tag requests from OneSignalStandIn. The @Before turns on the
 * trackers' debug logs and points the JVM's proxy and trust store at OneSignalStandIn. The @After
 * restores the earlier proxy selector and turns the logs off. Tests call tracking methods, wait
 * until the slowest tracker shows the events, then settle() before counting, so that duplicates
 * still on their way are counted too.
 */
package com.valraren.gamesdk

import android.telephony.TelephonyManager
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Event tracking, OneSignal tags and the once-per-install and retention rules. The trackers are
 * read where they record an event: Facebook's app-event log, AppsFlyer's debug log, the server stand-in's events.
 * Firebase Analytics has no measurement service under Robolectric and records nothing that can be read.
 */
class TrackingTest : SdkTestBase() {

    private val sdk get() = SplayGameSDK.getInstance()
    private val prefs get() = SplayPrefHelper.getInstance(app)!!
    private lateinit var oneSignal: OneSignalStandIn
    /**
     * The selector installed by SdkTestBase's setup, kept so that restore can put it back.
     */
    private var proxies: ProxySelector? = null

    @Before
    fun readTheTrackersAndKeepThemOnThisMachine() {
        // With debug on and APP_EVENTS logging added, Facebook writes each accepted app event to
        // the log, and facebook() parses those lines.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // AppsFlyer's debug log holds the sendTrackingWithEvent lines that appsFlyer() parses.
        AppsFlyerLib.getInstance().setDebugLog(true)
        oneSignal = OneSignalStandIn()
        proxies = ProxySelector.getDefault()
        // Other hosts now reach OneSignalStandIn, which tunnels onesignal.com and answers
        // everything else with 403.
        ProxySelector.setDefault(oneSignal.proxySelector)
        // Makes the JVM trust the certificate in this key store, the one OneSignalStandIn presents
        // for onesignal.com.
        System.setProperty("javax.net.ssl.trustStore", oneSignal.keyStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    @After
    fun restore() {
        // The proxy is restored before the listening socket closes; closing the socket ends the
        // accept loop.
        ProxySelector.setDefault(proxies)
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        oneSignal.close()
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS)
        FacebookSdk.setIsDebugEnabled(false)
        AppsFlyerLib.getInstance().setDebugLog(false)
    }

    /** Events Facebook's AppEventsLogger accepted, as it logs them. */
    private fun facebook(): List<JSONObject> = ShadowLog.getLogsForTag("FacebookSDK.AppEvents")
        .mapNotNull { Regex("^Created app event '(.*)'$").find(it.msg)?.groupValues?.get(1)?.let(::JSONObject) }

    /**
     * Facebook's logged JSON holds the event name under _eventName.
     */
    private fun facebook(name: String) = facebook().filter { it.getString("_eventName") == name }

    /** Event names AppsFlyer sent on, as it logs them. */
    private fun appsFlyer(): List<String> = ShadowLog.getLogs().filter { it.tag.startsWith("AppsFlyer") }
        .mapNotNull { Regex("sendTrackingWithEvent: (\\S+)").find(it.msg)?.groupValues?.get(1) }

    /**
     * Events the test server received from the SDK, matched on event_name.
     */
    private fun atServer(name: String) = server.events.filter { it.getString("event_name") == name }

    @Test
    fun theSixGameEventsReachEachTrackerOncePerInstall() {
        val game = startGame()
        val six = listOf("vtc_complete_load_sdk", "vtc_complete_load_server_list", "vtc_complete_extract_obb",
            "vtc_complete_load_role", "vtc_complete_first_update", "vtc_complete_create_role")
        // Each of the six is sent twice, an unknown name once, and null once; a throw from the
        // null call would fail the test.
        for (name in six + six) sdk.trackEvent(game, name)
        sdk.trackEvent(game, "vtc_complete_anything")
        sdk.trackEvent(game, null)
        // Waits until both the server and AppsFlyer have each of the six, and until af_update has
        // shown up as well.
        assertTrue(waitFor { six.all { atServer(it).isNotEmpty() && it in appsFlyer() } && "af_update" in appsFlyer() })
        // Lets any second copy still on its way reach the server before the counts are taken.
        settle()
        for (name in six) {
            // Exactly one per tracker although each name was sent twice: these events are sent
            // once per install.
            assertEquals(name, 1, atServer(name).size)
            assertEquals(name, 1, facebook(name).size)
            assertEquals(name, 1, appsFlyer().count { it == name })
        }
        // A name outside the six reaches neither the server nor Facebook.
        assertTrue(atServer("vtc_complete_anything").isEmpty())
        assertTrue(facebook("vtc_complete_anything").isEmpty())
    }

    @Test
    fun roleLevelSpendAndCustomEventsCarryTheRoleToTheServer() {
        startGame()
        // Signing in gives the account_id 1001 that custom events carry.
        signIn("player1", "secret1")
        sdk.trackRoleLogin("s1", "r9", "Hero")
        sdk.trackLevelAchieved(12)
        sdk.trackSpentVirtualCurrency(500, null)
        sdk.sentEventToServerCustom("vtc_open_chest", hashMapOf("chest" to "gold"))
        sdk.sendEventScreen("shop") // GTM only
        sdk.ping_info("10.0.0.1", "10.0.0.2", 150, "x") // GTM only
        val names = listOf("vtc_role_login", "vtc_level_achieved", "vtc_spent_virtual_currency", "vtc_open_chest")
        assertTrue(waitFor { names.all { atServer(it).isNotEmpty() } })
        val role = mapOf("server_id" to "s1", "role_id" to "r9", "role_name" to "Hero")
        // The whole params object as a map, so an extra key fails the comparison too.
        fun params(name: String) = atServer(name).single().getJSONObject("params").let { p -> p.keys().asSequence().associateWith { p.get(it) } }
        assertEquals(role, params("vtc_role_login"))
        assertEquals(role + ("role_level" to 12), params("vtc_level_achieved"))
        // The null content arrives as an empty string, and price stays an Int.
        assertEquals(role + mapOf("price" to 500, "content" to ""), params("vtc_spent_virtual_currency"))
        // A custom event gets the role fields plus the signed-in account_id.
        assertEquals(role + mapOf("chest" to "gold", "account_id" to "1001"), params("vtc_open_chest"))
        // Facebook logs parameter values as strings, hence "12" and "500".
        assertEquals("12", facebook("fb_mobile_level_achieved").single().getString("fb_level"))
        assertEquals("500", facebook("fb_mobile_spent_credits").single().getString("_valueToSum"))
        assertEquals("gold", facebook("vtc_open_chest").single().getString("chest"))
        assertTrue(waitFor { appsFlyer().containsAll(names + listOf("af_level_achieved", "af_spent_credits")) })
        // without GTM the screen and ping events build no GTM bundle (which stamps the visit time) and reach no server
        settle()
        assertEquals(0L, prefs.timeVisit)
        assertTrue(server.events.none { it.getString("event_name") in listOf("vtc_event_screen", "vtc_ping") })
    }

    @Test
    fun withGtmTheEventsSkipTheServerAndScreenAndPingBuildTheGtmBundle() {
        // Set in the manifest metadata before startGame, so the SDK starts with it on.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putBoolean("useGTM", true)
        // a device without a SIM card answers "" (Robolectric's telephony answers null)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperatorName("")
        val game = startGame()
        sdk.trackEvent(game, "vtc_complete_create_role")
        sdk.trackRoleLogin("s1", "r9", "Hero")
        assertTrue(waitFor { appsFlyer().containsAll(listOf("vtc_complete_create_role", "vtc_role_login")) })
        assertEquals(1, facebook("vtc_role_login").size)
        settle()
        // With GTM on, neither the game event nor the role login reaches the server, although
        // AppsFlyer and Facebook both get them.
        assertTrue(server.events.toString(), server.events.isEmpty())
        // Reset, so that the calls below show on their own whether they built a bundle.
        prefs.timeVisit = 0
        sdk.ping_info("10.0.0.1", "10.0.0.2", 99, "x") // under 100: dropped
        assertEquals(0L, prefs.timeVisit)
        // 100 is the lowest value the test sees pass.
        sdk.ping_info("10.0.0.1", "10.0.0.2", 100, "x")
        assertNotEquals(0L, prefs.timeVisit)
        prefs.timeVisit = 0
        sdk.sendEventScreen("shop")
        assertNotEquals(0L, prefs.timeVisit)
    }

    @Test
    fun tutorialLevelAndCompanionEventsReachTheTrackersOnly() {
        val game = startGame()
        // Each call is made twice, yet each event appears once for u1 in the Facebook list below.
        repeat(2) {
            sdk.trackFirstCompleteLevel(game, "u1", true)
            sdk.trackCompleteTutorial(game, "u1", true)
            sdk.trackCompleteOverTutorial(game, "u1", false)
        }
        SplayGameSDK.logStartUpdateResourceEvent(game, "u2", true)
        SplayGameSDK.logCompletedUpdateResourceEvent(game, "u2", true)
        SplayGameSDK.logStartTutorialEvent(game, "u2", true)
        SplayGameSDK.logCompletedTutorialEvent(game, "u2", true)
        SplayGameSDK.logInitiatedCheckoutEvent(game, "gem_100", "google_play")
        SplayGameSDK.logAchievedLevelEvent(game, 5, "u2")
        SplayGameSDK.logSpentCreditsEvent(game, "sword", "gem", 30.0)
        // Names of the Facebook events whose user_id parameter matches, in logged order.
        fun by(user: String) = facebook().filter { it.optString("user_id") == user }.map { it.getString("_eventName") }
        assertEquals(listOf("fb_mobile_level_achieved", "fb_mobile_tutorial_completion", "complete_over_tutorial"), by("u1"))
        assertEquals(listOf("start_update_resource", "complete_update_resource", "start_tutorial",
            "fb_mobile_tutorial_completion", "fb_mobile_level_achieved"), by("u2"))
        // The checkout and spent-credits events carry no user_id, so they are found by content_id
        // and item_name instead.
        assertEquals("gem_100", facebook("fb_mobile_initiated_checkout").single().getString("content_id"))
        assertEquals("sword", facebook("fb_mobile_spent_credits").single().getString("item_name"))
        val appsFlyerNames = listOf("af_level_achieved", "af_tutorial_completion", "complete_over_tutorial",
            "start_update_resource", "complete_update_resource", "start_tutorial", "af_initiated_checkout", "af_spent_credits")
        assertTrue(waitFor { appsFlyer().containsAll(appsFlyerNames) })
        settle()
        // The events logged with these parameters; none of them, and no AppsFlyer name, may reach
        // the server.
        val facebookNames = facebook().filter { it.has("user_id") || it.has("content_id") || it.has("item_name") }.map { it.getString("_eventName") }
        assertTrue(server.events.none { it.getString("event_name") in facebookNames + appsFlyerNames })
    }

    @Test
    fun retentionIsLoggedOnceOnDays1_3_7_30Only() {
        startGame()
        // Days 1 and 7 come twice and 0, 2, 5, 14 and 31 are not retention days, so four events
        // result, one each for days 1, 3, 7 and 30.
        for (day in listOf(0, 1, 1, 2, 3, 5, 7, 7, 14, 30, 31)) sdk.testEventRetention(day)
        assertEquals(listOf("vtc_user_retention_r1", "vtc_user_retention_r3", "vtc_user_retention_r7", "vtc_user_retention_r30"),
            facebook().map { it.getString("_eventName") }.filter { it.startsWith("vtc_user_retention") })
        // Facebook's log is read at once, but AppsFlyer's count is waited for.
        assertTrue(waitFor { appsFlyer().count { it.startsWith("vtc_user_retention") } == 4 })
    }

    @Test
    fun retentionCountsFromTheDayEachUserWasFirstSeen() {
        startGame()
        signIn("bare1", "secret4")
        sdk.testEventRetention(0)
        signIn("player1", "secret1") // a second account on the device, first seen today
        // Only one r1 is expected in all: day 0 for bare1 logs nothing.
        sdk.testEventRetention(1)
        assertEquals(listOf("vtc_user_retention_r1"),
            facebook().map { it.getString("_eventName") }.filter { it.startsWith("vtc_user_retention") })
    }

    @Test
    fun purchaseTotalAndLevelTagsGoToOneSignal() {
        startGame()
        signIn("player1", "secret1")
        sdk.sendTotalMoneyPurchaseOfUser(50000)
        sdk.trackLevelAchieved(12)
        // The two tag updates go out as separate requests, so the checks test membership, not
        // order.
        assertTrue(waitFor { oneSignal.requests.size >= 2 })
        // The user path ends in the signed-in id, 1001.
        val user = "PUT /api/v1/apps/00000000-0000-0000-0000-000000000000/users/1001 "
        assertTrue(oneSignal.requests.toString(), user + """{"tags":{"role_level":"12"}}""" in oneSignal.requests)
        val purchase = oneSignal.requests.single { it.contains("purchase") }
        // last_paid is ten digits, a time in seconds, so only its form is checked.
        assertTrue(purchase, Regex(Regex.escape(user) + """\{"tags":\{"purchase":"50000","last_paid":"\d{10}"\}\}""").matches(purchase))
        // OneSignal out of reach: the task ends and logs the failure
        oneSignal.refuse = true
        sdk.sendTotalMoneyPurchaseOfUser(70000)
        // The failure is logged under SplayGameSDK's simple class name.
        assertTrue(waitFor { ShadowLog.getLogsForTag(SplayGameSDK::class.java.simpleName).any { it.msg.startsWith("requestAccessToken - Exception") } })
        // Still two, because the refused tunnel records nothing.
        assertEquals(2, oneSignal.requests.size)
    }

    /**
     * OneSignal's REST server, standing in on 127.0.0.1: the JVM's proxy setting sends every request for a host other
     * than 127.0.0.1 here; tunnels to onesignal.com are answered with a certificate the test trusts, the rest refused.
     */
    private class OneSignalStandIn : AutoCloseable {
        /**
         * Each request as method, path and body, e.g. "PUT /api/…/users/1001 {…}".
         */
        val requests = CopyOnWriteArrayList<String>()
        @Volatile var refuse = false
        /**
         * A PKCS12 file on the test classpath holding the key and certificate served for
         * onesignal.com; its path also becomes the JVM trust store.
         */
        val keyStore: File = File(OneSignalStandIn::class.java.getResource("/onesignal-stand-in.p12")!!.toURI())
        /**
         * Port 0 takes a free port, bound to loopback only.
         */
        private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val tls = SSLContext.getInstance("TLS").apply {
            val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // Server side only: key managers from the store, with default trust managers and
            // randomness.
            init(factory.apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        val proxySelector = object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = if (uri.host == "127.0.0.1" || uri.host == "localhost") listOf(Proxy.NO_PROXY)
                else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), socket.localPort)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        }

        init {
            // Accepts on a daemon thread; close() makes accept throw, which ends the loop.
            thread(isDaemon = true) {
                while (true) {
                    val client = try { socket.accept() } catch (e: Exception) { break }
                    // Each client is served on its own daemon thread, and its errors are dropped,
                    // so a broken connection alone does not fail a test.
                    thread(isDaemon = true) { try { client.use { serve(it) } } catch (e: Throwable) { } }
                }
            }
        }

        private fun serve(client: Socket) {
            // A proxy request's first line is like "CONNECT onesignal.com:443 HTTP/1.1", and its
            // second word is the target.
            val target = head(client.getInputStream()).first().split(" ")[1]
            // A plain HTTP request through the proxy has a full URL as its target, so it is
            // refused here too.
            if (target != "onesignal.com:443" || refuse) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            // TLS is layered on the same socket after the CONNECT reply; false leaves the
            // underlying socket for client.use to close.
            val secure = tls.socketFactory.createSocket(client, "onesignal.com", 443, false) as SSLSocket
            // This side acts as the TLS server.
            secure.useClientMode = false
            val lines = head(secure.inputStream)
            // Header names are matched ignoring case; with no content-length the body is taken as
            // empty.
            val length = lines.firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
            // Reads exactly length bytes of body, so no more input is waited for.
            requests += lines.first().substringBeforeLast(" HTTP/") + " " + String(secure.inputStream.readNBytes(length))
            // 16 is the byte length of {"success":true}; Connection: close tells the client not to
            // reuse the socket.
            secure.outputStream.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 16\r\nConnection: close\r\n\r\n{\"success\":true}".toByteArray())
            secure.outputStream.flush()
            secure.close()
        }

        /** The request line and headers. */
        private fun head(input: InputStream): List<String> {
            val bytes = StringBuilder()
            // Reads one byte at a time up to the blank line, so no body byte is consumed; a stream
            // that ends early fails the check.
            while (!bytes.endsWith("\r\n\r\n")) bytes.append(input.read().also { check(it >= 0) }.toChar())
            // trim drops the closing blank line before the split.
            return bytes.trim().lines()
        }

        /**
         * Closing the server socket ends the accept loop.
         */
        override fun close() = socket.close()
    }

    private companion object {
        /**
         * The password for both the key store and the key inside it.
         */
        const val PASSWORD = "standin"
    }
}
