package com.valraren.gamesdk

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.fragments.ButtonImageFragment
import com.valraren.gamesdk.fragments.FragmentBXH
import com.valraren.gamesdk.fragments.FragmentShowImage
import com.valraren.gamesdk.fragments.FragmentThongBao
import com.valraren.gamesdk.fragments.FragmentTinTucGame
import com.valraren.gamesdk.fragments.Fragment_Detail
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The in-game button panel and the banner popup, opened the way a game opens them. */
class IngameTest : SdkTestBase() {

    private val sdk get() = SplayGameSDK.getInstance()
    private val prefs get() = SplayPrefHelper.getInstance(app)!!

    /** The fragment of [type] that [find] gives once it is there, with its view. */
    private fun <T : Fragment> await(type: Class<T>, find: () -> Fragment?): T {
        var found: Fragment? = null
        check(waitFor { found = find(); type.isInstance(found) && found!!.view != null }) { "no ${type.simpleName}" }
        return type.cast(found)
    }

    private fun dialogOf(game: Activity) = game.fragmentManager.findFragmentByTag("TAG_DIALOG")

    /** The game started with nobody signed in on this device (its login screen opened) and its in-game settings in. */
    private fun startSettled(): Activity {
        val game = startGame()
        passClickGuard() // the game's delayed showLoginForm runs
        check(waitFor { prefs.ingameButton && shadowOf(game).peekNextStartedActivity() != null })
        return game
    }

    /** The banner popup the SDK opened (after [open]), with the banners of its pager. */
    private fun popup(game: Activity, open: () -> Unit): FragmentShowImage {
        val before = dialogOf(game)
        open()
        check(waitFor { dialogOf(game).let { it != null && it !== before && it.isAdded } })
        val popup = await(FragmentShowImage::class.java) {
            dialogOf(game)!!.childFragmentManager.findFragmentById(R.id.container_button_ingame)
        }
        check(waitFor { popup.view!!.findViewById<ViewPager>(R.id.viewpager).adapter != null })
        return popup
    }

    private fun Fragment.pages() = view!!.findViewById<ViewPager>(R.id.viewpager).adapter!!.count

    private fun Fragment.close() {
        val game = activity
        view!!.findViewById<View>(R.id.btn_close).performClick()
        check(waitFor { dialogOf(game) == null })
    }

    @Test
    fun ingameButtonShowsBannersNewsAndRankings() {
        val game = startSettled()
        sdk.showIngameButtonActivity()
        val panel = await(ButtonImageFragment::class.java) {
            dialogOf(game)?.childFragmentManager?.findFragmentById(R.id.container_button_ingame)
        }
        val tabs = panel.childFragmentManager
        val banners = await(FragmentThongBao::class.java) { tabs.findFragmentById(R.id.contanner_main) }
        // the server's two button-in-game banners, one dot each
        assertTrue(waitFor { banners.view!!.findViewById<ViewPager>(R.id.viewpager).adapter?.count == 2 })
        assertEquals(2, banners.view!!.findViewById<LinearLayout>(R.id.layout_dot).childCount)
        // the first banner shows the picture at the address the server gives
        val picture = banners.view!!.findViewById<ViewPager>(R.id.viewpager).getChildAt(0).findViewById<ImageView>(R.id.ivBanner)
        assertTrue(waitFor { picture.drawable != null })
        // the banners tab opened again and the game paused before they come: the carousel waits, and moves once resumed
        withRepliesHeld {
            panel.view!!.findViewById<View>(R.id.txtThongBao).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            gameController.pause()
        }
        val carousel = await(FragmentThongBao::class.java) { tabs.findFragmentById(R.id.contanner_main).takeIf { it !== banners } }
        val pager = carousel.view!!.findViewById<ViewPager>(R.id.viewpager)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, pager.currentItem)
        gameController.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, pager.currentItem)

        // the hotline without the call permission: it is asked for, and the call is placed once granted
        shadowOf(game).clearNextStartedActivities()
        panel.view!!.findViewById<View>(R.id.btn_cskh).performClick()
        val ask = shadowOf(game).nextStartedActivityForResult
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(game).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CALL_PHONE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals(Uri.parse("tel:5550100"), shadowOf(game).nextStartedActivity.data)

        // the news tab left before its list has come
        withRepliesHeld {
            panel.view!!.findViewById<View>(R.id.txtTinTuc).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            panel.view!!.findViewById<View>(R.id.txtThongBao).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        panel.view!!.findViewById<View>(R.id.txtTinTuc).performClick()
        val news = await(FragmentTinTucGame::class.java) { tabs.findFragmentById(R.id.contanner_main) }
        val list = news.view!!.findViewById<ListView>(R.id.lvTintuc)
        assertTrue(waitFor { list.adapter?.count == 3 }) // news only, no events, newest first
        assertEquals(listOf("Maintenance on 1 August", "Update 1.2 notes", "Server 3 is open"),
            (0 until 3).map { (list.adapter.getItem(it) as Tintuc).title })
        list.performItemClick(null, 1, 0)
        val detail = await(Fragment_Detail::class.java) {
            news.childFragmentManager.findFragmentById(R.id.container_button_ingame)
        }
        assertTrue(waitFor { detail.view!!.findViewById<TextView>(R.id.txtTitle).text.toString() == "Update 1.2 notes" })
        assertTrue(detail.view!!.findViewById<TextView>(R.id.txtDetail).text.contains("guild wars"))

        panel.view!!.findViewById<View>(R.id.txtBXH).performClick()
        val ranking = await(FragmentBXH::class.java) { tabs.findFragmentById(R.id.contanner_main) }
        val rows = ranking.view!!.findViewById<ListView>(R.id.lvBXH)
        fun names() = (0 until rows.adapter.count).map {
            when (val row = rows.adapter.getItem(it)) { is BXH -> row.roleName; else -> (row as BXHBangHoi).name }
        }
        val servers = ranking.view!!.findViewById<Spinner>(R.id.spServer)
        // the first list and the server list in; the spinner's own first selection asks for the current tab again:
        // its reply is let in too, so that each tap below has the one request in flight
        assertTrue(waitFor { rows.adapter?.count == 8 && servers.adapter != null && sent("ranking/players") == 2 })
        settle()
        assertEquals(8, rows.adapter.count) // players of every server, by power
        assertEquals("Kiem Khach", names()[0])
        ranking.view!!.findViewById<View>(R.id.btnCapDo).performClick()
        assertTrue(waitFor { names()[0] == "Thien Son" }) // by level
        ranking.view!!.findViewById<View>(R.id.btnBangHoi).performClick()
        assertTrue(waitFor { names() == listOf("Long Mon", "Thien Ha", "Phong Van", "Tinh Vo") })
        assertEquals(listOf("Tất cả server", "Server 1", "Server 2", "Server 3"),
            (0 until servers.adapter.count).map { servers.adapter.getItem(it) })
        servers.setSelection(2)
        assertTrue(waitFor { names() == listOf("Thien Ha") }) // the guilds of Server 2
        // the ranking left before its guild list has come
        ranking.view!!.findViewById<View>(R.id.btnBangHoi).performClick()
        panel.view!!.findViewById<View>(R.id.txtThongBao).performClick()
        settle()

        // the server gone: the banners tab shows its fallback banner
        server.stop()
        val shown = tabs.findFragmentById(R.id.contanner_main)
        panel.view!!.findViewById<View>(R.id.txtThongBao).performClick()
        val fallback = await(FragmentThongBao::class.java) { tabs.findFragmentById(R.id.contanner_main).takeIf { it !== shown } }
        assertTrue(waitFor { fallback.view!!.findViewById<ViewPager>(R.id.viewpager).adapter?.count == 1 })
    }

    @Test
    fun bannerPopupAtLoginLeavesOutWhatTheUserHidToday() {
        val game = startSettled()
        var shown = popup(game) { signIn("player1", "secret1") } // the welcome opens the popup
        assertEquals(2, shown.pages()) // the two popup banners
        shown.view!!.findViewById<CheckBox>(R.id.cb_check_show_image).isChecked = true // hide today: the first
        shown.close()
        shown = popup(game) { sdk.showImageActivityWhenLogin() }
        assertEquals(1, shown.pages())
        shown.close()
        shown = popup(game) { sdk.showImageActivityWhenCall() }
        assertEquals(1, shown.pages()) // the trigger banner
        shown.close()
        // another user on the same device has hidden nothing
        assertEquals(2, popup(game) { signIn("bare1", "secret4") }.pages())
    }

    @Test
    fun hideTodayIsResetOnANewDay() {
        val game = startSettled()
        val today = Utils.getDate(Utils.getLocalTime())
        SharedPrefHelper.writeString(game, "1001_KEY_TIMER", today)
        SharedPrefHelper.writeInteger(game, "1001_3", 1)
        popup(game) { signIn("player1", "secret1") }.run {
            assertEquals(1, pages()) // hidden today: kept
            close()
        }
        SharedPrefHelper.writeString(game, "1001_KEY_TIMER", Utils.getDate(Utils.getLocalTime() - 86_400_000L))
        assertEquals(2, popup(game) { sdk.showImageActivityWhenLogin() }.pages()) // yesterday's: reset
        assertEquals(today, SharedPrefHelper.readString(game, "1001_KEY_TIMER", ""))
        assertEquals(0, SharedPrefHelper.readInteger(game, "1001_3", -1))
    }
}
