package com.rensavik.sfbrowserl

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.rensavik.sfbrowserl.settings.DataActivity
import com.rensavik.sfbrowserl.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookmarksHistoryTest {

    private val one = "http://one.example/a"
    private val two = "http://two.example/b"

    /** Opens the url in the current tab and finishes it as the engine would. */
    private fun MainActivity.visit(url: String) {
        send(url)
        val web = tab!!.webView
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    private fun <T : Activity> start(from: Activity, cls: Class<T>): T =
            Robolectric.buildActivity(cls, shadowOf(from).peekNextStartedActivity()).setup().get().also { idle() }

    /** Hands the screen's result to MainActivity for the request it started. */
    private fun MainActivity.receive(screen: Activity) {
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    private fun ListView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    private fun ListView.click(row: Int) = performItemClick(getChildAt(row), row, 0)

    /** Long-presses a row and picks an item of the context menu it opens. */
    private fun ListView.longPress(row: Int, item: Int) {
        onItemLongClickListener.onItemLongClick(this, getChildAt(row), row, 0)
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(item)
        idle()
    }

    /** Ticks history, cookies and cache in the clear-data dialog and clears them. */
    private fun clearAll(dialog: Dialog) {
        for (id in listOf(R.id.history_button, R.id.cookies_button, R.id.cache_button)) dialog.findViewById<Button>(id).performClick()
        dialog.findViewById<Button>(R.id.clear_databtn).performClick()
    }

    /** The menu bookmarks a page and removes it again; Bookmarks lists what is left; a tap opens it. */
    @Test
    fun menuBookmarksAndListOpens() {
        val main = launch().get()
        main.send(one)
        main.menu(R.id.menu_bookmark)
        main.send(two)
        main.menu(R.id.menu_bookmark)
        main.menu(R.id.menu_bookmark)
        main.menu(R.id.menu_bookmarks)
        val screen = start(main, BookmarkActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.bookmark_list)
        assertEquals(1, list.count)
        assertEquals(one, list.text(0, android.R.id.text2))
        list.click(0)
        main.receive(screen)
        assertEquals(one, shadowOf(main.tab!!.webView).lastLoadedUrl)
    }

    /** The Bookmarks context menu copies, deletes, edits and opens in a new tab. */
    @Test
    fun bookmarkContextMenu() {
        val main = launch().get()
        for (url in listOf(one, two)) {
            main.send(url)
            main.menu(R.id.menu_bookmark)
        }
        main.menu(R.id.menu_bookmarks)
        val screen = start(main, BookmarkActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.bookmark_list)
        list.longPress(1, 2)
        assertEquals(two, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        list.longPress(1, 0)
        assertEquals(listOf(one), MainActivity.sessionStore.bookmarkUrls)
        assertEquals(1, list.count)
        list.longPress(0, 3)
        val edit = shadowOf(screen).nextStartedActivity
        assertEquals(BookmarkEditActivity::class.java.name, edit.component!!.className)
        assertEquals(one, edit.getStringExtra("url"))
        list.longPress(0, 1)
        main.receive(screen)
        assertEquals(2, main.getTabCount())
        assertEquals(one, shadowOf(main.tab!!.webView).lastLoadedUrl)
    }

    /** The edit screen renames and moves a bookmark, which the list then shows; cancel keeps it, delete removes it. */
    @Test
    fun bookmarkEdit() {
        val main = launch().get()
        main.send(one)
        main.menu(R.id.menu_bookmark)
        main.menu(R.id.menu_bookmarks)
        val screens = Robolectric.buildActivity(BookmarkActivity::class.java, shadowOf(main).peekNextStartedActivity()).setup()
        val screen = screens.get()
        screen.findViewById<ListView>(R.id.bookmark_list).longPress(0, 3)
        screens.pause().stop()
        val edit = start(screen, BookmarkEditActivity::class.java)
        assertNotEquals(Color.WHITE, (edit.labelled(R.string.edit_bookmark) as TextView).currentTextColor)
        assertEquals(one, edit.findViewById<EditText>(R.id.bookmarkURLET).text.toString())
        edit.findViewById<EditText>(R.id.bookmarkNameET).setText("Mine")
        edit.findViewById<EditText>(R.id.bookmarkURLET).setText(two)
        edit.findViewById<Button>(R.id.bookmarkDoneBtn).performClick()
        assertTrue(edit.isFinishing)
        assertEquals(listOf(two), MainActivity.sessionStore.bookmarkUrls)
        assertEquals(listOf("Mine"), MainActivity.sessionStore.bookmarkTitles)
        screens.restart().start().resume()
        idle()
        val list = screen.findViewById<ListView>(R.id.bookmark_list)
        assertEquals(listOf("Mine", two), listOf(list.text(0, android.R.id.text1), list.text(0, android.R.id.text2)))
        val intent = Intent(app, BookmarkEditActivity::class.java).putExtra("url", two)
        val cancel = Robolectric.buildActivity(BookmarkEditActivity::class.java, intent).setup().get()
        cancel.findViewById<EditText>(R.id.bookmarkNameET).setText("Other")
        cancel.findViewById<Button>(R.id.bookmarkCancelBtn).performClick()
        assertEquals(listOf("Mine"), MainActivity.sessionStore.bookmarkTitles)
        val delete = Robolectric.buildActivity(BookmarkEditActivity::class.java, intent).setup().get()
        shadowOf(delete).clickMenuItem(R.id.action_delete)
        assertTrue(delete.isFinishing)
        assertEquals(0, MainActivity.sessionStore.bookmarkCount)
    }

    /** Two pages finish in a tab, then the menu opens History. */
    private fun history(): Pair<MainActivity, HistoryActivity> {
        val main = launch().get()
        main.visit(one)
        main.visit(two)
        main.menu(R.id.menu_history)
        return main to start(main, HistoryActivity::class.java)
    }

    /** Finished pages are listed newest first, the filter narrows them, a tap opens exactly the URL. */
    @Test
    fun historyListsFiltersAndOpens() {
        val (main, screen) = history()
        val list = screen.findViewById<ListView>(R.id.history_list)
        assertEquals(listOf("Two.example", "One.example"), (0..1).map { list.text(it, android.R.id.text1) })
        // The en-US time is longer than 20 characters, which dropping 20 would leave behind.
        assertTrue(list.text(1, android.R.id.text2).substringAfter("\n").length > 20)
        screen.findViewById<SearchView>(R.id.history_search).setQuery("one", false)
        waitFor { list.count == 1 }
        list.click(0)
        main.receive(screen)
        assertEquals(one, shadowOf(main.tab!!.webView).lastLoadedUrl)
    }

    /** The long-press menu deletes a row (the filter then narrows what is left), copies a URL and opens it in a new tab. */
    @Test
    fun historyContextMenu() {
        val (main, screen) = history()
        val list = screen.findViewById<ListView>(R.id.history_list)
        list.longPress(0, 2)
        assertEquals(listOf(one), MainActivity.sessionStore.historyUrls)
        assertEquals(1, list.count)
        // The search box filters the list shown after the delete.
        val search = screen.findViewById<SearchView>(R.id.history_search)
        search.setQuery("two", false)
        waitFor { list.count == 0 }
        search.setQuery("", false)
        waitFor { list.count == 1 }
        list.longPress(0, 1)
        assertEquals(one, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())
        list.longPress(0, 0)
        main.receive(screen)
        assertEquals(2, main.getTabCount())
        assertEquals(one, shadowOf(main.tab!!.webView).lastLoadedUrl)
    }

    /** The Data screen's clear-data dialog removes the history rows, the cookies and the cache files. */
    @Test
    fun dataScreenClearsData() {
        val main = launch().get()
        main.visit(one)
        CookieManager.getInstance().setCookie(one, "a=b")
        File(app.cacheDir, "page.tmp").writeText("x")
        main.menu(R.id.menu_settings)
        val settings = start(main, SettingsActivity::class.java)
        settings.tap(R.string.data)
        start(settings, DataActivity::class.java).tap(R.string.label_clear_data)
        clearAll(ShadowDialog.getLatestDialog())
        waitFor { MainActivity.sessionStore.historyCount == 0 && !CookieManager.getInstance().hasCookies() }
        assertTrue(app.cacheDir.list().isNullOrEmpty())
    }

    /** History's clear-data dialog empties the list, the stored history and the cache folder. */
    @Test
    fun historyClearsData() {
        val main = launch().get()
        main.visit(one)
        File(app.cacheDir, "page.tmp").writeText("x")
        main.menu(R.id.menu_history)
        val screen = start(main, HistoryActivity::class.java)
        screen.findViewById<Button>(R.id.cleardata).performClick()
        clearAll(ShadowDialog.getLatestDialog())
        assertNull(screen.findViewById<ListView>(R.id.history_list).adapter)
        // A store of its own: the screen's clearing thread closes the shared store's connection.
        waitFor { HistoryStoreImpl().historyCount == 0 }
        assertTrue(app.cacheDir.list().isNullOrEmpty())
    }
}
