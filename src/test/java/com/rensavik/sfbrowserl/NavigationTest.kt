/*
 * Checks how MainActivity's WebView clients treat a tab's page by calling their callbacks directly
 * through Robolectric shadows instead of a real engine. The tests cover link rules, history and
 * session rows, offline recovery, the certificate error dialog, the loading widgets, desktop mode
 * and back navigation. A tab, and so its WebView and clients, exists only after open() sends a
 * URL, so every test opens one first. The tests also read and set MainActivity's static fields
 * PREF_DNT, allowedUrls, sessionStore and desktopUserAgent, and seed HistoryStoreImpl.
 */
package com.rensavik.sfbrowserl

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * The bundled page loaded after a connection error; web.url is compared against it.
     */
    private val offlinePage = "file:///android_asset/noconnection.html"

    /** Opens the URL as typed text does (a new tab when none shows); gives the tab's WebView. */
    private fun MainActivity.open(url: String): WebView = send(url).let { tab!!.webView }

    /**
     * The resource id the security icon was created from, which the tests compare with platform
     * drawable ids.
     */
    private fun MainActivity.icon() = shadowOf(findViewById<ImageView>(R.id.security_icon).drawable).createdFromResId

    /** Links to a blocked domain, a video, mailto:, an unknown app and (DNT on) the web. */
    @Test
    fun linksFollowTheNavigationRules() {
        val activity = launch().get()
        val web = activity.open("http://example.com/")
        val client = shadowOf(web).webViewClient
        // The blocked host is stored without www, yet a link to its www subdomain is still caught.
        // The client consumes it and loads the bundled blocked-site page.
        HistoryStoreImpl().addBlockedSite("blocked.example")
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.blocked.example/a")))
        assertEquals("file:///android_asset/site_blocked.html", shadowOf(web).lastLoadedUrl)

        // A link ending in .mp4 is handed to a VIEW intent typed video/mp4 instead of loading in
        // the tab.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.com/clip.mp4")))
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "video/mp4"), listOf(video.action, video.type))

        val mail = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:me@example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
        val mailApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Mail" } }
        // Registers an app for the browsable mailto intent, so the client can resolve the link and
        // start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, mailApp)
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:me@example.com")))
        assertEquals(mail.data, shadowOf(activity).nextStartedActivity.data)

        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=app.scanner;end")))
        assertEquals("market://search?q=pname:app.scanner", shadowOf(activity).nextStartedActivity.dataString)

        // With the static PREF_DNT on, an ordinary link is consumed and reloaded with a DNT header
        // of 1.
        MainActivity.PREF_DNT = true
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.com/next")))
        assertEquals("http://example.com/next", shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("DNT" to "1"), shadowOf(web).lastAdditionalHttpHeaders)
    }

    /** A finished page adds a history row titled with its capitalised domain and its tab's session row. */
    @Test
    fun finishedPageGoesIntoHistoryAndSession() {
        val activity = launch().get()
        val web = activity.open("http://example.com/")
        // The finished URL differs from the opened one. The history title is its host without www
        // and with a capital first letter, here "Example.org".
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.example.org/page")
        val store = MainActivity.sessionStore
        assertEquals(listOf("Example.org"), store.historyTitles)
        assertEquals(listOf("https://www.example.org/page"), store.historyUrls)
        assertEquals(listOf("https://www.example.org/page"), store.sessionUrls)
    }

    /** Offline an error loads the offline page; online again it goes back, to the homepage, or home. */
    @Test
    fun offlinePageRecovers() {
        val activity = launch().get()
        val web = activity.open("http://example.com/")
        // Gives the WebView a page to go back to once the network returns.
        shadowOf(web).pushEntryToHistory("http://example.com/")
        val client = shadowOf(web).webViewClient
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val (network, online) = shadowOf(manager) to manager.activeNetworkInfo
        // A null active network makes the activity see the device as offline.
        network.setActiveNetworkInfo(null)
        // A host-lookup error while offline loads the offline page and shows the connection-error
        // toast.
        client.onReceivedError(web, request("http://example.com/"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertEquals(offlinePage, web.url)
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
        // Records the offline page in the history, as loading it would.
        shadowOf(web).pushEntryToHistory(offlinePage)

        network.setActiveNetworkInfo(online)
        // Once online, restarting the offline page goes back to the previous entry.
        client.onPageStarted(web, offlinePage, null)
        assertEquals("http://example.com/", web.url)

        // With no back entry, the stored homepage loads instead.
        shadowOf(web).setCanGoBack(false)
        val homepage = app.getSharedPreferences("homepage", Context.MODE_PRIVATE)
        homepage.edit().putString("url", "http://home.example/").commit()
        client.onPageStarted(web, offlinePage, null)
        assertEquals("http://home.example/", shadowOf(web).lastLoadedUrl)
        homepage.edit().clear().commit()
        // With no homepage stored, the tab loads about:blank and is then closed, so no tab is
        // left. idle runs that posted closing.
        client.onPageStarted(web, offlinePage, null)
        idle()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertNull(activity.tab)
    }

    /** The certificate dialog names each error; advanced toggles details; back cancels, as does leaving the dialog; proceed passes. */
    @Test
    fun certificateErrorDialog() {
        val activity = launch().get()
        val url = "https://expired.navigation.example/"
        val web = activity.open(url)
        val client = shadowOf(web).webViewClient
        // Before any error, the https page shows the secure icon.
        assertEquals(android.R.drawable.ic_secure, activity.icon())
        var answer = ""
        // The handler keeps only the last answer, so each check sees the result of the step just
        // before it.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        val cert = SslCertificate("expired.navigation.example", "nobody", "", "")
        val messages = mapOf(SslError.SSL_NOTYETVALID to R.string.SSL_NOTYETVALID, SslError.SSL_EXPIRED to R.string.SSL_EXPIRED,
                SslError.SSL_IDMISMATCH to R.string.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED to R.string.SSL_UNTRUSTED,
                SslError.SSL_DATE_INVALID to R.string.SSL_DATE_INVALID, SslError.SSL_INVALID to R.string.SSL_INVALID)
        // Each SSL error kind fills the dialog's error line with its own message string.
        for ((kind, message) in messages) {
            client.onReceivedSslError(web, handler, SslError(kind, cert, url))
            assertEquals(activity.getString(message), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ssl_insecure_error).text)
        }
        val dialog = ShadowDialog.getLatestDialog()
        val (advanced, details) = dialog.findViewById<Button>(R.id.ssl_advanced) to dialog.findViewById<View>(R.id.advanced_layout)
        // The advanced button toggles the details between visible and gone.
        advanced.performClick()
        assertEquals(View.VISIBLE, details.visibility)
        advanced.performClick()
        assertEquals(View.GONE, details.visibility)
        // Back to safety cancels the load and closes the dialog.
        dialog.findViewById<View>(R.id.back2safety).performClick()
        assertEquals("cancel", answer)
        assertFalse(dialog.isShowing)

        client.onReceivedSslError(web, handler, SslError(SslError.SSL_EXPIRED, cert, url))
        // Proceeding adds the URL to allowedUrls and switches the icon to the alert drawable.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.proceed_anyway).performClick()
        idle()
        assertEquals("proceed", answer)
        assertTrue(MainActivity.allowedUrls.contains(url))
        assertEquals(android.R.drawable.ic_dialog_alert, activity.icon())
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_EXPIRED, cert, url))
        // Leaving the dialog with back also cancels.
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        assertEquals("cancel", answer)
    }

    /** Progress bar (under the address row), stop button, pull to refresh, address and icon follow the tab's page. */
    @Test
    fun pageStateFollowsTheTab() {
        val activity = launch().get()
        val web = activity.open("http://example.com/")
        val client = shadowOf(web).webViewClient
        val bar = activity.findViewById<ProgressBar>(R.id.progBar)
        val stop = activity.findViewById<Button>(R.id.stop_loading_btn)
        // A started page shows both the progress bar and the stop button.
        client.onPageStarted(web, "http://example.com/b", null)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(bar.visibility, stop.visibility))
        // Lets layout run, so the positions below are measured.
        idle()
        // The bar lies over the page just under the address row, which still leaves room for an address.
        val row = activity.findViewById<View>(R.id.address_bar).parent as View
        val inWindow = IntArray(2).also { bar.getLocationInWindow(it) }
        // The bar's top in the window equals the bottom of the address row.
        assertEquals(row.bottom, inWindow[1])
        // The address bar keeps more than a third of the row's width.
        assertTrue(activity.findViewById<View>(R.id.address_bar).width > row.width / 3)
        shadowOf(web).webChromeClient.onProgressChanged(web, 42)
        assertEquals(42, bar.progress)

        var stopped = false
        // Swaps WebView's private engine field for a proxy that notes stopLoading and forwards
        // every call to the real engine.
        val field = WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }
        val engine = field.get(web)
        field.set(web, Proxy.newProxyInstance(engine.javaClass.classLoader, engine.javaClass.interfaces) { _, method, args ->
            if (method.name == "stopLoading") stopped = true
            // Methods without parameters pass null args, so they are forwarded as an empty array.
            method.invoke(engine, *(args ?: arrayOf()))
        })
        stop.performClick()
        assertTrue(stopped)

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        swipe.isRefreshing = true
        // The refresh listener is private, so it is read by reflection and fired as a pull would.
        // It reloads once.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        // A finished page hides the bar and the stop button, ends refreshing, writes the URL to
        // the address bar and, for http, shows the info icon.
        client.onPageFinished(web, "http://example.com/b")
        assertEquals(listOf(View.GONE, View.GONE), listOf(bar.visibility, stop.visibility))
        assertFalse(swipe.isRefreshing)
        assertEquals("http://example.com/b", activity.findViewById<EditText>(R.id.address_bar).text.toString())
        assertEquals(android.R.drawable.ic_menu_info_details, activity.icon())
        // A client built after its activity was gone still lets pages finish.
        BrowserWebViewClient(WeakReference(null)).onPageFinished(web, "http://example.com/c")
    }

    /** Desktop site swaps the tab's user agent and reloads; back goes back in the tab, then home. */
    @Test
    fun desktopSiteAndBack() {
        val activity = launch().get()
        val web = activity.open("http://example.com/")
        val mobile = web.settings.userAgentString
        // Each menu press toggles the user agent, first to desktop and then back to mobile, and
        // each toggle reloads, so there are two reloads.
        for (agent in listOf(MainActivity.desktopUserAgent, mobile)) {
            activity.findViewById<View>(R.id.menu_btn).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_desktop_site, 0)
            assertEquals(agent, web.settings.userAgentString)
        }
        assertNotEquals(mobile, MainActivity.desktopUserAgent)
        assertEquals(2, shadowOf(web).reloadInvocations)

        // The second URL opens in the same tab, and both entries are pushed so back has a page to
        // return to.
        activity.send("http://example.com/two")
        listOf("http://example.com/", "http://example.com/two").forEach { shadowOf(web).pushEntryToHistory(it) }
        activity.onBackPressed()
        assertEquals("http://example.com/", web.url)
        // With nothing left to go back to, back closes the tab and returns home.
        activity.onBackPressed()
        assertNull(activity.tab)
    }
}
