/*
 * Exercises the tab drawer, links that open windows, the long-press sheets for links and images,
 * and downloads a page starts, all on MainActivity. Tests act through the current tab's WebView.
 * Shadows expose its clients and listeners, and a hit-test result set beforehand decides which
 * sheet a long press shows. Outcomes are read back from the tab count, the last loaded URL, the
 * clipboard, the DownloadManager shadow and the latest toast. Saving needs a package with the
 * download provider's name and the storage grant; two tests first show that, without the grant,
 * only a permission request is made.
 */
package com.rensavik.sfbrowserl

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.webkit.WebView.HitTestResult
import android.webkit.WebViewProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class TabsTest {

    /**
     * findViewHolderForAdapterPosition gives null for rows that were never laid out, so the list
     * is measured and laid out at 240 by 1000 first. The !! fails loudly if the row still does not
     * exist.
     */
    private fun MainActivity.row(position: Int, id: Int): View {
        val list = findViewById<RecyclerView>(R.id.tab_list)
        list.measure(0, 0)
        list.layout(0, 0, 240, 1000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /** Long-presses the current tab on a hit of this kind and returns the sheet it shows. */
    private fun MainActivity.longPress(type: Int, extra: String): Dialog {
        // The hit-test result must be set before showContextMenu. The sheet that opens depends on
        // what it says was pressed.
        shadowOf(tab!!.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        tab!!.webView.showContextMenu()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The text of the first item of the primary clip. It throws if nothing has been copied yet.
     */
    private val clip get() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** A device has the download provider the sheet's save checks for. */
    private fun installDownloadProvider() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.providers.downloads" })

    /**
     * The shadow counts and holds the requests queued with the DownloadManager.
     */
    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** The drawer's new-tab button, its list rows switch and close tabs, the last close shows the home page. */
    @Test
    fun drawerOpensSwitchesAndClosesTabs() {
        val activity = launch().get()
        activity.send("a.example")
        activity.findViewById<View>(R.id.new_tab_btn).performClick()
        // The new-tab button leaves no current tab. Sending an address then opens the second tab.
        assertNull(activity.tab)
        activity.send("b.example")
        assertEquals(2, activity.getTabCount())
        // The session store is static on MainActivity and lists each tab's URL, here in tab order.
        assertEquals(listOf("http://a.example/", "http://b.example/"), MainActivity.sessionStore.sessionUrls)
        // Tab fragments are found under the tag getTabTagAt gives. A page finishing in the hidden
        // tab replaces that tab's stored URL, so the store follows navigation in any tab. The
        // order is not checked, hence toSet.
        val background = (activity.fragmentManager.findFragmentByTag(activity.getTabTagAt(0)) as BrowserFragment).webView
        shadowOf(background).webViewClient.onPageFinished(background, "http://a.example/x")
        assertEquals(setOf("http://a.example/x", "http://b.example/"), MainActivity.sessionStore.sessionUrls.toSet())

        assertEquals(app.getString(R.string.tab), (activity.row(0, R.id.tab_drawer_button) as Button).text)
        activity.row(0, R.id.tab_drawer_button).performClick()
        val first = activity.tab!!
        assertEquals("http://a.example/", shadowOf(first.webView).lastLoadedUrl)
        assertFalse(first.isHidden)
        assertTrue(activity.fragmentManager.findFragmentByTag(activity.getTabTagAt(1)).isHidden)

        // Deleting row 0 removes that fragment and its session URL, and the remaining tab is
        // shown.
        activity.row(0, R.id.tab_drawer_delete).performClick()
        assertEquals(1, activity.getTabCount())
        assertNull(activity.fragmentManager.findFragmentByTag(first.tag))
        assertEquals(listOf("http://b.example/"), MainActivity.sessionStore.sessionUrls)
        assertEquals("http://b.example/", shadowOf(activity.tab!!.webView).lastLoadedUrl)
        assertFalse(activity.tab!!.isHidden)

        // Closing the last tab leaves no current tab, and the home fragment under the tag home.
        activity.row(0, R.id.tab_drawer_delete).performClick()
        assertNull(activity.tab)
        assertTrue(activity.fragmentManager.findFragmentByTag("home") is HomeFragment)
    }

    /** A link that opens a new window opens in a new tab. */
    @Test
    fun linkOpeningWindowOpensTab() {
        val activity = launch().get()
        activity.send("a.example")
        val webView = activity.tab!!.webView
        val chrome = shadowOf(webView).webChromeClient
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, "http://b.example/"))
        // No message is passed, so the new tab's URL can only come from the hit-test result.
        // Returning false tells WebView that no new window was handed back.
        assertFalse(chrome.onCreateWindow(webView, false, true, null))
        idle()
        assertEquals(2, activity.getTabCount())
        assertEquals("http://b.example/", shadowOf(activity.tab!!.webView).lastLoadedUrl)
    }

    /** A link's sheet opens it in a new tab, copies it, and opens it in this tab. */
    @Test
    fun linkSheetOpensCopiesAndLoads() {
        val activity = launch().get()
        activity.send("a.example")
        // ANCHOR_TYPE and SRC_ANCHOR_TYPE both bring up the link sheet. Open in new tab adds a tab
        // and makes it current.
        activity.longPress(HitTestResult.ANCHOR_TYPE, "http://b.example/").click(R.id.a_openNewTab)
        assertEquals(2, activity.getTabCount())
        assertEquals("http://b.example/", shadowOf(activity.tab!!.webView).lastLoadedUrl)

        activity.longPress(HitTestResult.SRC_ANCHOR_TYPE, "http://c.example/").click(R.id.a_copyAddress)
        assertEquals("http://c.example/", clip)
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())

        // Open link loads into the current tab, so the count stays at 2.
        activity.longPress(HitTestResult.ANCHOR_TYPE, "http://d.example/").click(R.id.a_openLink)
        assertEquals(2, activity.getTabCount())
        assertEquals("http://d.example/", shadowOf(activity.tab!!.webView).lastLoadedUrl)
    }

    /** An image's sheet asks for storage, then saves into the download manager; opens and copies the image. */
    @Test
    fun imageSheetSavesOpensAndCopies() {
        val activity = launch().get()
        activity.send("a.example")
        installDownloadProvider()
        val image = "http://a.example/cat.png"
        // Without the storage grant, the click only asks for permission and queues nothing.
        activity.longPress(HitTestResult.IMAGE_TYPE, image).click(R.id.it_saveImg)
        assertEquals(0, downloads.requestCount)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.longPress(HitTestResult.IMAGE_TYPE, image).click(R.id.it_saveImg)
        assertEquals(1, downloads.requestCount)
        // The file name is the last path segment of the image URL, placed under a Download
        // directory.
        assertTrue(shadowOf(downloads.getRequest(0)).destination.toString().endsWith("/Download/cat.png"))
        assertEquals(app.getString(R.string.dl_img), ShadowToast.getTextOfLatestToast())

        activity.longPress(HitTestResult.IMAGE_TYPE, image).click(R.id.it_imgAddress)
        assertEquals(image, clip)
        activity.longPress(HitTestResult.IMAGE_TYPE, image).click(R.id.it_imgNewTab)
        assertEquals(2, activity.getTabCount())
        assertEquals(image, shadowOf(activity.tab!!.webView).lastLoadedUrl)
    }

    /** An image link's sheet opens the link (asked of the engine) and the image in new tabs, copies the link, saves the image. */
    @Test
    fun imageLinkSheetOpensLinkAndImage() {
        val activity = launch().get()
        activity.send("a.example")
        val webView = activity.tab!!.webView
        // The engine answers requestFocusNodeHref with the href of the long-pressed link.
        val engine = ReflectionHelpers.getField<Any>(webView, "mProvider")
        // A dynamic proxy takes the WebView's mProvider field. On requestFocusNodeHref, it fills
        // the message's url with the link and sends it. Every call, that one included, is then
        // forwarded to the saved engine. args is null for methods without parameters, hence the
        // empty array.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, method, args ->
            if (method.name == "requestFocusNodeHref") (args[0] as Message).apply { data.putString("url", "http://b.example/") }.sendToTarget()
            method.invoke(engine, *(args ?: emptyArray()))
        })
        val image = "http://a.example/cat.png"
        // SRC_IMAGE_ANCHOR_TYPE carries the image URL, so the link address can only come from the
        // engine's reply.
        activity.longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image).click(R.id.ir_copyLink)
        assertEquals("http://b.example/", clip)
        activity.longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image).click(R.id.ir_openNewTab)
        assertEquals(2, activity.getTabCount())
        assertEquals("http://b.example/", shadowOf(activity.tab!!.webView).lastLoadedUrl)

        activity.longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image).click(R.id.ir_imgNewTab)
        // Each open goes to a new tab, so the count climbs to 3.
        assertEquals(3, activity.getTabCount())
        assertEquals(image, shadowOf(activity.tab!!.webView).lastLoadedUrl)

        installDownloadProvider()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image).click(R.id.ir_saveImg)
        assertTrue(shadowOf(downloads.getRequest(0)).destination.toString().endsWith("/Download/cat.png"))
    }

    /** A download the page starts asks for storage, then goes to Downloads under its guessed name; a refused URL toasts an error. */
    @Test
    fun pageDownloadGoesToDownloadManager() {
        val activity = launch().get()
        activity.send("a.example")
        val listener = shadowOf(activity.tab!!.webView).downloadListener
        val disposition = "attachment; filename=\"report.pdf\""
        // The name comes from the Content-Disposition filename, report.pdf, and not from the URL,
        // whose last segment is get.
        listener.onDownloadStart("http://a.example/get?id=7", "UA", disposition, "application/pdf", 10)
        assertEquals(0, downloads.requestCount)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        listener.onDownloadStart("http://a.example/get?id=7", "UA", disposition, "application/pdf", 10)
        val request = shadowOf(downloads.getRequest(0))
        // The request fetches the original URL, query string included.
        assertEquals("http://a.example/get?id=7", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals(app.getString(R.string.dl_file), ShadowToast.getTextOfLatestToast())

        // DownloadManager.Request accepts only http and https URIs, so this data: URL fails. The
        // count stays at 1 and the error toast shows.
        listener.onDownloadStart("data:text/plain,hi", "UA", null, "text/plain", 2)
        assertEquals(1, downloads.requestCount)
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
    }
}
