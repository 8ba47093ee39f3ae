/*
 * Helpers for the WebView client: first-letter capitalization, a connectivity check through the
 * application context, and a full-screen dialog for continuing past or backing out of an SSL
 * error. The dialog owns the SslErrorHandler decision: proceeding records the URL as allowed and
 * broadcasts a request for the matching icon before calling proceed, while back, cancel and
 * touching outside all call cancel.
 */
package com.rensavik.sfbrowserl

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.http.SslError
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

fun capitalizeFirst(str: String) : String {
    return upperFirst(str)
}

fun isOnline(): Boolean {
    return checkNetwork()
}

/**
 * Upper-cases only the first character, e.g. "example.com" becomes "Example.com"; the input needs
 * at least one character, since substring(0, 1) throws on an empty string.
 */
private fun upperFirst(str: String): String {
    return StringBuilder().append(str.substring(0, 1).toUpperCase()).append(str.substring(1)).toString()
}

/**
 * True only when there is an active network and it reports connected; no active network counts as
 * offline.
 */
private fun checkNetwork(): Boolean {
    val connectivityManager = InheritApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun showSslWarning(errorMsg: String, handler: SslErrorHandler, error: SslError, view: WebView) {
    val dialog = Dialog(view.context, R.style.MyCustomTheme)
    dialog.setContentView(R.layout.ssl_insecure_dialog)
    dialog.setCanceledOnTouchOutside(true)
    // Touching outside or pressing back leaves the page as back to safety does.
    dialog.setOnCancelListener { handler.cancel() }
    // A transparent decor and a full-size window let the custom layout cover the whole screen.
    dialog.window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
    dialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
    val errorURL = dialog.findViewById<TextView>(R.id.ssl_insecure_url)
    errorURL.text = error.url
    val errorType = dialog.findViewById<TextView>(R.id.ssl_insecure_error)
    errorType.text = errorMsg
    val stacktraceTV = dialog.findViewById<TextView>(R.id.primaryErrorTV)
    stacktraceTV.text = error.toString()
    val proceedBtn = dialog.findViewById<TextView>(R.id.proceed_anyway)
    proceedBtn.setOnClickListener {
        // The URL joins the app-wide allowed list before proceeding, and the broadcast asks for
        // the relevant icon to be shown.
        MainActivity.allowedUrls.add(error.url)
        val message = Intent("FUN_EXTRA").putExtra("SentBroadcast", "ShowRelevantIcon")
        LocalBroadcastManager.getInstance(InheritApplication.getContext())
                .sendBroadcast(message)

        dialog.dismiss()
        handler.proceed()
    }
    val backButton = dialog.findViewById<Button>(R.id.back2safety)
    backButton.setOnClickListener {
        dialog.dismiss()
        handler.cancel()
    }
    // Extended Advanced error info
    val scrollView = dialog.findViewById<ScrollView>(R.id.ssl_scroll)

    val advancedLayout = dialog.findViewById<LinearLayout>(R.id.advanced_layout)
    val advancedBtn = dialog.findViewById<Button>(R.id.ssl_advanced)
    advancedBtn.setOnClickListener {
        // The same button toggles the details open and closed and swaps its label to match.
        if (advancedLayout.visibility == View.GONE) {
            advancedLayout.visibility = View.VISIBLE
            advancedBtn.text = view.resources.getString(R.string.hide_ssl_advanced)
            // Delayed 250 ms so the scroll runs after the expanded layout is laid out; scrollBy
            // then moves down by up to 2000 pixels, and the ScrollView stops at its end.
            Handler().postDelayed({
                scrollView.scrollBy(0, 2000)
            }, 250)
        } else {
            advancedLayout.visibility = View.GONE
            advancedBtn.text = view.resources.getString(R.string.ssl_advanced)
        }
    }

    dialog.show()
}
