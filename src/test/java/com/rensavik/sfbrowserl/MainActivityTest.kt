package com.rensavik.sfbrowserl

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Job 5: the address bar opens a URL in a new tab, then searches in that tab. */
    @Test
    fun addressBarOpensUrlsAndSearches() {
        val activity = launch().get()
        val bar = activity.findViewById<EditText>(R.id.address_bar)
        bar.setText("example.com")
        bar.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(1, activity.getTabCount())
        assertEquals("http://example.com/", shadowOf(activity.tab!!.webView).lastLoadedUrl)
        bar.setText("two words")
        bar.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(1, activity.getTabCount())
        assertEquals("https://google.com/search?q=two+words", shadowOf(activity.tab!!.webView).lastLoadedUrl)
    }
}
