/*
 * Hosts the settings screen, where most click handlers just open a sub-screen. The speed dial
 * editor is started for a result, and its boolean flag is kept and passed back when this screen
 * closes. The homepage entry opens a dialog that reads and writes the "url" key of the "homepage"
 * shared preferences, with "about:blank" meaning no homepage is set. The up arrow and the back
 * button both end through finishWithResult, so the caller always receives RESULT_OK together with
 * the flag.
 */
package com.rensavik.sfbrowserl.settings

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import com.rensavik.sfbrowserl.MainActivity
import com.rensavik.sfbrowserl.R
import com.rensavik.sfbrowserl.settings.searchengine.SearchEngineActivity
import com.rensavik.sfbrowserl.speed_dial.SpeedDialActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Stays false until the speed dial editor returns RESULT_OK, after which each later result
     * overwrites it.
     */
    private var speedDialChanged = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The flag is read only for the editor's request code with RESULT_OK. In that case the
        // result Intent is required to be non-null.
        if ((requestCode == MainActivity.activityResultCodes!![0]) and (resultCode == Activity.RESULT_OK)) {
            speedDialChanged = data!!.getBooleanExtra("SpeedDialActivity", false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.activity_settings)

        try {
            // supportActionBar is null when the theme provides no action bar, and the catch then
            // only logs, so the screen opens without the up arrow or title.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = resources.getText(R.string.settings)
        } catch (e: Exception) {
            Log.d("set action bar: ", "" + e)
        }

        // Html.fromHtml turns this markup into a two-line label: the title in black and, after the
        // line break, the description in grey.
        val homepageHtml = "<font color='#000000'>" + resources.getString(R.string.homepage) + "</font>" +
                "<br/>" + "<medium> <font color='#A4A4A4'>" + resources.getString(R.string.homepage_desc) + "</font> </medium>"
        val homepage = findViewById<Button>(R.id.homepage_btn)
        homepage.text = Html.fromHtml(homepageHtml)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithResult()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Skips the default back handling so the speed dial flag still reaches the caller through
     * setResult.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    // Reports back whether the speed dial settings were changed
    private fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("SpeedDialActivity", speedDialChanged)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun dataClicked(v: View) {
        val intent = Intent(this, DataActivity::class.java)
        startActivity(intent)
    }

    fun browsingSettingsClicked(v: View) {
        val intent = Intent(this, BrowsingSettingsActivity::class.java)
        startActivity(intent)
    }

    fun homepageClicked(v: View) {
        // A new dialog and new listeners are built on every click, and each listener closes over
        // the same prefs and views.
        val dialog = Dialog(this, R.style.MyCustomTheme)
        dialog.setContentView(R.layout.dialog_homepage)

        val dialogWindow = dialog.window
        dialogWindow.decorView.setBackgroundColor(Color.TRANSPARENT)
        dialog.setCanceledOnTouchOutside(true)
        // The copied attributes get full width here but are only applied after show, further down.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogWindow.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT

        val prefs = getSharedPreferences("homepage", Context.MODE_PRIVATE)
        // "about:blank" serves both as the default when the key is missing and as the stored
        // marker for a switched-off homepage.
        val homepageUrl = prefs.getString("url", "about:blank")

        val switch = dialog.findViewById<Switch>(R.id.switch_homepage)!!
        val homepageEditor = dialog.findViewById<LinearLayout>(R.id.homepage_editor)!!
        switch.isChecked = homepageUrl == "about:blank"

        // Any stored value other than "about:blank" shows the switch as off and opens the editor,
        // which is then filled with that value.
        if (homepageUrl == "about:blank") {
            switch.isChecked = true
            switch.text = resources.getString(R.string.on)
        } else {
            switch.isChecked = false
            switch.text = resources.getString(R.string.off)
            homepageEditor.visibility = View.VISIBLE
        }

        // Switching on saves "about:blank" at once, while switching off only shows the editor, so
        // nothing new is stored until Save is pressed.
        switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switch.text = resources.getString(R.string.on)
                homepageEditor.visibility = View.GONE
                prefs.edit().apply {
                    putString("url", "about:blank")
                    apply()
                }
            } else if (!isChecked) {
                switch.text = resources.getString(R.string.off)
                homepageEditor.visibility = View.VISIBLE
            }
        }

        val exit = dialog.findViewById<Button>(R.id.homepage_exit)
        exit.setOnClickListener(View.OnClickListener {
            dialog.cancel()
        })
        val reset = dialog.findViewById<Button>(R.id.homepage_reset)
        val cancel = dialog.findViewById<Button>(R.id.homepage_cancel)
        val save = dialog.findViewById<Button>(R.id.homepage_save)
        val editText = dialog.findViewById<EditText>(R.id.homepage_et)

        // Reset is enabled here only when a real homepage is stored; otherwise it keeps whatever
        // state the layout gives it.
        if (homepageUrl != "about:blank") {
            editText.setText(homepageUrl)
            reset.isEnabled = true
            reset.isClickable = true
            reset.setTextColor(Color.parseColor("#000000"))
        }

        // The watcher is attached after setText, so the prefilled value does not trigger it and
        // Save stays as the layout sets it until the user edits the text.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                reset.isEnabled = true
                reset.isClickable = true
                save.isEnabled = true
                save.isClickable = true
                reset.setTextColor(resources.getColor(android.R.color.black))
                save.setTextColor(resources.getColor(android.R.color.black))
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Has the same effect as turning the switch on: the homepage is set back to "about:blank".
        reset.setOnClickListener(View.OnClickListener {
            prefs.edit().apply {
                putString("url", "about:blank")
                apply()
            }
            dialog.cancel()
        })

        cancel.setOnClickListener(View.OnClickListener {
            dialog.cancel()
        })

        save.setOnClickListener(View.OnClickListener {
            var editTextVal = editText.text.toString()

            // Text that URLUtil does not accept as a URL, such as a bare host name with no scheme,
            // is passed to guessUrl, which builds a full URL from it before it is stored.
            if (!URLUtil.isValidUrl(editTextVal)) {
                editTextVal = URLUtil.guessUrl(editTextVal)
            }
            prefs.edit().apply {
                putString("url", editTextVal)
                apply()
            }
            dialog.cancel()
        })

        dialog.show()
        // The full-width layout is assigned after show so that it applies to the window that is
        // now displayed.
        dialogWindow.attributes = lp
    }

    fun searchEngineClicked(v: View) {
        val intent = Intent(this, SearchEngineActivity::class.java)
        startActivity(intent)
    }

    fun parentalClicked(v: View) {
        val intent = Intent(this, ParentalControlsActivity::class.java)
        startActivity(intent)
    }

    fun privacyClicked(v: View) {
        val intent = Intent(this, PrivacyActivity::class.java)
        startActivity(intent)
    }

    fun aboutBridgeClicked(v: View) {
        val intent = Intent(this, AboutBridgeActivity::class.java)
        startActivity(intent)
    }

    fun boomMenuSettingsClicked(v: View) {
        val intent = Intent(this, SpeedDialActivity::class.java)
        // Started for a result so that onActivityResult can pick up the editor's changed flag
        // under this request code.
        startActivityForResult(intent, MainActivity.activityResultCodes!![0])
    }
}
