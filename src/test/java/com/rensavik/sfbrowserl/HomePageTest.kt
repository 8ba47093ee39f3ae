/*
 * Exercises MainActivity's home page under Robolectric: session restore, the first-start consent
 * dialog and intro, recent history and bookmark rows, speed dials with letter tiles and favicons,
 * the home search bar, the start-page dialog, the speed-dial popup and cached quick links. Each
 * test seeds state before calling launch(), because the activity reads it while starting. That
 * state lives in HistoryStoreImpl, the default shared preferences, and the "userPreferences" and
 * "homepage" preference files. Speed-dial preference keys count from 0, while view ids count from
 * 1, so key index 1 shows in speed_dial2.
 */
package com.rensavik.sfbrowserl

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.rensavik.sfbrowserl.introduction.IntroActivity
import com.rensavik.sfbrowserl.settings.SettingsActivity
import com.rensavik.sfbrowserl.speed_dial.TextDrawable
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HomePageTest {

    /**
     * A getter, so each use fetches the default preferences of the current test application rather
     * than keeping one instance.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Reads a TextView's text as a plain String, so it can be compared with assertEquals.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The first line of a home page row, or the placeholder's text. */
    private fun MainActivity.row(box: Int, i: Int) =
            findViewById<LinearLayout>(box).getChildAt(i).let { (if (it is LinearLayout) it.getChildAt(0) else it) as TextView }.text.toString()

    /** The launcher shows the home page; the next start restores sessions with the stored settings. */
    @Test
    fun startShowsHomePageThenRestoresSessionsWithSettings() {
        // The first start has an empty store, so no tab is open and the home page shows the
        // default first dial.
        val first = launch().get()
        assertNull(first.tab)
        assertEquals("Google", first.text(R.id.speed_dial1_tv))
        // commit writes synchronously, so the next launch already reads JavaScript as off.
        app.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).edit().putBoolean("javascriptEnabled", false).commit()
        // Two stored sessions. The restored activity opens one tab for each and shows the one
        // added last.
        HistoryStoreImpl().apply { addSession("tab7", "http://example.com/a"); addSession("tab8", "http://example.org/b") }
        val activity = launch().get()
        assertEquals(2, activity.getTabCount())
        assertEquals("http://example.org/b", activity.loaded)
        assertFalse(activity.tab!!.webView.settings.javaScriptEnabled)
    }

    /** Accepting the first start's consent dialog starts the intro once; skip and done close it. */
    @Test
    fun introFollowsConsentOnlyOnFirstStart() {
        // An UNKNOWN consent status makes the start show the consent dialog.
        val activity = launch(ConsentStatus.UNKNOWN).get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btn_accept).performClick()
        idle()
        val intro = shadowOf(activity).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component!!.className)
        // A fresh IntroActivity is built for each button, because the first press finishes its
        // screen.
        for (button in listOf(R.id.skip, R.id.done)) {
            val screen = Robolectric.buildActivity(IntroActivity::class.java, intro).setup().get()
            screen.findViewById<View>(button).performClick()
            assertTrue(screen.isFinishing)
        }
        // This relaunch passes the consent status stored by accepting. The latest dialog is still
        // the old one, so no new consent dialog appears, and no intro is started.
        val later = launch(ConsentInformation.getInstance(app).consentStatus).get()
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertNull(shadowOf(later).nextStartedActivity)
    }

    /** Recent history (4, newest first) and bookmarks (3) rows open on tap; the menu clears history. */
    @Test
    fun homePageListsHistoryAndBookmarks() {
        val store = HistoryStoreImpl()
        // Five history rows and four bookmarks are seeded. The home page caps them at 4 and 3
        // rows, newest first, so Site4 and Mark3 lead.
        for (i in 0..4) store.addHistory("Site$i", "http://site$i.example/", "now")
        for (i in 0..3) store.addBookmark("http://mark$i.example/", "Mark$i")
        val activity = launch().get()
        val history = activity.findViewById<LinearLayout>(R.id.recent_history_container)
        val bookmarks = activity.findViewById<LinearLayout>(R.id.recent_bookmarks_container)
        assertEquals(4, history.childCount)
        assertEquals(3, bookmarks.childCount)
        assertEquals("Site4", activity.row(R.id.recent_history_container, 0))
        assertEquals("Mark3", activity.row(R.id.recent_bookmarks_container, 0))
        history.getChildAt(0).performClick()
        idle()
        assertEquals("http://site4.example/", activity.loaded)
        // Child 1 of the bookmark rows is Mark2, one below the newest.
        bookmarks.getChildAt(1).performClick()
        idle()
        assertEquals("http://mark2.example/", activity.loaded)
        // Returns to the home page after the loads above, so the clear button can be pressed.
        activity.send("ShowHomepage")
        activity.findViewById<Button>(R.id.clear_history_btn).performClick()
        choose(R.id.homepage_menu_clear_history)
        // After clearing, the history box holds a single placeholder row instead of being empty.
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.recent_history_container).childCount)
        assertEquals("Nothing to show", activity.row(R.id.recent_history_container, 0))
        // The test's own store instance also sees the clear, so the home page clears the stored
        // history, not just the shown rows.
        assertTrue(store.recentHistory.isEmpty())
    }

    /** Empty lists show placeholders; a user-defined dial is a letter tile, the others load favicons. */
    @Test
    fun homePageSpeedDialsAndPlaceholders() {
        // The bytes the local server returns for every request, used as a dial's favicon.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        try {
            // Dial 0 takes its image from the local server. Dial 1 is user-defined with the title
            // "Mine", so it shows in speed_dial2.
            prefs.edit().putString("SPEED_DIAL_IMG_URL0", "http://localhost:${server.address.port}/g.png")
                    .putBoolean("SPEED_USER_DEFINED1", true).putString("SPEED_DIAL_TITLE1", "Mine").commit()
            val activity = launch().get()
            assertEquals("Nothing to show", activity.row(R.id.recent_history_container, 0))
            assertEquals("Nothing to show", activity.row(R.id.recent_bookmarks_container, 0))
            assertEquals("Mine", activity.text(R.id.speed_dial2_tv))
            // A letter tile for "M" is built only to get its class. Drawables have no value
            // equality, so the test compares classes.
            val tile = TextDrawable.getInstance().createDrawable("M", 0)
            assertEquals(tile.javaClass, activity.findViewById<ImageView>(R.id.speed_dial2).background.javaClass)
            val icon = activity.findViewById<ImageView>(R.id.speed_dial1)
            // The favicon arrives from a background download, so the test waits until the view's
            // background is set.
            waitFor { icon.background != null }
            assertTrue(icon.background is BitmapDrawable)
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.stop(0)
        }
    }

    /** Text typed in the home search bar opens on the search button; suggestions come from history. */
    @Test
    fun homeSearchBarSearchesAndSuggests() {
        HistoryStoreImpl().apply { addHistory("Kotlin", "https://kotlinlang.org/", "now"); addHistory("Example", "http://example.com/", "now") }
        val activity = launch().get()
        val bar = activity.findViewById<AutoCompleteTextView>(R.id.homepage_searchbar)
        val adapter = bar.adapter
        // "kot" matches only the Kotlin entry's title, so the single suggestion is that title.
        bar.setText("kot")
        waitFor { adapter.count == 1 }
        assertEquals("Kotlin", adapter.getItem(0))
        // "https" matches the Kotlin entry by its URL, so the suggestion becomes the URL. The test
        // waits until the first item changes from the previous result.
        bar.setText("https")
        waitFor { adapter.getItem(0) != "Kotlin" }
        assertEquals(listOf("https://kotlinlang.org/"), List(adapter.count) { adapter.getItem(it) })
        // Text with a space is treated as a search, and the space is encoded as a plus in the
        // query.
        bar.setText("two words")
        activity.findViewById<Button>(R.id.homepage_search_btn).performClick()
        idle()
        assertEquals("https://google.com/search?q=two+words", activity.loaded)
    }

    /** The homepage dialog, from the home page's settings button, sets, resets and switches off the start page. */
    @Test
    fun homepageDialogSetsTheStartPage() {
        val activity = launch().get()
        activity.findViewById<Button>(R.id.homepage_settings_btn).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val stored = app.getSharedPreferences("homepage", Context.MODE_PRIVATE)
        // Each call presses the homepage button again and returns the new dialog it opened.
        fun dialog() = settings.findViewById<Button>(R.id.homepage_btn).performClick().let { ShadowDialog.getLatestDialog() }
        var dialog = dialog()
        // With the switch off, the bare host typed here is saved with a scheme and a trailing
        // slash.
        dialog.findViewById<Switch>(R.id.switch_homepage).isChecked = false
        dialog.findViewById<EditText>(R.id.homepage_et).setText("example.org")
        dialog.findViewById<Button>(R.id.homepage_save).performClick()
        assertEquals("http://example.org/", stored.getString("url", null))
        // A fresh launch starts on the saved page.
        assertEquals("http://example.org/", launch().get().loaded)
        dialog = dialog()
        assertEquals("http://example.org/", dialog.findViewById<EditText>(R.id.homepage_et).text.toString())
        dialog.findViewById<Button>(R.id.homepage_reset).performClick()
        assertEquals("about:blank", stored.getString("url", null))
        // The URL is stored again, so the switch below is seen to overwrite it.
        stored.edit().putString("url", "http://example.org/").commit()
        // Turning the switch on resets the stored start page to about:blank.
        dialog().findViewById<Switch>(R.id.switch_homepage).isChecked = true
        assertEquals("about:blank", stored.getString("url", null))
    }

    /** The menu's speed dial popup lists the dials, opens the chosen one and is rebuilt on ReloadBoom. */
    @Test
    fun speedDialPopupOpensAndReloads() {
        val activity = launch().get()
        fun popup() = activity.menu(R.id.menu_speed_dial)
        var dials = popup()
        // Eight dials; the fourth item is Wikipedia, and choosing it loads that site.
        assertEquals(8, dials.menu.size())
        assertEquals("Wikipedia", dials.menu.getItem(3).title.toString())
        choose(3)
        assertEquals("https://wikipedia.org/", activity.loaded)
        prefs.edit().putString("SPEED_DIAL_TITLE0", "Mine").commit()
        // After ReloadBoom, the popup rebuilt from preferences shows the new title of dial 0.
        activity.send("ReloadBoom")
        dials = popup()
        assertEquals("Mine", dials.menu.getItem(0).title.toString())
    }

    /** A fresh cached answer fills slots 2, 4, 6, 7 but a user-defined one; offline, stored dials return. */
    @Test
    fun cachedQuickLinksFillFreeSlots() {
        // Four cached quick-link entries, Brand0 to Brand3, each with a target URL, a brand name
        // and an icon URL.
        val items = (0..3).joinToString(",") { """{"rurl":"http://brand$it.example/","brand":"Brand$it","iurl":"https://quicklinks.example/i$it.png"}""" }
        // time_cached set to now makes the cache count as fresh. Slot 4 is user-defined, so Brand1
        // has no free slot.
        prefs.edit().putString("cached_quick_links", """{"data":[$items]}""").putLong("time_cached", System.currentTimeMillis())
                .putBoolean("SPEED_USER_DEFINED4", true).putString("SPEED_DIAL_TITLE4", "Mine").commit()
        val activity = launch().get()
        // Free slots 2, 4, 6 and 7 take the entries in order: Brand0 in speed_dial3, then Brand1
        // meets the user-defined slot and is dropped, then Brand2 and Brand3 fill speed_dial7 and
        // speed_dial8.
        assertEquals(listOf("Google", "MSN", "Brand0", "Wikipedia", "Mine", "YouTube", "Brand2", "Brand3"),
                (1..8).map { activity.text(activity.resources.getIdentifier("speed_dial${it}_tv", "id", activity.packageName)) })
        // speed_dial3 is slot 2, so it opens Brand0's target URL.
        activity.findViewById<ImageView>(R.id.speed_dial3).performClick()
        idle()
        assertEquals("http://brand0.example/", activity.loaded)
        // Waits until the cache preference is emptied, which happens off the main thread.
        waitFor { prefs.getString("cached_quick_links", null) == "" }
        activity.send("ShowHomepage")
        // Once the cache is empty and the home page is shown again, slot 2 goes back to its stored
        // dial, and the user-defined slot keeps its title.
        assertEquals("IMDb", activity.text(R.id.speed_dial3_tv))
        assertEquals("Mine", activity.text(R.id.speed_dial5_tv))
    }
}
