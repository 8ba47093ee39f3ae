/*
 * Tests the speed-dial editor, its colour picker and favicon loading, and how their results reach
 * the home page. Editor tests read the default SharedPreferences directly, under keys ending in a
 * slot index counted from zero, so the first dial is SPEED_DIAL_TITLE0. Home-page tests drive
 * MainActivity and look at its dial views. Results are passed up by hand: each finished activity's
 * result code and Intent go to its caller's shadow through receiveResult. The boolean extra
 * "SpeedDialActivity" in that Intent reports whether dials changed.
 */
package com.rensavik.sfbrowserl

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.rensavik.sfbrowserl.settings.SettingsActivity
import com.rensavik.sfbrowserl.speed_dial.ColorPalette
import com.rensavik.sfbrowserl.speed_dial.ColorPickerDialog
import com.rensavik.sfbrowserl.speed_dial.FaviconCallback
import com.rensavik.sfbrowserl.speed_dial.FaviconLoadTask
import com.rensavik.sfbrowserl.speed_dial.SpeedDialActivity
import com.rensavik.sfbrowserl.speed_dial.SpeedDialItem
import com.rensavik.sfbrowserl.speed_dial.TextDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SpeedDialTest {

    /**
     * A getter, so each use reads the current app's default preferences rather than a value
     * captured once.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Builds the editor alone, without an Intent from Settings, for tests that only check what it
     * stores and returns.
     */
    private fun editor() = Robolectric.buildActivity(SpeedDialActivity::class.java).setup().get()

    /** An edit saved in the editor opened from Settings shows on the home page; reset brings the default back. */
    @Test
    fun savedEditShowsOnHomePage() {
        val main = launch().get()
        // Replays the whole round trip: the home-page settings button, Settings, the speed-dial
        // row, the editor, Save, then Back out of both screens. The editor's result goes to
        // Settings and Settings' result goes to the home page, in that order. Without these
        // receiveResult calls, the home page would never be told of the change.
        fun edit(change: (SpeedDialActivity) -> Unit) {
            main.findViewById<Button>(R.id.homepage_settings_btn).performClick()
            val toSettings = shadowOf(main).nextStartedActivity
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, toSettings).setup().get()
            settings.tap(R.string.speed_dial_title)
            val toEditor = shadowOf(settings).nextStartedActivity
            val editor = Robolectric.buildActivity(SpeedDialActivity::class.java, toEditor).setup().get()
            change(editor)
            editor.findViewById<Button>(R.id.saveBtn).performClick()
            editor.onBackPressed()
            shadowOf(settings).receiveResult(toEditor, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
            settings.onBackPressed()
            shadowOf(main).receiveResult(toSettings, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
            idle()
        }
        edit {
            it.findViewById<EditText>(R.id.sd_et1_sub).setText("Mine")
            it.findViewById<EditText>(R.id.sd_et1).setText("mine.example")
        }
        assertEquals("Mine", main.findViewById<TextView>(R.id.speed_dial1_tv).text.toString())
        // Only the drawable's class is compared. A titled dial must get the same kind of drawable
        // that TextDrawable builds from its first letter, here M.
        assertEquals(TextDrawable.getInstance().createDrawable("M", 0).javaClass, main.findViewById<ImageView>(R.id.speed_dial1).background.javaClass)
        // Back to the default, whose favicon cannot load here: the dial opens the default again.
        edit { it.tap(R.string.label_reset_speed_dials) }
        // The reset dial's favicon cannot load, so clicking it is what shows the default address
        // came back.
        main.findViewById<ImageView>(R.id.speed_dial1).performClick()
        idle()
        assertEquals("https://google.com/", main.loaded)
    }

    /** An empty field is refused with a toast; leaving with changes asks: discard keeps nothing, save stores; discard after a Save reports the change. */
    @Test
    fun emptyFieldRefusedAndLeavingAsks() {
        // Runs twice, once for each answer at the leave prompt: negative discards and positive
        // saves. Both passes start with an empty title, which is refused even though save is
        // chosen.
        for (choice in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            val editor = editor()
            editor.findViewById<EditText>(R.id.sd_et1_sub).setText("")
            editor.onBackPressed()
            // Choosing save with the title empty must show the leftempty toast, keep the editor
            // open and store nothing.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(app.getString(R.string.leftempty), ShadowToast.getTextOfLatestToast())
            assertFalse(editor.isFinishing || prefs.contains("SPEED_DIAL_TITLE0"))
            editor.findViewById<EditText>(R.id.sd_et1_sub).setText("One")
            editor.onBackPressed()
            ShadowAlertDialog.getLatestAlertDialog().getButton(choice).performClick()
            idle()
            assertTrue(editor.isFinishing)
            val saved = choice == DialogInterface.BUTTON_POSITIVE
            // The default passed to getBooleanExtra is the opposite of the expected value, so a
            // missing extra fails in either pass.
            assertEquals(saved, shadowOf(editor).resultIntent.getBooleanExtra("SpeedDialActivity", !saved))
            // getString gives null for a key never written, which is how the discard pass proves
            // nothing was stored.
            assertEquals(if (saved) "One" else null, prefs.getString("SPEED_DIAL_TITLE0", null))
        }
        // Discarding edits made after a Save still tells the caller that the dials changed.
        val editor = editor()
        editor.findViewById<EditText>(R.id.sd_et1_sub).setText("Two")
        editor.findViewById<Button>(R.id.saveBtn).performClick()
        // Three is typed after the Save, so leaving asks again. Discarding keeps Two in storage,
        // yet the result must still report a change.
        editor.findViewById<EditText>(R.id.sd_et1_sub).setText("Three")
        editor.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(editor).resultIntent.getBooleanExtra("SpeedDialActivity", false))
        assertEquals("Two", prefs.getString("SPEED_DIAL_TITLE0", null))
    }

    /** Reset restores the defaults; the colour picker offers the palette, its circle shows the chosen colour, which is stored for its slot. */
    @Test
    fun resetAndColourPicker() {
        // Seeds slot 0 as a user-defined dial. commit() writes at once, so the editor built next
        // reads Mine.
        prefs.edit().putString("SPEED_DIAL_TITLE0", "Mine").putString("SPEED_DIAL_URL0", "http://mine.example/")
            .putBoolean("SPEED_USER_DEFINED0", true).commit()
        val editor = editor()
        assertEquals("Mine", editor.findViewById<EditText>(R.id.sd_et1_sub).text.toString())
        // Reset shows the default Google title at once. Once saved, it also writes the
        // user-defined flag as false.
        editor.tap(R.string.label_reset_speed_dials)
        assertEquals("Google", editor.findViewById<EditText>(R.id.sd_et1_sub).text.toString())
        editor.findViewById<View>(R.id.sd_2color).performClick()
        idle()
        // The picker is found by its fragment tag, dash. The grid adapter's items are the offered
        // colours as Ints, and they must match the palette's defaults in order.
        val picker = editor.fragmentManager.findFragmentByTag("dash") as ColorPickerDialog
        val grid = picker.dialog.findViewById<GridView>(R.id.color_grid)
        val offered = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as Int }
        assertEquals(ColorPalette.Defaults.colors(editor).toList(), offered)
        // A null view with position 7 picks the eighth offered colour, so the adapter item, not a
        // view, decides the colour.
        grid.performItemClick(null, 7, 0)
        idle()
        // The circle is tinted with SRC_ATOP, using the colour made opaque by OR with Color.BLACK,
        // whose alpha byte is FF. The circle keeps its shape and only its colour changes.
        assertEquals(PorterDuffColorFilter(offered[7] or Color.BLACK, PorterDuff.Mode.SRC_ATOP),
                editor.findViewById<View>(R.id.sd_2_circle).background.colorFilter)
        editor.findViewById<Button>(R.id.saveBtn).performClick()
        // The stored form drops alpha and keeps six hex digits. For example, 0xFF3F51B5 and
        // 0xFFFFFF gives 0x3F51B5, stored as #3F51B5. It goes under index 1, the second dial.
        assertEquals(String.format("#%06X", 0xFFFFFF and offered[7]), prefs.getString("SPEED_DIAL_COLOR1", null))
        assertEquals("Google", prefs.getString("SPEED_DIAL_TITLE0", null))
        // A default of true means a missing key also fails, so reset must have written false.
        assertFalse(prefs.getBoolean("SPEED_USER_DEFINED0", true))
    }

    /** A reachable favicon reaches the home page's dial as a drawable; one that fails arrives as null. */
    @Test
    fun faviconLoadsOrFails() {
        val main = launch().get()
        // A real 3 by 2 PNG is written to a temporary file, so a width of 3 identifies this bitmap
        // when it reaches the dial.
        val png = File.createTempFile("icon", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png)
        // The home fragment itself is the callback, so the loaded icon goes straight into its
        // views.
        val home = main.fragmentManager.findFragmentByTag("home") as FaviconCallback
        // Position 2 is the third dial, read back below through the speed_dial3 views.
        val item = SpeedDialItem("Icon", "https://icon.example/", 2, "#FFFFFF", Uri.fromFile(png).toString(), false)
        // execute().get() blocks until the background load is done, and idle() is called before
        // the views are read.
        FaviconLoadTask(item.imageUrl, home, item).execute().get()
        idle()
        assertEquals("Icon", main.findViewById<TextView>(R.id.speed_dial3_tv).text.toString())
        assertEquals(3, (main.findViewById<ImageView>(R.id.speed_dial3).background as BitmapDrawable).bitmap.width)

        val got = ArrayList<Drawable?>()
        // A path that does not exist makes the load fail. A stub callback records what arrives,
        // which must be exactly one null.
        FaviconLoadTask(Uri.fromFile(File(png.path + ".missing")).toString(), object : FaviconCallback {
            override fun onIconLoaded(drawable: Drawable?, item: SpeedDialItem) { got.add(drawable) }
            override fun onQuickLinksLoaded(list: ArrayList<SpeedDialItem>) {}
        }, item).execute().get()
        idle()
        assertEquals(listOf<Drawable?>(null), got)
    }
}
