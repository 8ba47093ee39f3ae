/*
 * Drives each settings screen through Robolectric as a user would, then checks that the choice
 * reaches the browser itself. Every test reaches its screen through openSettings: the menu, then
 * SettingsActivity, then one of its buttons, with each started Intent taken from a shadow and
 * built by hand. The test then flips a switch or fills a dialog. Three tests then call restart, so
 * that a fresh tab is built from the stored settings, and inspect that tab's WebView, its clients
 * or main.loaded. The block-list and search-engine tests keep the same MainActivity and read the
 * effect directly.
 */
package com.rensavik.sfbrowserl

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.rensavik.sfbrowserl.settings.BrowsingSettingsActivity
import com.rensavik.sfbrowserl.settings.DataActivity
import com.rensavik.sfbrowserl.settings.ParentalControlsActivity
import com.rensavik.sfbrowserl.settings.PrivacyActivity
import com.rensavik.sfbrowserl.settings.SettingsActivity
import com.rensavik.sfbrowserl.settings.searchengine.SearchEngineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * The asset page that replaces a blocked address. Both a typed URL and a followed link must
     * end on it.
     */
    private val blocked = "file:///android_asset/site_blocked.html"

    /** Menu, Settings, then the settings button that starts the screen. */
    private fun <T : Activity> MainActivity.openSettings(label: Int, screen: Class<T>): T {
        menu(R.id.menu_settings)
        // Nothing is launched on its own here, so the Intent the menu recorded is built into a
        // SettingsActivity. setup() takes it through create, start and resume, so its views exist
        // before tap.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
        settings.tap(label)
        val intent = shadowOf(settings).nextStartedActivity
        // Checking the class name first makes a wrong button fail here, before the wrong screen is
        // built. The !! throws if the Intent names no component.
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun restart(main: ActivityController<MainActivity>): MainActivity {
        // The old activity is torn down before a new one is launched. What the new tab shows must
        // therefore come from what was stored, not from the first activity's views. The old
        // controller is finished and must not be reused.
        main.pause().stop().destroy()
        return launch().get()
    }

    /** JavaScript, location and cookie choices survive a restart and reach the next tab; Flash is unsupported. */
    @Test
    fun browsingSettingsReachTheNextTab() {
        val first = launch()
        val screen = first.get().openSettings(R.string.browsing_settings_title, BrowsingSettingsActivity::class.java)
        val flash = screen.findViewById<Switch>(R.id.flashSwitch)
        // Flash must be both off and untappable; either one alone fails the assertion.
        assertFalse(flash.isClickable || flash.isChecked)
        assertTrue(flash.text.contains(screen.getString(R.string.flash_unsupported)))
        screen.findViewById<Switch>(R.id.javascriptSwitch).performClick()
        screen.findViewById<Switch>(R.id.locationSwitch).performClick()
        screen.tap(R.string.cookies)
        // The cookies row opens a dialog rather than a screen, so its switches are looked up on
        // the latest dialog.
        val dialog = ShadowDialog.getLatestDialog()
        val thirdParty = dialog.findViewById<Switch>(R.id.third_party_cookies_switch)
        // Third-party cookies are turned on first and the main switch off after. With the main
        // switch off, the third-party switch must end unchecked and unclickable, so the main
        // switch governs it.
        thirdParty.performClick()
        dialog.findViewById<Switch>(R.id.main_cookies_switch).performClick()
        assertFalse(thirdParty.isChecked || thirdParty.isClickable)

        val main = restart(first)
        main.type("example.com")
        val webView = main.tab!!.webView
        assertFalse(webView.settings.javaScriptEnabled)
        assertTrue((webView.settings as RoboWebSettings).geolocationEnabled)
        // CookieManager.getInstance() is process-wide, so this reads what the new activity
        // applied.
        assertFalse(CookieManager.getInstance().acceptCookie())
        // Robolectric's CookieManager keeps no third-party flag; this is what applySettings passes it.
        assertTrue(MainActivity.thirdPartyCookiesEnabled)
        var allowed = false
        // The chrome client answers through the callback. With location turned on, it must grant
        // the origin, which flips allowed to true.
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("http://example.com",
                GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertTrue(allowed)
    }

    /** Turning off auto-load images survives a restart and reaches the next tab. */
    @Test
    fun autoLoadImagesReachesTheNextTab() {
        val first = launch()
        val switch = first.get().openSettings(R.string.data, DataActivity::class.java).findViewById<Switch>(R.id.loadImagesSwitch)
        // Images load by default, so one click turns them off.
        assertTrue(switch.isChecked)
        switch.performClick()
        val main = restart(first)
        main.type("example.com")
        assertFalse(main.tab!!.webView.settings.loadsImagesAutomatically)
    }

    /** A blocked site is listed and shows the block page typed or linked; unblocked, it opens again. */
    @Test
    fun blockedSiteShowsBlockPageUntilUnblocked() {
        val main = launch().get()
        val screen = main.openSettings(R.string.settings_parental, ParentalControlsActivity::class.java)
        screen.tap(R.string.label_blocked_sites)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.block_url).setText("www.example.com")
        dialog.findViewById<View>(R.id.add_block).performClick()
        dialog.findViewById<View>(R.id.blocked_sites_done).performClick()
        main.type("example.com")
        assertEquals(blocked, main.loaded)
        // example.org is loaded first so that the page changes. Then a link to a path on the
        // blocked host is handed to the tab's WebViewClient as if it were followed, and it must
        // also land on the block page.
        main.type("example.org")
        shadowOf(main.tab!!.webView).webViewClient.shouldOverrideUrlLoading(main.tab!!.webView, request("https://www.example.com/news"))
        assertEquals(blocked, main.loaded)

        // The dialog is reopened from the same screen and lists one row. The row's first child is
        // the host text, and its second removes the entry when clicked, which empties the
        // container at once.
        screen.tap(R.string.label_blocked_sites)
        val rows = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.blocked_urls_container)
        val row = rows.getChildAt(0) as ViewGroup
        assertEquals(1, rows.childCount)
        assertEquals("example.com", (row.getChildAt(0) as TextView).text.toString())
        row.getChildAt(1).performClick()
        assertEquals(0, rows.childCount)
        main.type("example.com")
        // With the entry gone, the bare host loads normally, with the scheme and a trailing slash
        // added.
        assertEquals("http://example.com/", main.loaded)
    }

    /** Do Not Track survives a restart and a URL typed in an open tab carries DNT: 1. */
    @Test
    fun doNotTrackSendsHeaderAfterRestart() {
        val first = launch()
        first.get().openSettings(R.string.privacy, PrivacyActivity::class.java).findViewById<Switch>(R.id.doNotTrackSwitch).performClick()
        val main = restart(first)
        // The first typed URL opens the tab. The second is typed into that open tab, which is the
        // case the header is checked for.
        main.type("example.com")
        main.type("example.org")
        assertEquals("http://example.org/", main.loaded)
        // The map must equal exactly DNT to 1; any extra header sent with the last load fails the
        // check.
        assertEquals(mapOf("DNT" to "1"), shadowOf(main.tab!!.webView).lastAdditionalHttpHeaders)
    }

    /** A tapped engine row is selected and stored, and a typed search goes to it. */
    @Test
    fun chosenSearchEngineTakesTypedSearches() {
        val main = launch().get()
        val screen = main.openSettings(R.string.search_engine_settings, SearchEngineActivity::class.java)
        // Row 3 is clicked. The asserted URL below shows which engine that row holds.
        screen.findViewById<ListView>(R.id.search_engine_list).getChildAt(3).performClick()
        // A second screen, built with no Intent, shows that the choice was stored and not only
        // drawn. idle() is called before its row 3 is read.
        val again = Robolectric.buildActivity(SearchEngineActivity::class.java).setup().get()
        idle()
        val row = again.findViewById<ListView>(R.id.search_engine_list).getChildAt(3)
        assertTrue(row.findViewById<RadioButton>(R.id.radiobutton).isChecked)
        // Text with a space is taken as a search, and its words are joined with + in the q
        // parameter.
        main.type("two words")
        assertEquals("https://duckduckgo.com/?q=two+words", main.loaded)
    }
}
