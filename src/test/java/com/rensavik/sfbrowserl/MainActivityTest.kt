package com.rensavik.sfbrowserl

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The address bar opens a URL in a new tab, then searches in that tab. */
    @Test
    fun addressBarOpensUrlsAndSearches() {
        val activity = launch().get()
        activity.type("example.com")
        assertEquals(1, activity.getTabCount())
        assertEquals("http://example.com/", activity.loaded)
        activity.type("two words")
        assertEquals(1, activity.getTabCount())
        assertEquals("https://google.com/search?q=two+words", activity.loaded)
    }
}
