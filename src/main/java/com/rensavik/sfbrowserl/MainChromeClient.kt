package com.rensavik.sfbrowserl

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.support.v4.content.LocalBroadcastManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.rensavik.sfbrowserl.animation.AnimatedProgressBar
import java.lang.ref.WeakReference

/**
 * Keeps the progress bar in step with the page, opens links that ask for a new window in a new
 * tab, and answers location requests with the location setting.
 */
class MainChromeClient(private val activityRef: WeakReference<Activity>) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        activityRef.get()?.findViewById<AnimatedProgressBar>(R.id.progBar)?.progress = newProgress
    }

    /**
     * The link is opened the way the long-press "open in new tab" does. No window is handed back to
     * the WebView, so it returns false.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val url = view.hitTestResult?.extra ?: return false
        NestedWebView.setNewTabUrl(url)
        MainActivity.newTabRequested = true
        val intent = Intent("FUN_EXTRA").putExtra("SentBroadcast", "CreateNewTab")
        LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(intent)
        return false
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        callback.invoke(origin, MainActivity.locationEnabled, false)
    }
}
