/*
 * Runs the data settings screen, which has a switch for automatic image loading and a dialog for
 * clearing history, cookies and cache. onCreate sets the switch from MainActivity.PREF_AUTO_IMG,
 * and each change is written both to shared preferences and back to that static field.
 * clearDataClicked builds the dialog using the history count from dataStore and the size from the
 * cacheSize getter. On confirm it runs each checked step: history and cookies on new background
 * threads, and cache on the calling thread. Back and the toolbar up button both end in close.
 */
package com.rensavik.sfbrowserl.settings

import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebViewDatabase
import android.widget.Button
import android.widget.CheckBox
import android.widget.Switch

import com.rensavik.sfbrowserl.HistoryStoreImpl
import com.rensavik.sfbrowserl.MainActivity
import com.rensavik.sfbrowserl.R

import java.io.File

class DataActivity : AppCompatActivity() {

    /**
     * One store instance supplies the history count shown in the dialog and also serves the
     * background history clear.
     */
    private val dataStore = HistoryStoreImpl()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.activity_settings_data)

        //CONFIGURE THE TOOLBAR
        try {
            // If there is no action bar, the !! throws and the catch logs it, so the screen still
            // opens, just without an up arrow.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.data)

        } catch (e: Exception) {
            Log.d("set action bar: ", e.toString() + "")
        }

        //Handle auto-load images preference
        val autoImageTitle = "<font color='#000000'>" + resources.getString(R.string.auto_load_images) + "</font>" +
                "<br/><medium> <font color='#A4A4A4'>" + resources.getString(R.string.recommended) + "</font> </medium>"
        val autoImageSwitch = findViewById<Switch>(R.id.loadImagesSwitch)
        // Html.fromHtml renders the title in black with the grey "recommended" line beneath it.
        autoImageSwitch.text = Html.fromHtml(autoImageTitle)
        // The switch starts from the in-memory value in MainActivity, not from a fresh read of the
        // preferences file.
        if (MainActivity.PREF_AUTO_IMG) {
            autoImageSwitch.isChecked = true
        } else {
            autoImageSwitch.isChecked = false
        }

        // Saves to the "userPreferences" file (private mode) and also updates MainActivity's
        // value, so it applies without reloading preferences.
        autoImageSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val settings = getSharedPreferences("userPreferences", MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("autoImageEnabled", isChecked)
            editor.apply()
            MainActivity.PREF_AUTO_IMG = isChecked
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            //Home is up button, (back button in toolbar)
            android.R.id.home -> close()
            else -> {
            }
        }
        // Up closes the activity but still falls through to super, which supplies the return
        // value.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        close()
    }

    /**
     * This is the single exit used by both the back key and the toolbar up button.
     */
    private fun close() {
        finish()
    }

    // Returns cache data size in MB
    private val cacheSize: Long
        get() {
            var cacheSize: Long = 0
            try {
                cacheSize = getFolderSize(cacheDir)
                cacheSize += getFolderSize(externalCacheDir)

                // Integer division truncates the total. For example, 3,000,000 bytes / 1024 / 1024
                // gives 2, and anything under 1 MB shows 0.
                cacheSize = cacheSize / 1024 / 1024
            } catch (e: Exception) {
                // A folder that can't be read, such as a missing external cache, shows 0 MB.
                cacheSize = 0
            }

            return cacheSize
        }

    // Helper - get the size of a directory in bytes
    private fun getFolderSize(dir: File?): Long {

        var size: Long = 0

        // dir!! and listFiles()!! throw on a null or unlistable folder. The exception reaches
        // cacheSize's catch, so the whole total becomes 0. Subfolders are summed recursively, and
        // entries that are neither file nor folder add nothing.
        for (file in dir!!.listFiles()!!) {

            if (file != null && file.isDirectory) {
                size += getFolderSize(file)
            } else if (file != null && file.isFile) {
                size += file.length()
            }
        }
        return size
    }

    private fun clearCookies() {

        // The work runs on a new thread and the caller returns at once. Nothing waits for or
        // reports completion.
        val clearCookiesThread = Thread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // On API 22 and up, cookies are removed with no callback, then flush persists the
                // empty store.
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {

                // Older devices go through CookieSyncManager: start sync, remove all cookies and
                // session cookies, then stop and force a sync.
                val cookieSyncManager = CookieSyncManager.createInstance(this)
                cookieSyncManager.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncManager.stopSync()
                cookieSyncManager.sync()
            }
        }

        clearCookiesThread.start()

    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. The first failed
     * child returns false and leaves its remaining siblings in place. A null or missing path also
     * returns false.
     */
    private fun deleteRecursively(file: File?): Boolean {
        if (file != null && file.isDirectory) {
            val listFiles = file.list()!!
            for (dir in listFiles) {
                val deleteFile = deleteRecursively(File(file, dir))
                if (!deleteFile) {
                    return false
                }
            }
            return file.delete()
        } else return file != null && file.isFile && file.delete()
    }

    fun clearDataClicked(v: View) {

        // The dialog's decor view is made transparent so that only the layout's own background
        // shows.
        val clearDataDialog = Dialog(this, R.style.MyCustomTheme)
        clearDataDialog.setContentView(R.layout.dialog_clear_data)
        clearDataDialog.setCanceledOnTouchOutside(true)
        clearDataDialog.window!!.decorView.setBackgroundColor(Color.TRANSPARENT)

        val historyButton: Button = clearDataDialog.findViewById(R.id.history_button)
        val cookiesButton: Button = clearDataDialog.findViewById(R.id.cookies_button)
        val cacheButton: Button = clearDataDialog.findViewById(R.id.cache_button)

        val historyCheckBox: CheckBox = clearDataDialog.findViewById(R.id.history_checkbox)
        val cookiesCheckBox: CheckBox = clearDataDialog.findViewById(R.id.cookies_checkbox)
        val cacheCheckBox: CheckBox = clearDataDialog.findViewById(R.id.cache_checkbox)


        // The count and the cache size are computed once, when the dialog opens, and are not
        // refreshed while it stays up.
        val historyCount = dataStore.getHistoryCount()
        val historyTitle = "<font color='#000000'>" + resources.getString(R.string.browsing_history) + "</font>" +
                "<br/><medium> <font color='#A4A4A4'>" + Integer.toString(historyCount) + " items</font> </medium>"
        val cookiesTitle = "<font color='#000000'>" + resources.getString(R.string.cookies) + "</font>" +
                "<br/><medium> <font color='#A4A4A4'>" + resources.getString(R.string.subcookies) + "</font> </medium>"
        val cacheTitle = "<font color='#000000'>" + resources.getString(R.string.cache) + "</font>" +
                "<br/><medium> <font color='#A4A4A4'>" + java.lang.Long.toString(cacheSize) + " MB</font> </medium>"

        historyButton.text = Html.fromHtml(historyTitle)
        cookiesButton.text = Html.fromHtml(cookiesTitle)
        cacheButton.text = Html.fromHtml(cacheTitle)

        // Each row button toggles its checkbox, so tapping anywhere on the row flips the choice.
        historyButton.setOnClickListener { historyCheckBox.toggle() }

        cookiesButton.setOnClickListener { cookiesCheckBox.toggle() }

        cacheButton.setOnClickListener { cacheCheckBox.toggle() }

        val cancel = clearDataDialog.findViewById<Button>(R.id.datacancel)
        cancel.setOnClickListener { clearDataDialog.dismiss() }

        val done = clearDataDialog.findViewById<Button>(R.id.clear_databtn)
        // The checked steps run independently of each other, and the dialog closes right away
        // without waiting for the background threads.
        done.setOnClickListener {

            //Clear history is checked
            if (historyCheckBox.isChecked)
                // Saved WebView form data is cleared along with the stored history, both off the
                // UI thread.
                Thread(Runnable {
                    WebViewDatabase.getInstance(this).clearFormData()
                    dataStore.clearHistory()
                }).start()

            //Clear cookies is checked
            if (cookiesCheckBox.isChecked) {
                clearCookies()
            }

            //Clear cache is checked
            if (cacheCheckBox.isChecked) {
                try {
                    // This removes the internal cache folder and everything inside it.
                    deleteRecursively(applicationContext.cacheDir)

                } catch (e: Exception) {
                }

            }
            clearDataDialog.dismiss()
        }

        clearDataDialog.show()
    }

}
