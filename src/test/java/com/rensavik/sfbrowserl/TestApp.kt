package com.rensavik.sfbrowserl

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** The test's application: the sandbox keeps statics from earlier tests, whose contexts are gone. */
val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the launcher as the manifest does; consent is given unless the test asks otherwise. */
fun launch(consent: ConsentStatus = ConsentStatus.PERSONALIZED): ActivityController<MainActivity> {
    for ((owner, field) in listOf(LocalBroadcastManager::class.java to "mInstance", ConsentInformation::class.java to "instance")) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.rensavik.sfbrowserl.com.squareup.picasso")
    ConsentInformation.getInstance(app).setConsentStatus(consent)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

/** The current tab, or null while the home page shows. */
val MainActivity.tab: BrowserFragment?
    get() = if (getCurrentTabIndex() < 0) null else fragmentManager.findFragmentByTag(getTabTagAt(getCurrentTabIndex())) as BrowserFragment

fun MainActivity.send(text: String) {
    LocalBroadcastManager.getInstance(app).sendBroadcast(android.content.Intent("FUN_EXTRA").putExtra("SentBroadcast", text))
    idle()
}

/** Types into the address bar and presses Go. */
fun MainActivity.type(text: String) {
    findViewById<EditText>(R.id.address_bar).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_GO)
    idle()
}

/** What the current tab was last told to load. */
val MainActivity.loaded: String? get() = shadowOf(tab!!.webView).lastLoadedUrl

/** Picks an item of the latest popup menu and gives the popup shown next. */
fun choose(item: Int): PopupMenu {
    val menu = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    idle()
    return ShadowPopupMenu.getLatestPopupMenu()
}

/** Picks an item of MainActivity's menu button. */
fun MainActivity.menu(item: Int): PopupMenu {
    findViewById<View>(R.id.menu_btn).performClick()
    return choose(item)
}

/** The first view whose text starts with this label. */
fun Activity.labelled(label: Int): View {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, getString(label), View.FIND_VIEWS_WITH_TEXT)
    return found.first { (it as TextView).text.startsWith(getString(label)) }
}

fun Activity.tap(label: Int) {
    labelled(label).performClick()
    idle()
}

/** A main-frame request, as the engine hands its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Waits for work on other threads, then lets the main looper lay out what it changed. */
fun waitFor(done: () -> Boolean) {
    for (i in 0..1000) if (done()) break else { Thread.sleep(10); idle() }
    org.junit.Assert.assertTrue(done())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
