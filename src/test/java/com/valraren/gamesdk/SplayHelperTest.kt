/*
 * Tests the core/SplayHelper parsers directly on JSON replies built here, with no server or
 * activity involved. reply wraps items in a "data" array, and each factory fills in every field a
 * parser reads, so a test can remove one key to see where parsing stops. The expected lists fix
 * the caps (15 posts, 10 ranking entries, none for banners) and the filtering by event flag or
 * type. They also fix the rule that a bad entry ends the list while the entries before it are
 * kept. The config test reads SharedPreferences back to see which settings were stored.
 */
package com.valraren.gamesdk

import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The core/SplayHelper parsers the in-game screens rest on, fed replies built here. */
@RunWith(RobolectricTestRunner::class)
class SplayHelperTest {

    /**
     * Builds {"data": [...]}, the layout every list parser here reads.
     */
    private fun reply(vararg items: JSONObject) = JSONObject().put("data", JSONArray(items.toList()))

    /**
     * publishDateInt grows with id; imageUrl is empty but present, which is enough for the parser.
     */
    private fun post(id: Int, isEvent: Boolean) = JSONObject().put("id", id).put("isEvent", isEvent)
        .put("title", "t$id").put("publishDate", "01/01/2024").put("imageUrl", "")
        .put("publishDateInt", 1_700_000_000L + id).put("eventEndTimeInt", 0)

    /**
     * sort equals id; removing sort is how the banner tests make an entry unreadable.
     */
    private fun banner(id: Int, type: String) = JSONObject().put("id", id).put("type", type).put("title", "b$id")
        .put("image_url", "").put("destination_url", "https://x.example/$id").put("sort", id)
        .put("url_open_type", "browser")

    /**
     * power falls as rank rises, so rank 1 has 999.
     */
    private fun player(rank: Int) = JSONObject().put("position", rank).put("serverName", "S1")
        .put("roleName", "r$rank").put("power", 1000L - rank).put("level", 50).put("vip", 1)

    /**
     * Has name and ceo where a player has roleName and vip, so a player entry placed among guilds
     * cannot be read as a guild.
     */
    private fun guild(rank: Int) = JSONObject().put("position", rank).put("serverName", "S1")
        .put("name", "g$rank").put("power", 1000L - rank).put("level", 5).put("ceo", "c$rank")

    @Test
    fun newsAndEventsAreSplitWithinTheFirst15Entries() {
        // 20 posts, every third an event: the first 15 hold 10 news and 5 events, the last 5 are never read
        val posts = reply(*Array(20) { post(it + 1, (it + 1) % 3 == 0) })
        // Among ids 1 to 15, the ids 3, 6, 9, 12 and 15 are events and the other ten are not; ids
        // 16 to 20 are past the cap.
        assertEquals(listOf(1, 2, 4, 5, 7, 8, 10, 11, 13, 14), SplayHelper.parseJsonObjectTinTuc(posts).map { it.mId })
        assertEquals(listOf(3, 6, 9, 12, 15), SplayHelper.parseJsonObjectSukien(posts).map { it.mId })

        // a post without a title ends the list; what came before it stays
        val broken = reply(post(1, false), post(2, true), post(3, false).apply { remove("title") }, post(4, false))
        // Post 3 has no title, so parsing stops there: one parser keeps post 1, the other keeps
        // post 2, and post 4 is never reached.
        assertEquals(listOf(1), SplayHelper.parseJsonObjectTinTuc(broken).map { it.mId })
        assertEquals(listOf(2), SplayHelper.parseJsonObjectSukien(broken).map { it.mId })
        // A reply with no "data" key gives an empty list, not an exception.
        assertTrue(SplayHelper.parseJsonObjectTinTuc(JSONObject()).isEmpty())
    }

    @Test
    fun rankingsKeepTheFirst10AndStopAtABadEntry() {
        val players = reply(*Array(12) { player(it + 1) })
        // Twelve players go in and the first ten come out, in reply order.
        assertEquals((1..10).map { "r$it" }, SplayHelper.parseJsonObjectBXH(players).map { it.roleName })
        val guilds = reply(*Array(12) { guild(it + 1) })
        val top = SplayHelper.parseJsonObjectBXHBangHoi(guilds)
        assertEquals((1..10).map { "g$it" }, top.map { it.name })
        assertEquals("c1", top[0].ceo)

        // Player 3 has no vip, so players 1 and 2 are kept and player 4 is never reached.
        assertEquals(2, SplayHelper.parseJsonObjectBXH(reply(player(1), player(2), player(3).apply { remove("vip") },
            player(4))).size)
        // The player entry in second place stops the guild parser, which leaves only guild 1.
        assertEquals(1, SplayHelper.parseJsonObjectBXHBangHoi(reply(guild(1), player(2), guild(3))).size)
    }

    @Test
    fun serverListStartsWithAllServers() {
        val servers = SplayHelper.parseJsonObjectBXHServer(reply(
            JSONObject().put("serverId", 4).put("serverName", "S4"),
            JSONObject().put("serverId", 7).put("serverName", "S7")))
        // An entry with id 0 is put before the reply's servers, so two servers give three entries.
        assertEquals(listOf(0, 4, 7), servers.map { it.serverId })
        assertEquals("Tất cả server", servers[0].serverName)
        // Even with no data the id-0 entry is present, so this list is never empty.
        assertEquals(listOf(0), SplayHelper.parseJsonObjectBXHServer(JSONObject()).map { it.serverId })
    }

    @Test
    fun bannersAreFilteredByTypeWithoutACap() {
        val all = reply(*Array(20) { banner(it + 1, if (it % 2 == 0) "popup" else "trigger-banner") })
        // Indexes 0, 2, … 18 are popups, which are ids 1 to 19; all ten come back, so banners have
        // no cap like the 15 for posts.
        assertEquals((1..20 step 2).toList(), SplayHelper.parseJsonObjectListUrlShowImage("popup", all).map { it.id })
        assertEquals((2..20 step 2).toList(),
            SplayHelper.parseJsonObjectListUrlThongBao("trigger-banner", all).map { it.id })
        val first = SplayHelper.parseJsonObjectListUrlShowImage("popup", all)[0]
        // destination_url is read into link, and url_open_type is kept as it is.
        assertEquals("https://x.example/1", first.link)
        assertEquals("browser", first.url_open_type)

        val broken = reply(banner(1, "popup"), banner(2, "popup").apply { remove("sort") }, banner(3, "popup"))
        // Banner 2 has no sort, so both parsers stop after banner 1, even though banner 3 is
        // complete.
        assertEquals(listOf(1), SplayHelper.parseJsonObjectListUrlShowImage("popup", broken).map { it.id })
        assertEquals(listOf(1), SplayHelper.parseJsonObjectListUrlThongBao("popup", broken).map { it.id })
    }

    @Test
    fun newsDetailNeedsEveryField() {
        val detail = JSONObject().put("title", "T").put("detail", "<p>D</p>").put("publishDateInt", 5L)
            .put("isEvent", true).put("eventEndTimeInt", 9L)
        // For the detail, "data" is a single object rather than an array, and the result is a list
        // of one.
        val parsed = SplayHelper.parseJsonObjectDetailTinTuc(JSONObject().put("data", detail))
        assertEquals(1, parsed.size)
        assertEquals("<p>D</p>", parsed[0].content)
        assertEquals(9L, parsed[0].mEventEndDateInt)
        detail.remove("isEvent")
        // Without isEvent the whole detail is dropped, so the list is empty.
        assertTrue(SplayHelper.parseJsonObjectDetailTinTuc(JSONObject().put("data", detail)).isEmpty())
    }

    @Test
    fun ingameSettingsAreStoredUntilAMissingKey() {
        // No SdkTestBase here, because SharedPreferences need only the Robolectric application.
        val app = RuntimeEnvironment.getApplication()
        val data = JSONObject().put("sdkStatus", false).put("sdkReviewUrl", "https://review.example")
            .put("butonAdroid", true).put("websiteUrl", "https://web.example").put("fanpageUrl", "https://fb.example")
            .put("groupUrl", "https://group.example").put("messagerUrl", "https://m.example/abc")
            .put("hasRanking", true).put("rankGroup", true).put("rankPower", true).put("rankLevel", true)
        // "mobile" is missing: everything after it keeps its old value
        assertFalse(SplayHelper.parseJsonGetConfig(app, JSONObject().put("data", data)))
        // Keys read before the missing "mobile" are already stored.
        assertEquals("https://review.example", SharedPrefHelper.readString(app, "sdkReviewUrl", ""))
        // butonAdroid is stored where SplayPrefHelper's ingameButton reads it.
        assertTrue(SplayPrefHelper.getInstance(app)!!.ingameButton)
        assertEquals("https://m.example/abc", SharedPrefHelper.readString(app, "messagerUrl", ""))
        // mobile was never written, so the default comes back.
        assertEquals("none", SharedPrefHelper.readString(app, "mobile", "none"))
        // hasRanking comes after mobile, so it still holds the default false even though data says
        // true.
        assertFalse(SharedPrefHelper.readBoolean(app, "hasRanking", false))

        data.put("mobile", "5550100")
        // With mobile present the whole object is read; the result is still false while sdkStatus
        // is false.
        assertFalse(SplayHelper.parseJsonGetConfig(app, JSONObject().put("data", data)))
        // rankLevel, the last key, is now stored.
        assertTrue(SharedPrefHelper.readBoolean(app, "rankLevel", false))
        assertTrue(SplayHelper.parseJsonGetConfig(app, JSONObject())) // no settings: the SDK stays on
    }
}
