/*
 * Walks the about screens as a user reaches them under Robolectric: the home page's settings
 * button starts Settings, its browser-info row starts AboutBridgeActivity, and that screen's about
 * button starts AboutActivity. Each screen is built from the intent its predecessor actually
 * started, so a wrong target or missing extra breaks the chain. Every control is pressed through
 * the click helper, and the intent it returns is checked for its action, data or nested mail
 * intent.
 */
package com.rensavik.sfbrowserl

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import com.rensavik.sfbrowserl.settings.AboutActivity
import com.rensavik.sfbrowserl.settings.AboutBridgeActivity
import com.rensavik.sfbrowserl.settings.SettingsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {

    /**
     * Presses the view, then pops the next started intent off this activity's shadow queue. Each
     * call consumes one intent, and the result is null when the press started nothing, so the
     * caller's assertion then fails.
     */
    private fun Activity.click(view: View): Intent {
        view.performClick()
        return shadowOf(this).nextStartedActivity
    }

    /** The about screens from Settings open the FAQ, privacy, store, mail and web links, and show the licence rows. */
    @Test
    fun aboutScreensOpenTheirLinks() {
        val main = launch().get()
        main.findViewById<Button>(R.id.homepage_settings_btn).performClick()
        // Settings is built from the intent the home page button started, so it sees exactly the
        // extras MainActivity put on it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val toBridge = settings.click(settings.labelled(R.string.browser_info_title))
        assertEquals(AboutBridgeActivity::class.java.name, toBridge.component!!.className)
        val bridge = Robolectric.buildActivity(AboutBridgeActivity::class.java, toBridge).setup().get()
        val store = "market://details?id=com.example.sfbrowserl"
        // Each pair is a bridge control and the URL its VIEW intent must carry. The FAQ is found
        // by id; privacy and rate are found by their label text.
        for ((button, url) in listOf(bridge.findViewById<View>(R.id.faq) to "https://www.vendor.example/help/sf-browser/",
                bridge.labelled(R.string.label_legal_privacy) to "https://www.vendor.example/sf-browser/privacy/",
                bridge.labelled(R.string.label_rate) to store)) {
            val intent = bridge.click(button)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        val toAbout = bridge.click(bridge.findViewById(R.id.about_btn))
        val about = Robolectric.buildActivity(AboutActivity::class.java, toAbout).setup().get()

        // Contact goes through a chooser, so the send intent to check is the one nested under
        // EXTRA_INTENT.
        val chooser = about.click(about.findViewById(R.id.contact))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("contact@vendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The version row must lead to the same store link as the bridge's rate button.
        for ((id, url) in listOf(R.id.version_info to store, R.id.appintroinfo to "https://www.apache.org/licenses/LICENSE-2.0.html",
                R.id.boombtninfo to "http://unlicense.org/", R.id.github_button to "https://github.com/example-user/Super-Fast-Browser/wiki")) {
            assertEquals(url, about.click(about.findViewById(id)).dataString)
        }
        // Each licence button holds two lines, the project name and then its licence. Trimming
        // ignores any spacing around the line break.
        assertEquals(listOf("AppIntro", "Apache License 2.0"), about.findViewById<Button>(R.id.appintroinfo).text.lines().map { it.trim() })
        assertEquals(listOf("Boom Menu", "Unlicense"), about.findViewById<Button>(R.id.boombtninfo).text.lines().map { it.trim() })
    }
}
