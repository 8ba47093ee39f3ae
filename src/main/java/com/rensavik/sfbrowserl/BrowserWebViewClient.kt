/*
 * Steers a WebView's navigation and mirrors page loading in the hosting activity's views. Both
 * shouldOverrideUrlLoading overloads run the same chain. A blocked domain gets a local block page.
 * Ordinary web and file URLs stay in the WebView, with video links offered to a player and a DNT
 * header added when that preference is on. Anything else is parsed as an intent and sent to
 * another app or to a market search. The page callbacks show and hide the stop button, progress
 * bar and refresh spinner and record each finished real page, while SSL and network errors go to
 * the shared showSslWarning and isOnline helpers.
 */
package com.rensavik.sfbrowserl

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import com.rensavik.sfbrowserl.animation.AnimatedProgressBar
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date

class BrowserWebViewClient : WebViewClient {

    /**
     * Held weakly, so the activity can be collected while the WebView still holds this client;
     * every use goes through get() and does nothing when it returns null.
     */
    private val activityRef: WeakReference<Activity>
    private val dataStore: HistoryStoreImpl
    private var progressBarRef: WeakReference<AnimatedProgressBar>? = null
    private var stopButtonRef: WeakReference<Button>? = null
    private var swipeLayoutRef: WeakReference<SwipeRefreshLayout>? = null

    /**
     * Looks up the three views once, at construction, so the activity's content view must already
     * be set; a missing view or a gone activity leaves a null inside the reference, and later
     * updates to that view are skipped.
     */
    constructor(activityRef: WeakReference<Activity>): super() { this.activityRef = activityRef
        stopButtonRef = WeakReference(activityRef.get()?.findViewById<Button>(R.id.stop_loading_btn))
        progressBarRef = WeakReference(activityRef.get()?.findViewById<AnimatedProgressBar>(R.id.progBar))
        swipeLayoutRef = WeakReference(activityRef.get()?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout))
        dataStore = HistoryStoreImpl()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Checked first, so a blocked domain is never handed to another app either; returning true
        // after loading the block page stops the WebView's own load of the original URL.
        if (dataStore.isBlockedSite(MainActivity.getDomain(url))) {
            view.loadUrl("file:///android_asset/site_blocked.html")
            return true
        }

        if ((url.startsWith("http") || url.startsWith("https") || url.startsWith("file:///"))
                        && !(url.startsWith("market://") || url.startsWith("vnd:youtube")|| url.startsWith("tel:")
                        || url.startsWith("mailto:") || url.startsWith("intent://"))) {

            // URLs containing play.google or vid: anywhere, even plain http links, also fall
            // through to the intent branch, where an installed app may take them.
            if (!url.contains("play.google") && !url.contains("vid:")){
                // Only the end of the URL is checked, so a link like example.com/clip.mp4?x=1 does
                // not match; every matching extension is offered to players as video/mp4.
                if (url.endsWith(".mp4") || url.endsWith(".avi") || url.endsWith(".mov")
                        || url.endsWith(".mpg") || url.endsWith(".wmv")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(url), "video/mp4")
                    try {
                        view.context.startActivity(intent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        // No app plays it, so the WebView loads it itself.
                    }
                }
                // The Do Not Track header is sent by loading the URL here with extra headers, in
                // place of the WebView's own load.
                if (MainActivity.PREF_DNT) {
                    view.loadUrl(url, mapOf("DNT" to "1"))
                    return true
                }

                // Returning false lets the WebView load the URL itself, with no extra headers.
                return false
            }
        }

        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // Valid browser applications MUST support the BROWSABLE category.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Prevent it being able to open this app
            intent.component = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Avoid Android from opening this browser app
                intent.selector = null
            }
            // If there is no one to handle the intent, go to the Market
            if (view.context.packageManager.resolveActivity(intent, 0) == null) {
                // With no app to take the intent, a package named in it leads to a market search
                // for that package; without a package, control falls through and false lets the
                // WebView try the URL.
                val packageName = intent.`package`
                if (packageName != null) {
                    val marketIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pname:" + packageName))
                    marketIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    view.context.startActivity(marketIntent)
                    return true
                }
            } else {
                view.context.startActivity(intent)
                return true
            }
        } catch (e: Exception) {
            // Any failure, including a parse error or no activity for the market link, is only
            // logged and ends in false.
            Log.d("url.startsWith", e.message)
        }
        return false
    }

    /**
     * Same decision chain as the String overload, applied to the request's URL; the WebView calls
     * this overload on API 24 and later.
     */
    @TargetApi(24)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (dataStore.isBlockedSite(MainActivity.getDomain(url))) {
            view.loadUrl("file:///android_asset/site_blocked.html")
            return true
        }
        if ((url.startsWith("http") || url.startsWith("https") || url.startsWith("file:///"))
                        && !(url.startsWith("market://") || url.startsWith("vnd:youtube")|| url.startsWith("tel:")
                        || url.startsWith("mailto:") || url.startsWith("intent://"))) {

            if (!url.contains("play.google") && !url.contains("vid:")){
                if (url.endsWith(".mp4") || url.endsWith(".avi") || url.endsWith(".mov")
                        || url.endsWith(".mpg") || url.endsWith(".wmv")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(url), "video/mp4")
                    try {
                        view.context.startActivity(intent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        // No app plays it, so the WebView loads it itself.
                    }
                }
                // Loading again with the header and returning true replaces the WebView's own
                // load, as in the String overload.
                if (MainActivity.PREF_DNT) {
                    view.loadUrl(url, mapOf("DNT" to "1"))
                    return true
                }

                return false
            }
        }
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // Valid browser applications MUST support the BROWSABLE category.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Prevent it being able to open this app
            intent.component = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Avoid Android from opening this browser app
                intent.selector = null
            }
            // If there is no one to handle the intent, go to the Market
            if (view.context.packageManager.resolveActivity(intent, 0) == null) {
                val packageName = intent.`package`
                if (packageName != null) {
                    val marketIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pname:" + packageName))
                    marketIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    view.context.startActivity(marketIntent)
                    return true
                }
            } else {
                view.context.startActivity(intent)
                return true
            }
        } catch (e: Exception) {
            Log.d("url.startsWith", e.toString())
        }

            return false

    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        stopButtonRef?.get()?.visibility = View.VISIBLE
        progressBarRef?.get()?.visibility = View.VISIBLE
        // bringToFront keeps the bar drawn above the page content.
        progressBarRef?.get()?.bringToFront()
        // When the offline page starts loading while the network is back, the client leaves it at
        // once: back to the previous page if there is one, otherwise to the saved homepage.
        if (isOnline() && url == "file:///android_asset/noconnection.html") {
            if (view.canGoBack()) {
                view.goBack()
            } else {
                // The homepage URL comes from the "homepage" preferences file and defaults to
                // about:blank; only in that case is a local broadcast sent with SentBroadcast set
                // to ShowHomepage.
                val sharedPrefs = view.context.getSharedPreferences("homepage", Context.MODE_PRIVATE)
                val savedURL: String? = sharedPrefs.getString("url", "about:blank")
                view.loadUrl(savedURL)
                if (savedURL == "about:blank") {
                    val broadcast = Intent("FUN_EXTRA").putExtra("SentBroadcast", "ShowHomepage")
                    LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(broadcast)
                }
            }
        }

    }

    override fun onPageFinished(view: WebView, url: String) {
        // Loading controls are hidden for every URL, including the offline and block pages.
        if (stopButtonRef?.get()?.visibility == View.VISIBLE)
            stopButtonRef?.get()?.visibility = View.GONE
        if (swipeLayoutRef?.get()?.isRefreshing == true)
            swipeLayoutRef?.get()?.isRefreshing = false
        progressBarRef?.get()?.visibility = View.GONE
        // The app's own offline and block pages and about:blank are kept out of the session and
        // history records.
        if (url != "file:///android_asset/noconnection.html"
                && url != "file:///android_asset/site_blocked.html" && url != "about:blank") {
            // The WebView's tag is the session key and must be a String or null, otherwise the
            // cast throws.
            dataStore.addSession(view.tag as String?, url)
            // The history title is the domain with its first letter upper-cased, e.g. example.com
            // becomes Example.com, stamped with the current date and time in the default locale
            // format.
            dataStore.addHistory(capitalizeFirst(MainActivity.getDomain(url)), url,
                    DateFormat.getDateTimeInstance().format(Date()))
        }
        val act = activityRef.get()
        // The cast throws if the activity is any class other than MainActivity.
        if (act != null) {
            (act as MainActivity).updateSecurityIcons(view, url)
        }
    }

    /**
     * Each of the six listed primary errors maps to its own string resource and then to the same
     * warning dialog, whose buttons decide between proceed and cancel.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        when (error.primaryError) {
            SslError.SSL_DATE_INVALID -> {
                val errorMsg = view.resources.getString(R.string.SSL_DATE_INVALID)
                showSslWarning(errorMsg, handler, error, view)
            }
            SslError.SSL_EXPIRED -> {
                val errorMsg = view.resources.getString(R.string.SSL_EXPIRED)
                showSslWarning(errorMsg, handler, error, view)
            }
            SslError.SSL_IDMISMATCH -> {
                val errorMsg = view.resources.getString(R.string.SSL_IDMISMATCH)
                showSslWarning(errorMsg, handler, error, view)
            }
            SslError.SSL_INVALID -> {
                val errorMsg = view.resources.getString(R.string.SSL_INVALID)
                showSslWarning(errorMsg, handler, error, view)
            }
            SslError.SSL_NOTYETVALID -> {
                val errorMsg = view.resources.getString(R.string.SSL_NOTYETVALID)
                showSslWarning(errorMsg, handler, error, view)
            }
            SslError.SSL_UNTRUSTED -> {
                val errorMsg = view.resources.getString(R.string.SSL_UNTRUSTED)
                showSslWarning(errorMsg, handler, error, view)
            }
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Acts only when the device is offline; errors while online, such as a missing page, are
        // left to the WebView.
        if (!isOnline()) {
            // The URL check keeps the offline page from being reloaded and toasted again when its
            // own load reports an error.
            if (view.url != "file:///android_asset/noconnection.html") {
                Toast.makeText(InheritApplication.getContext(), view.resources.getString(R.string.connection_error), Toast.LENGTH_SHORT).show()
                view.loadUrl("file:///android_asset/noconnection.html")
            }
        }
    }

}
