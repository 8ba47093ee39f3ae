/*
 * Shows the browsing history held in MainActivity.sessionStore as a filterable list, newest entry
 * first, and returns the chosen url to the caller through a result intent with "Url" and "NewTab"
 * extras. A long press stores the row's url in MainActivity.queuedUrl before opening the context
 * menu, and the menu items read it from there to open it in a new tab, copy it, or delete it and
 * rebuild the list. The clear-data dialog clears any mix of history, cookies and cache.
 */
package com.rensavik.sfbrowserl

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.ContextMenu
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebViewDatabase
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import java.io.File

// Browsing history list: filterable, tap to open, long-press for open-in-new-tab
// / copy / delete, plus the clear-data dialog (history / cookies / cache).
class HistoryActivity : Activity() {

    /**
     * Set in onCreate; the delete menu item assigns it a new adapter, and clearing history sets
     * its adapter to null.
     */
    private lateinit var histlist: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        histlist = findViewById(R.id.history_list)
        val histsearch = findViewById<SearchView>(R.id.history_search)

        // historyCount is taken as the entry count for all three arrays below, so each must hold
        // at least that many items.
        val num = MainActivity.sessionStore.historyCount
        val titles = MainActivity.sessionStore.historyTitles
        val urls = MainActivity.sessionStore.historyUrls
        val timestamps = MainActivity.sessionStore.historyTimestamps

        // Newest first: walk index from end to start.
        val InfoSet = ArrayList<HashMap<String, Any>>()
        // For num = 3 this visits 2, 1, 0, so the last stored entry becomes row 0; for num = 0 the
        // range is empty and the list starts blank.
        for (i in num - 1 downTo 0) {
            val ItemInfo = HashMap<String, Any>()
            ItemInfo["Item"] = titles[i]
            // Row clicks later take the url back out of this text by cutting at the first line
            // break.
            ItemInfo["SubItem"] = urls[i] + "\n" + timestamps[i]
            InfoSet.add(ItemInfo)
        }

        // The same list is passed both as the adapter's data and as its items argument.
        val adapter = HistoryAdapter(this, InfoSet, this, InfoSet,
                android.R.layout.simple_list_item_2, arrayOf("Item", "SubItem"),
                intArrayOf(android.R.id.text1, android.R.id.text2))
        histlist.adapter = adapter
        registerForContextMenu(histlist)
        histsearch.setOnQueryTextListener(SearchListener(adapter))

        // Closes without a result, because finishWithResult sets none for an empty url without a
        // new tab.
        findViewById<Button>(R.id.history_back).setOnClickListener { finishWithResult("", false) }

        findViewById<Button>(R.id.cleardata).setOnClickListener {
            val cleardata = Dialog(this, R.style.MyCustomTheme)
            cleardata.setContentView(R.layout.dialog_clear_data)
            cleardata.setCanceledOnTouchOutside(true)
            // The transparent window background lets only the dialog layout's own background show.
            cleardata.window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
            val histbtn = cleardata.findViewById<Button>(R.id.history_button)
            val cookiebtn = cleardata.findViewById<Button>(R.id.cookies_button)
            val cachebtn = cleardata.findViewById<Button>(R.id.cache_button)
            val histBox = cleardata.findViewById<CheckBox>(R.id.history_checkbox)
            val cookieBox = cleardata.findViewById<CheckBox>(R.id.cookies_checkbox)
            val cacheBox = cleardata.findViewById<CheckBox>(R.id.cache_checkbox)

            // The count is num as read when the activity was created; the label is rebuilt only by
            // the clear action below.
            val histText = "<font color='#000000'>" + resources.getString(R.string.browsing_history) +
                    "</font><br/><medium> <font color='#A4A4A4'>" + num.toString() + " items</font> </medium>"
            val cookieText = "<font color='#000000'>" + resources.getString(R.string.cookies) +
                    "</font><br/><medium> <font color='#A4A4A4'>" + resources.getString(R.string.subcookies) + "</font> </medium>"
            val cacheSize = getCacheSize()
            val cacheText = "<font color='#000000'>" + resources.getString(R.string.cache) +
                    "</font><br/><medium> <font color='#A4A4A4'>" + cacheSize.toString() + " MB</font> </medium>"
            histbtn.text = Html.fromHtml(histText)
            cookiebtn.text = Html.fromHtml(cookieText)
            cachebtn.text = Html.fromHtml(cacheText)

            // The row buttons only flip their checkboxes; nothing is cleared until the clear
            // button is pressed.
            histbtn.setOnClickListener { histBox.toggle() }
            cookiebtn.setOnClickListener { cookieBox.toggle() }
            cachebtn.setOnClickListener { cacheBox.toggle() }
            cleardata.findViewById<Button>(R.id.datacancel).setOnClickListener { cleardata.dismiss() }
            cleardata.findViewById<Button>(R.id.clear_databtn).setOnClickListener {
                // Each checked box is unchecked again by toggle() once its data is cleared, so
                // pressing clear a second time does nothing.
                if (histBox.isChecked) {
                    val zeroText = "<font color='#000000'>" + resources.getString(R.string.browsing_history) +
                            "</font><br/><medium> <font color='#A4A4A4'>0 items</font> </medium>"
                    histbtn.text = Html.fromHtml(zeroText)
                    histBox.toggle()
                    // Removing the adapter empties the list at once, while the stored history is
                    // cleared later on the background thread.
                    histlist.adapter = null
                    // Form data and the session history are cleared off the UI thread, and this
                    // handler does not wait for that work to finish.
                    val clean = Thread {
                        WebViewDatabase.getInstance(this).clearFormData()
                        MainActivity.sessionStore.clearHistory()
                    }
                    clean.start()
                }
                if (cookieBox.isChecked) {
                    clearCookies()
                    cookieBox.toggle()
                }
                if (cacheBox.isChecked) {
                    try {
                        // Any exception during the delete is caught and ignored, and the label
                        // still shows 0 MB.
                        deleteRecursive(applicationContext.cacheDir)
                    } catch (e: Exception) {
                    }
                    val zeroCacheText = "<font color='#000000'>" + resources.getString(R.string.cache) +
                            "</font><br/><medium> <font color='#A4A4A4'>0 MB</font> </medium>"
                    cachebtn.text = Html.fromHtml(zeroCacheText)
                    cacheBox.toggle()
                }
            }
            cleardata.show()
        }

        histlist.setOnItemClickListener { _, view, _, _ ->
            val text = view.findViewById<TextView>(android.R.id.text2).text.toString()
            // The subitem is the url, a line break and the visit time; the url is the first line.
            val weburl = text.substringBefore('\n')
            // An empty first line makes finishWithResult close without setting a result.
            finishWithResult(weburl, false)
        }

        histlist.setOnItemLongClickListener { _, view, position, _ ->
            val text = view.findViewById<TextView>(android.R.id.text2).text.toString()
            // This must be set before openContextMenu, because every context menu item reads the
            // url from MainActivity.queuedUrl.
            MainActivity.queuedUrl = text.substringBefore('\n')
            selectedPosition = position
            openContextMenu(histlist)
            true
        }

        // This replaces the click listener set on the same button earlier in onCreate, so the back
        // button calls super.onBackPressed.
        findViewById<Button>(R.id.history_back).setOnClickListener { super.onBackPressed() }
    }

    private var selectedPosition = 0

    private fun finishWithResult(url: String, newTab: Boolean) {
        // Otherwise no result is set and finish returns the Activity default, RESULT_CANCELED.
        if (url.isNotEmpty() || newTab) {
            val returnIntent = Intent()
            returnIntent.putExtra("Url", url)
            returnIntent.putExtra("NewTab", newTab)
            setResult(RESULT_OK, returnIntent)
        }
        finish()
    }

    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (view.id == R.id.history_list) {
            menuInflater.inflate(R.menu.history_menu, menu)
            // Menu items are taken by index, so their order in R.menu.history_menu decides which
            // action each one runs; each handler returns false.
            menu.getItem(0).setOnMenuItemClickListener {
                // Opening in a new tab returns an empty url with NewTab true; the caller gets the
                // url only through MainActivity.queuedUrl and this flag.
                MainActivity.hasQueuedUrl = true
                finishWithResult("", true)
                false
            }
            menu.getItem(1).setOnMenuItemClickListener {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Copy", MainActivity.queuedUrl)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, resources.getString(R.string.link_copied), Toast.LENGTH_SHORT).show()
                false
            }
            menu.getItem(2).setOnMenuItemClickListener {
                // Entries are removed by url, and the list is then rebuilt from the store the same
                // way as in onCreate.
                MainActivity.sessionStore.removeHistory(MainActivity.queuedUrl)
                // Refresh the list.
                val num = MainActivity.sessionStore.historyCount
                val titles = MainActivity.sessionStore.historyTitles
                val urls = MainActivity.sessionStore.historyUrls
                val timestamps = MainActivity.sessionStore.historyTimestamps
                val InfoSet = ArrayList<HashMap<String, Any>>()
                for (i in num - 1 downTo 0) {
                    val map = HashMap<String, Any>()
                    map["Item"] = titles[i]
                    map["SubItem"] = urls[i] + "\n" + timestamps[i]
                    InfoSet.add(map)
                }
                val adapter = HistoryAdapter(this, InfoSet, this, InfoSet, android.R.layout.simple_list_item_2,
                        arrayOf("Item", "SubItem"), intArrayOf(android.R.id.text1, android.R.id.text2))
                histlist.adapter = adapter
                // The search box filters the rebuilt list from now on.
                findViewById<SearchView>(R.id.history_search).setOnQueryTextListener(SearchListener(adapter))
                false
            }
        }
    }

    /**
     * Adds the byte sizes of the internal and external cache dirs, then divides by 1024 twice with
     * whole-number division; for example, 3,500,000 bytes gives 3417, then 3 MB. Any exception,
     * including a null externalCacheDir hitting !!, gives 0.
     */
    private fun getCacheSize(): Long {
        return try {
            var size = dirSize(cacheDir) + dirSize(externalCacheDir!!)
            size /= 1024
            size /= 1024
            size
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Deletes depth first: children go before their directory, and the first child that fails
     * stops the walk with false. Null input, or a path that is neither a file nor a directory,
     * returns false. The directory passed in is deleted as well.
     */
    private fun deleteRecursive(fileOrDir: File?): Boolean {
        if (fileOrDir != null && fileOrDir.isDirectory) {
            val children = fileOrDir.list()
            for (child in children!!) {
                val success = deleteRecursive(File(fileOrDir, child))
                if (!success) return false
            }
            return fileOrDir.delete()
        } else if (fileOrDir != null && fileOrDir.isFile) {
            return fileOrDir.delete()
        }
        return false
    }

    private fun dirSize(dir: File): Long {
        var result: Long = 0
        // listFiles() returning null throws here, and getCacheSize catches it.
        for (file in dir.listFiles()!!) {
            if (file != null && file.isDirectory) {
                result += dirSize(file)
            } else if (file != null && file.isFile) {
                result += file.length()
            }
        }
        return result
    }

    /**
     * Runs on a new thread and returns at once. API 22 and above use removeAllCookies and flush,
     * and older versions clear cookies through CookieSyncManager and then sync.
     */
    private fun clearCookies() {
        val clear = Thread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val cookieSyncMngr = CookieSyncManager.createInstance(this)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        }
        clear.start()
    }
}
