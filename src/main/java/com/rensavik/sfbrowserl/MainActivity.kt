/*
 * Runs the browser's main screen. It loads the settings from shared preferences into companion
 * fields that other classes read, restores saved sessions as tabs, and routes text from the
 * address bar, menus, speed dials, other activities and local broadcasts into open(). Each tab is
 * a fragment added under a tag "tab<n>" and kept in tabTags. currentTag names the shown tab, or is
 * null while the home fragment shows; after onCreate, only selectTab, closeTab and
 * showHomeFragment change it. sessionStore keeps one session per tab tag, and onCreate reopens
 * those URLs on the next start.
 */
package com.rensavik.sfbrowserl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import com.rensavik.gdprconsentauditor.ConsentCallback
import com.rensavik.gdprconsentauditor.ConsentManager
import com.rensavik.sfbrowserl.introduction.IntroActivity
import com.rensavik.sfbrowserl.settings.SettingsActivity
import com.rensavik.sfbrowserl.settings.searchengine.SearchEngineStore
import com.rensavik.sfbrowserl.speed_dial.QuickLinksManager
import com.rensavik.sfbrowserl.speed_dial.SpeedDialItem
import java.net.URLEncoder

/**
 * The launcher: an address bar over the tabs (one BrowserFragment each, under its own tag) or the
 * home page, a drawer listing the tabs, and the browser menu.
 */
class MainActivity : AppCompatActivity(), ConsentCallback {

    /**
     * These fields are static and last as long as the process, not one MainActivity, and code
     * outside the activity reads and writes them, such as the chrome client and the SSL warning
     * dialog.
     */
    companion object companion {
        // Settings, loaded from "userPreferences" at start and written by the settings screens.
        var javascriptEnabled = true
        var flashEnabled = false
        var locationEnabled = false
        var mainCookiesEnabled = true
        var thirdPartyCookiesEnabled = false
        var PREF_AUTO_IMG = true
        var PREF_DNT = false
        var isPullToRefreshEnabled = true

        /** Request codes; the first is the speed-dial editor's. */
        var activityResultCodes: IntArray? = null
        /**
         * Assigned in onCreate before the first open(), and reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sessionStore: HistoryStoreImpl
        /** URLs whose certificate error the user chose to pass. */
        val allowedUrls = ArrayList<String>()
        /** The URL BookmarkActivity and HistoryActivity hand over for "open in new tab". */
        var queuedUrl = ""
        /**
         * onActivityResult clears this before opening queuedUrl, so each queued URL opens at most
         * one tab.
         */
        var hasQueuedUrl = false
        /**
         * The receiver acts on CreateNewTab only while this is set and clears it first, so a
         * repeated broadcast opens no second tab.
         */
        var newTabRequested = false
        /** Set while a tab is closed, so its pause does not pause the WebView timers of every tab. */
        var isTabClosing = false

        // The first tab builds the user agents; every later tab takes the stored ones.
        var userAgentsPending = true
        /**
         * Both stay empty until the first tab fills them, and the desktop-site menu item switches
         * between the two.
         */
        var mobileUserAgent = ""
        var desktopUserAgent = ""

        /**
         * Because it lives in the companion, a tag from an earlier activity instance would
         * survive, which is why onCreate resets it.
         */
        private var currentTag: String? = null

        /** The host without a leading "www.", or the URL itself where it has no host. */
        fun getDomain(url: String): String {
            val host = Uri.parse(url).host
            return if (host.isNullOrEmpty()) url else host.removePrefix("www.")
        }
    }

    /**
     * Tags are kept in opening order, and the drawer position of a tab is its index here.
     */
    private val tabTags = ArrayList<String>()
    /**
     * Only grows, so a tag is never reused within one activity, even after tabs close.
     */
    private var nextTabId = 0
    private lateinit var addressBar: EditText
    private lateinit var tabsButton: Button
    private lateinit var drawer: DrawerLayout
    private lateinit var tabAdapter: TabDrawerAdapter
    private lateinit var popupLinks: QuickLinksManager
    private var speedDialItems: List<SpeedDialItem> = ArrayList()

    /**
     * Listens on the local "FUN_EXTRA" action, where the "SentBroadcast" extra names a command.
     * Any value that is not a known command is treated as text and opened in the current tab.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val sent = intent.getStringExtra("SentBroadcast") ?: return
            when (sent) {
                "ShowHomepage" -> showHomeFragment()
                "CreateNewTab" -> if (newTabRequested) {
                    newTabRequested = false
                    open(NestedWebView.getNewTabUrl(), true)
                }
                "ShowRelevantIcon" -> currentWebView()?.let { updateSecurityIcons(it, it.url ?: "") }
                "ReloadBoom" -> speedDialItems = popupLinks.getQuickLinks()
                else -> openText(sent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("userPreferences", Context.MODE_PRIVATE)
        // The defaults match the companion initialisers, so a missing key keeps the built-in
        // value.
        javascriptEnabled = prefs.getBoolean("javascriptEnabled", true)
        flashEnabled = prefs.getBoolean("flashEnabled", false)
        locationEnabled = prefs.getBoolean("locationEnabled", false)
        mainCookiesEnabled = prefs.getBoolean("mainCookiesEnabled", true)
        thirdPartyCookiesEnabled = prefs.getBoolean("thirdPartyCookiesEnabled", false)
        PREF_AUTO_IMG = prefs.getBoolean("autoImageEnabled", true)
        PREF_DNT = prefs.getBoolean("dntEnabled", false)
        // Index 0 is the settings request code (1), and index 1 is the code shared by bookmarks
        // and history (2). onActivityResult tells them apart only by comparing with index 0.
        activityResultCodes = intArrayOf(1, 2)
        sessionStore = HistoryStoreImpl()
        // Cleared before any tab is looked up, so a tag left by an earlier instance points at
        // nothing.
        currentTag = null

        addressBar = findViewById(R.id.address_bar)
        // Returning true marks the keyboard action as handled.
        addressBar.setOnEditorActionListener { v, _, _ ->
            openText(v.text.toString())
            true
        }
        tabsButton = findViewById(R.id.tabs_btn)
        drawer = findViewById(R.id.drawer_layout)
        tabsButton.setOnClickListener { drawer.openDrawer(GravityCompat.START) }
        tabAdapter = TabDrawerAdapter(this)
        val tabList = findViewById<RecyclerView>(R.id.tab_list)
        tabList.layoutManager = LinearLayoutManager(this)
        tabList.adapter = tabAdapter
        findViewById<Button>(R.id.new_tab_btn).setOnClickListener { showHomePage(true) }
        findViewById<Button>(R.id.stop_loading_btn).setOnClickListener { currentWebView()?.stopLoading() }
        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // With the home page showing there is nothing to reload, so the refresh spinner is turned
        // off at once.
        swipeLayout.setOnRefreshListener {
            val webView = currentWebView()
            if (webView != null) webView.reload() else swipeLayout.isRefreshing = false
        }
        val menuButton = findViewById<Button>(R.id.menu_btn)
        menuButton.setOnClickListener { showMenu(menuButton) }

        // Registered on the application context's LocalBroadcastManager, the same one the senders
        // use, and removed again in onDestroy.
        LocalBroadcastManager.getInstance(InheritApplication.getContext())
                .registerReceiver(receiver, IntentFilter("FUN_EXTRA"))

        // The instance is not kept, and this activity is passed as the ConsentCallback whose
        // onDismiss follows the dialog.
        ConsentManager(this, this)

        popupLinks = QuickLinksManager(this, true)
        popupLinks.prefetchFavicons()
        speedDialItems = popupLinks.getQuickLinks()

        // Each saved session comes back as a tab and is stored again under that tab's tag.
        val sessionUrls = sessionStore.sessionUrls
        sessionStore.clearSessions()
        // With no saved session the start behaves like pressing new tab: it opens the custom
        // homepage or shows the home fragment.
        if (sessionUrls.isEmpty()) showHomePage(true) else sessionUrls.forEach { open(it, true) }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so that no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(InheritApplication.getContext()).unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * The consent dialog closes only on the first start; the intro follows it once.
     */
    override fun onDismiss() {
        val prefs = getSharedPreferences("userPreferences", Context.MODE_PRIVATE)
        // introShown is written before the intro starts, so a later dismissal never starts it
        // again.
        if (!prefs.getBoolean("introShown", false)) {
            prefs.edit().putBoolean("introShown", true).apply()
            startActivity(Intent(this, IntroActivity::class.java))
        }
    }

    fun getTabTagAt(position: Int): String = tabTags[position]

    fun getTabCount(): Int = tabTags.size

    /** -1 while the home page shows. */
    fun getCurrentTabIndex(): Int = tabTags.indexOf(currentTag)

    /**
     * Text typed or handed over: a URL, or a word with a dot, opens; anything else is searched with
     * the chosen engine.
     */
    private fun openText(text: String) {
        // For example, "example.com" is not a valid URL but has a dot and no space, so guessUrl
        // turns it into an http URL. "cats and dogs" is encoded as "cats+and+dogs" after the
        // engine's URL. Empty text falls to the search branch with an empty query.
        val url = when {
            URLUtil.isValidUrl(text) -> text
            !text.contains(' ') && text.contains('.') -> URLUtil.guessUrl(text)
            else -> SearchEngineStore().selectedUrl + URLEncoder.encode(text, "UTF-8")
        }
        open(url, false)
    }

    /**
     * The WebView asks its client only about loads the page starts, so a blocked domain is checked
     * here for loads the app starts.
     */
    private fun open(url: String, newTab: Boolean) {
        val target = if (sessionStore.isBlockedSite(getDomain(url))) "file:///android_asset/site_blocked.html" else url
        val webView = currentWebView()
        // With the home page showing there is no WebView, so even a same-tab open creates a tab.
        if (newTab || webView == null) {
            val tag = "tab" + nextTabId++
            val tab = BrowserFragment()
            tab.arguments = Bundle().apply { putString("URL", target) }
            // commit() is asynchronous, but selectTab runs executePendingTransactions, so the new
            // fragment is found by its tag there. tabTags.add must also come first, because
            // selectTab shows only fragments it reaches through tabTags.
            fragmentManager.beginTransaction().add(R.id.tab_container, tab, tag).commit()
            tabTags.add(tag)
            sessionStore.addSession(tag, target)
            selectTab(tag)
        } else if (PREF_DNT) {
            // The DNT header goes only with loads into an existing tab. A new tab's first load
            // takes its URL from the fragment arguments instead.
            webView.loadUrl(target, mapOf("DNT" to "1"))
        } else {
            webView.loadUrl(target)
        }
        addressBar.setText(target)
    }

    /**
     * Null while the home fragment shows, or when the tagged fragment has no WebView.
     */
    private fun currentWebView(): NestedWebView? =
            currentTag?.let { (fragmentManager.findFragmentByTag(it) as BrowserFragment?)?.webView }

    /** Shows this tab and hides the rest. */
    fun selectTab(tag: String) {
        // The home fragment is removed rather than hidden, so showHomeFragment always builds a new
        // one.
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag("home")?.let { transaction.remove(it) }
        for (t in tabTags) {
            val tab = fragmentManager.findFragmentByTag(t) ?: continue
            if (t == tag) transaction.show(tab) else transaction.hide(tab)
        }
        transaction.commit()
        // Running the transaction at once lets currentWebView find the shown tab's view on the
        // next line.
        fragmentManager.executePendingTransactions()
        currentTag = tag
        // Before the tab's first page reports a URL, the text already in the address bar is used.
        currentWebView()?.let { updateSecurityIcons(it, it.url ?: addressBar.text.toString()) }
        tabsChanged()
    }

    fun closeTab(tag: String) {
        // It must be set before the removal, because executePendingTransactions runs the
        // fragment's teardown right here.
        isTabClosing = true
        fragmentManager.findFragmentByTag(tag)?.let {
            fragmentManager.beginTransaction().remove(it).commit()
            fragmentManager.executePendingTransactions()
        }
        sessionStore.removeSession(tag)
        tabTags.remove(tag)
        // Closing a hidden tab leaves the shown one in place. Closing the shown one moves to the
        // newest remaining tab, or to the home fragment after the last tab.
        if (tag == currentTag) {
            currentTag = null
            if (tabTags.isEmpty()) showHomeFragment() else selectTab(tabTags.last())
        }
        tabsChanged()
    }

    private fun tabsChanged() {
        // Runs after every change to tabTags or the selection, so the tab counter and drawer list
        // stay in step and the drawer closes.
        tabsButton.text = tabTags.size.toString()
        tabAdapter.notifyDataSetChanged()
        drawer.closeDrawers()
    }

    /** A fresh HomeFragment, so its history, bookmarks and dials are current. */
    private fun showHomeFragment() {
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag("home")?.let { transaction.remove(it) }
        for (t in tabTags) fragmentManager.findFragmentByTag(t)?.let { transaction.hide(it) }
        // Tabs are hidden, not removed, so their pages stay loaded behind the home page.
        transaction.add(R.id.tab_container, HomeFragment(), "home").commit()
        fragmentManager.executePendingTransactions()
        currentTag = null
        addressBar.setText("")
        findViewById<ImageView>(R.id.security_icon).setImageDrawable(null)
        tabsChanged()
    }

    /** The custom homepage when one is set ("about:blank" means none), else the HomeFragment. */
    private fun showHomePage(newTab: Boolean) {
        // The default means a missing preference also leads to the home fragment.
        val homepage = getSharedPreferences("homepage", Context.MODE_PRIVATE).getString("url", "about:blank")!!
        if (homepage == "about:blank") showHomeFragment() else open(homepage, newTab)
    }

    /**
     * Shows the URL and whether its connection is secure, passed a certificate error or plain.
     */
    fun updateSecurityIcons(view: WebView, url: String) {
        // A call from a WebView whose tag is not currentTag changes nothing, so background tabs
        // leave the address bar alone.
        if (view.tag != currentTag) return
        addressBar.setText(url)
        // An accepted certificate error takes priority over https, so a passed https page shows
        // the alert icon rather than the lock.
        val icon = when {
            allowedUrls.contains(url) -> android.R.drawable.ic_dialog_alert
            url.startsWith("https://") -> android.R.drawable.ic_secure
            else -> android.R.drawable.ic_menu_info_details
        }
        findViewById<ImageView>(R.id.security_icon).setImageResource(icon)
    }

    override fun onBackPressed() {
        val webView = currentWebView()
        // Back walks the tab's history first, then leaves the tab for the home page. It leaves the
        // activity only from the home page.
        when {
            webView != null && webView.canGoBack() -> webView.goBack()
            webView != null -> showHomeFragment()
            else -> super.onBackPressed()
        }
    }

    private fun showMenu(anchor: View) {
        val popupMenu = PopupMenu(this, anchor)
        popupMenu.menuInflater.inflate(R.menu.main_popup_menu, popupMenu.menu)
        val webView = currentWebView()
        val url = webView?.url
        // The bookmark state is read when the menu opens, and a click toggles according to that
        // snapshot.
        val bookmarked = url != null && sessionStore.isBookmarked(url)
        popupMenu.menu.findItem(R.id.menu_bookmark).setTitle(if (bookmarked) R.string.remove_bookmark else R.string.bookmark_page)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_new_tab -> showHomePage(true)
                R.id.menu_tabs -> drawer.openDrawer(GravityCompat.START)
                R.id.menu_home -> showHomePage(false)
                // With the home page showing there is no URL, so the bookmark item does nothing.
                R.id.menu_bookmark -> if (url != null) {
                    if (bookmarked) sessionStore.removeBookmark(url)
                    else sessionStore.addBookmark(url, webView.title ?: url)
                }
                // Bookmarks and history share request code 2, and onActivityResult tells their
                // results apart by their extras.
                R.id.menu_bookmarks -> startActivityForResult(Intent(this, BookmarkActivity::class.java), activityResultCodes!![1])
                R.id.menu_history -> startActivityForResult(Intent(this, HistoryActivity::class.java), activityResultCodes!![1])
                R.id.menu_speed_dial -> showSpeedDials(anchor)
                // Any agent other than the stored desktop one switches to desktop, and the reload
                // fetches the page again with the new agent.
                R.id.menu_desktop_site -> webView?.let {
                    it.settings.userAgentString =
                            if (it.settings.userAgentString == desktopUserAgent) mobileUserAgent else desktopUserAgent
                    it.reload()
                }
                R.id.menu_settings -> startActivityForResult(Intent(this, SettingsActivity::class.java), activityResultCodes!![0])
            }
            true
        }
        popupMenu.show()
    }

    private fun showSpeedDials(anchor: View) {
        val popupMenu = PopupMenu(this, anchor)
        // Each item id is its index in speedDialItems, which the click uses to find the dial.
        speedDialItems.forEachIndexed { i, item -> popupMenu.menu.add(0, i, i, item.title) }
        popupMenu.setOnMenuItemClickListener { item ->
            openText(speedDialItems[item.itemId].url)
            true
        }
        popupMenu.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) return
        // Settings returns SpeedDialActivity set when the dials changed. The home fragment is
        // rebuilt only while it shows, so open tabs stay as they are.
        if (requestCode == activityResultCodes!![0]) {
            if (data.getBooleanExtra("SpeedDialActivity", false)) {
                speedDialItems = popupLinks.getQuickLinks()
                if (currentTag == null) showHomeFragment()
            }
        } else if (data.getBooleanExtra("NewTab", false)) {
            if (hasQueuedUrl) {
                hasQueuedUrl = false
                open(queuedUrl, true)
            }
        } else {
            openText(data.getStringExtra("Url") ?: return)
        }
    }
}
