/*
 * Tests SplayGameSDK's start-up against the test server. init fetches the config, stores it
 * encrypted in config.sdk under filesDir, writes settings to SplayPrefHelper and SharedPrefHelper,
 * and reports a first-open event once. getDeviceID keeps one id both in a file on external storage
 * and in a preference, and rebuilds either copy from the other. handleActivityResult turns a
 * cancelled request 10024 into a broadcast and passes other request codes to the Facebook callback
 * manager. Utils.encrypt and decrypt are checked directly for their stored format and round trip.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

/** The SDK's set-up calls (init, getDeviceID, handleActivityResult) and the rules under them. */
class SdkSetupTest : SdkTestBase() {

    /**
     * The file where init keeps the encrypted config reply.
     */
    private val configReplyFile get() = File(app.filesDir, "config.sdk")
    /**
     * The file copy of the device id; its folder name includes the app's package name.
     */
    private val deviceIdFile get() = File(Environment.getExternalStorageDirectory(), "valraren${app.packageName}/c6a84842b.txt")

    /**
     * The first-open events the test server has received.
     */
    private fun firstOpens() = server.events.filter { it.getString("event_name") == "vtc_complete_first_open" }

    /** SDK init from a bare host activity, with the config the previous init left behind dropped. */
    private fun initFrom(host: Activity): SplayGameSDK =
        SplayGameSDK.init(host, "test-key", "").also { it.configuration = null }

    @Test
    fun initFetchesAndCachesTheConfigStoresTheSettingsAndTracksFirstOpenOnce() {
        val game = startGame()
        val config = SplayGameSDK.getInstance().configuration!!
        assertEquals(1001L, config.serviceId)
        assertEquals(listOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), config.loginMethods)
        val prefs = SplayPrefHelper.getInstance(app)
        assertEquals(1001L, prefs.serviceId)
        assertEquals("127.0.0.1", prefs.clientIp)
        assertTrue(prefs.enableLogging)
        assertEquals("placeholder-api-key", prefs.apiKey)
        // The stored file does not contain the plain field name, while decrypting it yields the
        // same reply.
        assertFalse(configReplyFile.readText().contains("service_id"))
        assertEquals(1001, JSONObject(Utils.decrypt("config.sdk", app)).getJSONObject("data").getInt("service_id"))

        // The website URL arrives later than the config, so it is awaited rather than read at
        // once.
        assertTrue(waitFor { SharedPrefHelper.readString(app, "websiteUrl", "") == "https://portal.example" })
        assertEquals("5550100", SharedPrefHelper.readString(app, "mobile", ""))
        assertTrue(SharedPrefHelper.readBoolean(app, "rankLevel", false))
        assertTrue(prefs.ingameButton)
        // Exactly one first-open event is sent for this start.
        assertTrue(waitFor { firstOpens().size == 1 })

        // the game starts the SDK again: the settings come again, first open does not
        SharedPrefHelper.writeString(app, "websiteUrl", "")
        SplayGameSDK.init(game, "placeholder-api-key", "placeholder-sandbox-api-key")
        // websiteUrl was blanked just before, so seeing it again proves the second init fetched
        // the settings again.
        assertTrue(waitFor { SharedPrefHelper.readString(app, "websiteUrl", "") == "https://portal.example" })
        // settle gives any duplicate first-open event time to arrive before counting.
        settle()
        assertEquals(1, firstOpens().size)
    }

    @Test
    fun theDeviceIdIsTheSameOnEveryCallAndStart() {
        val game = startGame()
        val id = SplayGameSDK.getInstance().getDeviceID(game)
        // The id is 32 lowercase hex characters.
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        assertEquals(id, SplayGameSDK.getInstance().getDeviceID(game))
        assertTrue(waitFor { firstOpens().isNotEmpty() })
        // The first-open event reports the same id the game receives.
        assertEquals(id, firstOpens()[0].getString("device_id"))

        val again = startGame()
        assertEquals(id, SplayGameSDK.getInstance().getDeviceID(again))
        // After a second start the id is the same, and it is stored both in the file and in the
        // preference.
        assertEquals(id, deviceIdFile.readText())
        assertEquals(id, SharedPrefHelper.readString(app, SharedPrefHelper.DEVICE_ID, ""))
    }

    @Test
    fun loginCancelIsBroadcastAndOtherResultsGoToFacebook() {
        startGame()
        val cancels = broadcasts("com.splay.login.cancel")
        // A real Facebook callback manager, with callbacks for request 10024 and for the share
        // code, records which results reach it.
        val facebook = CallbackManager.Factory.create() as CallbackManagerImpl
        val handed = ArrayList<Pair<Int, Int>>()
        val shareCode = CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()
        for (code in listOf(10024, shareCode)) {
            facebook.registerCallback(code, object : CallbackManagerImpl.Callback {
                override fun onActivityResult(resultCode: Int, data: Intent?) = handed.add(code to resultCode)
            })
        }
        SplayGameSDK.mFbCallBackManager = facebook // as postFacebook / inviteFacebook leave it

        // A cancel for request 10024 is turned into a login cancel broadcast.
        SplayGameSDK.handleActivityResult(10024, Activity.RESULT_CANCELED, null)
        assertTrue(waitFor { cancels.isNotEmpty() })
        SplayGameSDK.handleActivityResult(10024, Activity.RESULT_OK, Intent())
        SplayGameSDK.handleActivityResult(shareCode, Activity.RESULT_OK, Intent())
        // Running the main looper delivers any work posted by the calls above before anything is
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, cancels.size)
        // Only the share result reached Facebook; the successful 10024 result was not passed on
        // and caused no second cancel.
        assertEquals(listOf(shareCode to Activity.RESULT_OK), handed)
    }

    @Test
    fun withTheServerDownTheConfigComesFromTheEncryptedCacheOrIsBare() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val online = initFrom(host)
        assertTrue(waitFor { online.configuration != null && configReplyFile.exists() })

        // With the server stopped, the following inits can only use the cached reply or fall back.
        server.stop()
        val cached = initFrom(host)
        assertTrue(waitFor { cached.configuration != null })
        // The cached file alone gives back the same service id and login methods.
        assertEquals(1001L, cached.configuration!!.serviceId)
        assertEquals(listOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), cached.configuration!!.loginMethods)

        configReplyFile.delete()
        val bare = initFrom(host)
        assertTrue(waitFor { bare.configuration != null })
        // With neither server nor cache, the config falls back to LOGIN_SCOIN only and service id
        // 0.
        assertEquals(listOf("LOGIN_SCOIN"), bare.configuration!!.loginMethods)
        assertEquals(0L, bare.configuration!!.serviceId)
    }

    @Test
    fun encryptionRoundTripsThroughTheSaltIvCiphertextFile() {
        // The text contains non-ASCII characters and a ']', the same character that separates the
        // stored fields.
        val text = """{"status":true,"data":{"client_ip":"127.0.0.1","note":"Tiếng Việt ]"}}"""
        val returned = Utils.encrypt(text, "round.sdk", app)
        val stored = File(app.filesDir, "round.sdk").readText()
        // The ']' inside the text does not add fields, because only the encrypted bytes are
        // stored, in Base64.
        val fields = stored.split("]")
        assertEquals(3, fields.size)
        // The fields are an 8-byte salt, a 12-byte IV, and ciphertext 16 bytes longer than the
        // text's UTF-8 bytes.
        assertEquals(8, Base64.getDecoder().decode(fields[0]).size)
        assertEquals(12, Base64.getDecoder().decode(fields[1]).size)
        assertEquals(text.toByteArray().size + 16, Base64.getDecoder().decode(fields[2]).size)
        assertFalse(stored.contains("client_ip"))
        assertEquals(text, Utils.decrypt("round.sdk", app))
        // encrypt returns the same salt, IV and ciphertext string it writes, so decryptPbkdf2 can
        // read it with the password.
        assertEquals(text, Utils.decryptPbkdf2(returned, "PBKDF2_PASSWORD_PLACEHOLDER"))

        Utils.encrypt(text, "round.sdk", app)
        // Encrypting the same text again produces a different file, which still decrypts to the
        // same text.
        assertNotEquals(stored, File(app.filesDir, "round.sdk").readText())
        assertEquals(text, Utils.decrypt("round.sdk", app))
        // A file that does not exist decrypts to an empty string instead of throwing.
        assertEquals("", Utils.decrypt("missing.sdk", app))
        // Changes one ciphertext byte while keeping the salt and IV.
        val tampered = fields[0] + "]" + fields[1] + "]" + Base64.getEncoder().encodeToString(
            Base64.getDecoder().decode(fields[2]).also { it[0] = (it[0] + 1).toByte() })
        // The changed ciphertext fails to decrypt instead of giving altered text.
        assertTrue(runCatching { Utils.decryptPbkdf2(tampered, "PBKDF2_PASSWORD_PLACEHOLDER") }.isFailure)
    }

    @Test
    fun theDeviceIdComesFromTheFileOrThePreferenceAndIsMadeOnlyWhenBothAreGone() {
        val game = startGame()
        val sdk = SplayGameSDK.getInstance()
        val id = sdk.getDeviceID(game)
        val ids = app.getSharedPreferences(SharedPrefHelper.PREF_NAME, 0)

        ids.edit().remove(SharedPrefHelper.DEVICE_ID).commit()
        // With the preference removed, the id is read back from the file.
        assertEquals(id, sdk.getDeviceID(game))

        deviceIdFile.delete()
        // The previous call did not write the preference back, so both copies are gone and a new
        // id is made.
        val made = sdk.getDeviceID(game)
        assertNotEquals(id, made)
        // The new id is written to both the preference and the file.
        assertEquals(made, ids.getString(SharedPrefHelper.DEVICE_ID, null))
        assertEquals(made, deviceIdFile.readText())

        deviceIdFile.delete()
        // With only the preference left, it supplies the same id.
        assertEquals(made, sdk.getDeviceID(game))
    }
}
