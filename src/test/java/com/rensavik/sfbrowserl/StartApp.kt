/*
 * Launches whatever activity the launcher Intent names, and may type text into the address bar. It
 * then prints the visible texts and saves a picture of the screen to target/screen.png for a
 * person to inspect. It asserts nothing, so it passes unless a step throws.
 */
package com.rensavik.sfbrowserl

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher does, under Robolectric as its host:
 * mvn -B -q test -Dtest=StartApp [-Dtype="text for the address bar"]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Picasso's provider is registered under this authority before the activity starts, so
        // Picasso is set up when the activity first uses it.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.rensavik.sfbrowserl.com.squareup.picasso")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        idle()
        val address = activity.findViewById<EditText>(R.id.address_bar)
        // When -Dtype is given, the text is submitted as if Go were pressed on the keyboard.
        System.getProperty("type")?.let {
            address.setText(it)
            address.onEditorAction(EditorInfo.IME_ACTION_GO)
            idle()
        }
        println("address: " + address.text)
        println("tabs: " + activity.findViewById<Button>(R.id.tabs_btn).text)
        printTexts(activity.findViewById(R.id.tab_container))

        val screen = activity.window.decorView
        // In NATIVE graphics mode, draw produces real pixels. The bitmap takes the decor view's
        // laid-out size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + png.absolutePath)
    }

    private fun printTexts(view: View) {
        // Views that are not visible are skipped together with all their children, and empty texts
        // are not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
