/*
 * Robolectric tests for the consent flow that MainActivity starts. launch takes the consent status
 * to begin from, and its get() yields the activity; idle and app come from the same test package.
 * The tests check whether the dialog shows, how its links and back navigation behave, what status
 * is stored, and how LinkFormatter rejects malformed tag pairs.
 */
package com.rensavik.gdprconsentauditor

import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.rensavik.sfbrowserl.MainActivity
import com.rensavik.sfbrowserl.app
import com.rensavik.sfbrowserl.idle
import com.rensavik.sfbrowserl.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    /** First start shows the dialog; its links swap to the legal pages and back; accept stores PERSONALIZED; a later start skips it. */
    @Test
    fun firstStartAsksConsentOnce() {
        val main = launch(ConsentStatus.UNKNOWN).get()
        val dialog = ShadowDialog.getLatestDialog() as ConsentDialog
        assertTrue(dialog.isShowing)
        // Each triple holds the span index in text order, the expected toolbar title and the URL
        // path segment. The spans are sorted by start because getSpans promises no order.
        for ((link, title, url) in listOf(Triple(0, R.string.eula, "eula"), Triple(1, R.string.privacy, "privacy"))) {
            val message = dialog.findViewById<TextView>(R.id.main_message)
            val text = message.text as Spanned
            assertFalse(text.contains("<LINK"))
            text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }[link].onClick(message)
            assertTrue(dialog.isShowing)
            assertEquals(app.getString(title), dialog.findViewById<TextView>(R.id.toolbarTitle).text.toString())
            assertEquals("https://www.app-publisher.example/browser/$url/", shadowOf(dialog.findViewById<WebView>(R.id.moreWebView)).lastLoadedUrl)
            // The first page is left with the toolbar back button and the second with system back,
            // so both ways back to the message are covered.
            if (link == 0) dialog.findViewById<Button>(R.id.btn_back).performClick() else dialog.onBackPressed()
            assertNotNull(dialog.findViewById(R.id.main_message))
        }
        dialog.findViewById<Button>(R.id.btn_accept).performClick()
        // Lets posted work finish before the dialog state and the stored status are checked.
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertTrue(ConsentManager(main) {}.isPersonalized)
        // A second activity started with PERSONALIZED stored must not raise the count of shown
        // dialogs.
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    /** A non-personalized choice skips the dialog and is not personalized; a message lacking a tag pair is refused. */
    @Test
    fun otherChoiceAndBadMessages() {
        val main = launch(ConsentStatus.NON_PERSONALIZED).get()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertFalse(ConsentManager(main) {}.isPersonalized)
        val a = LinkFormatter.TagSpec("<A>", "</A>", Any())
        val b = LinkFormatter.TagSpec("<B>", "</B>", Any())
        // The three texts are a missing <B> pair, an unclosed <B> and overlapping pairs, and each
        // must throw.
        for (text in listOf("x <A>y</A> z", "x <A>y</A> <B>z", "<A>x <B>y</A> z</B>")) {
            assertThrows(IllegalArgumentException::class.java) { LinkFormatter.formatTaggedSpans(text, a, b) }
        }
    }
}
