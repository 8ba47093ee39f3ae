/*
 * Lets the user toggle browsing options. Each switch starts from a flag held on MainActivity. When
 * flipped, it writes the new value to the private preferences file "userPreferences" and sets that
 * same flag, so the running app sees the change without rereading preferences. Initial states are
 * set before listeners are attached, so opening the screen writes nothing. The cookie switches
 * live in a dialog that cookiesClicked builds on each click, and there the third-party switch
 * depends on the main one.
 */
package com.rensavik.sfbrowserl.settings

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch

import com.rensavik.sfbrowserl.MainActivity
import com.rensavik.sfbrowserl.R

class BrowsingSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.activity_settings_browsing)

        // A theme without an action bar makes supportActionBar null and !! throw. The catch lets
        // onCreate go on, so the switches are still set up.
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.browsing_settings_title)
        } catch (e: Exception) {
            Log.d("set action bar: ", "" + e)
        }

        //*********************************************
        // enable javascript switch
        //*********************************************
        val javascriptLabel =    "<font color='#000000'>" + resources.getString(R.string.enable_javascript) + "</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + resources.getString(R.string.recommended) + "</font>" + " </medium>"
        val javascriptSwitch= findViewById<Switch>(R.id.javascriptSwitch)
        javascriptSwitch.text = Html.fromHtml(javascriptLabel)
        // Set before the listener below is attached, so this starting value is not written back
        // into preferences.
        javascriptSwitch.isChecked = MainActivity.javascriptEnabled


        javascriptSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            // Add the boolean to the preferences
            val preference = this@BrowsingSettingsActivity.getSharedPreferences("userPreferences", Activity.MODE_PRIVATE)
            val editor = preference.edit()
            editor.putBoolean("javascriptEnabled", isChecked)
            // apply returns at once and writes in the background; the in-memory flag is updated
            // right after, without waiting for that write.
            editor.apply()

            MainActivity.javascriptEnabled = isChecked
        }


        //*********************************************
        // enable flash switch
        //*********************************************
        val flashswitch = findViewById<Switch>(R.id.flashSwitch)

        // Flash can be toggled only below KitKat. On KitKat and later, the switch is greyed with
        // an unsupported note, made unclickable and unchecked, and given no listener. The stored
        // flashEnabled value is therefore left as it was.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val isFlashEnabled = MainActivity.flashEnabled
            // The explicit comparisons with true and false change the switch only when the flag
            // equals one of them; otherwise it keeps its inflated state.
            if (isFlashEnabled == true) {
                flashswitch.isChecked = true
            } else if (isFlashEnabled == false) {
                flashswitch.isChecked = false
            }

            flashswitch.setOnCheckedChangeListener { buttonView, isChecked ->
                // Add the boolean to the preferences
                val preference = this@BrowsingSettingsActivity.getSharedPreferences("userPreferences", Activity.MODE_PRIVATE)
                val editor = preference.edit()
                editor.putBoolean("flashEnabled", isChecked)
                editor.apply()
                MainActivity.flashEnabled = isChecked
            }
        } else {
            val flashoffLabel   = "<font color='#868686'>" + resources.getString(R.string.enable_flash) + "</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + resources.getString(R.string.flash_unsupported) + "</font>" + " </medium>"
            flashswitch.text = Html.fromHtml(flashoffLabel)
            flashswitch.isClickable = false
            flashswitch.isChecked = false
        }


        //*********************************************
        // location switch
        //*********************************************
        val locationSwitch = findViewById<Switch>(R.id.locationSwitch)
        locationSwitch.isChecked = MainActivity.locationEnabled

        locationSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            // Add the boolean to the preferences
            val preference = this@BrowsingSettingsActivity.getSharedPreferences("userPreferences", Activity.MODE_PRIVATE)
            val editor = preference.edit()
            editor.putBoolean("locationEnabled", isChecked)
            editor.apply()
            MainActivity.locationEnabled = isChecked
        }
    }


//*********************************************
    // Action bar (back button)
    //*********************************************

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    public override fun onBackPressed() // on hardware back button
    {
        finishActivity()
    }

    private fun finishActivity() {
        finish()// finish this activity
    }


    //*********************************************
    // Click listener methods
    //*********************************************

    //*****************************************
    // cookies
    fun cookiesClicked(v: View) {
            // A new Dialog is built on each click, and its switches are read from the MainActivity
            // flags each time, so reopening shows the latest values.
            val dialog = Dialog(this, R.style.MyCustomTheme)
            dialog.setContentView(R.layout.popup_cookies)
            dialog.setCanceledOnTouchOutside(true) //for dismissing anywhere you touch

            val dialogWindow = dialog.window!!
            // lp starts as a copy of the window's current attributes, so only the width changes
            // when it is assigned back after show() at the end of this method.
            val lp = WindowManager.LayoutParams()
            dialogWindow.decorView.setBackgroundColor(Color.TRANSPARENT)
            lp.copyFrom(dialogWindow.attributes)
            lp.width = WindowManager.LayoutParams.MATCH_PARENT


        //enable cookies label
        val label = "<font color='#000000'>" + resources.getString(R.string.enable_cookies) + "</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + resources.getString(R.string.recommended) + "</font>" + " </medium>"

        //main cookies
        val mainCookiesswitch = dialog.findViewById<Switch>(R.id.main_cookies_switch)
        val thirdPartyCookiesswitch = dialog.findViewById<Switch>(R.id.third_party_cookies_switch)
        mainCookiesswitch.text = Html.fromHtml(label)

        // Third-party starts checked only when both MainActivity.mainCookiesEnabled and
        // MainActivity.thirdPartyCookiesEnabled are true; with main off it is unchecked and unclickable.
        if (MainActivity.mainCookiesEnabled) {
            mainCookiesswitch.isChecked = true
            if (MainActivity.thirdPartyCookiesEnabled) {
                thirdPartyCookiesswitch.isChecked = true
            } else {
                thirdPartyCookiesswitch.isChecked = false
            }
        } else {
            mainCookiesswitch.isChecked = false
            thirdPartyCookiesswitch.isChecked = false
            thirdPartyCookiesswitch.isClickable = false
        }

        // Turning main cookies off unchecks the third-party switch, which fires its listener. By
        // then mainCookiesswitch.isChecked is already false, so the third-party preference and
        // flag stay untouched. Example: third-party is true and main is turned off, so third-party
        // shows unchecked while thirdPartyCookiesEnabled stays true. When main is turned back on,
        // the switch is rechecked from that flag.
        mainCookiesswitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val preference = this@BrowsingSettingsActivity.getSharedPreferences("userPreferences", Activity.MODE_PRIVATE)
            val editor = preference.edit()
            editor.putBoolean("mainCookiesEnabled", isChecked)
            editor.apply()
            MainActivity.mainCookiesEnabled = isChecked

            if (isChecked) {
                thirdPartyCookiesswitch.isClickable = true
                if (MainActivity.thirdPartyCookiesEnabled) {
                    thirdPartyCookiesswitch.isChecked = true
                } else {
                    thirdPartyCookiesswitch.isChecked = false
                }
            } else if (!isChecked) {
                thirdPartyCookiesswitch.isClickable = false

                if (thirdPartyCookiesswitch.isChecked) {
                    thirdPartyCookiesswitch.isChecked = false
                }
            }
        }


        // The guard keeps the third-party value from being saved while main cookies are off. When
        // main is turned on and this switch is reset from the flag, the listener runs and writes
        // the same value back.
        thirdPartyCookiesswitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (mainCookiesswitch.isChecked) {
                // Add the boolean to the preferences
                val preference = this@BrowsingSettingsActivity.getSharedPreferences("userPreferences", Activity.MODE_PRIVATE)
                val editor = preference.edit()
                editor.putBoolean("thirdPartyCookiesEnabled", isChecked)
                editor.apply()
                MainActivity.thirdPartyCookiesEnabled = isChecked
            }
        }

        //make "Close" button on popup dialog
        val closeButton = dialog.findViewById<Button>(R.id.close_cookies)
        // Close cancels the dialog, just as a tap outside it does because of
        // setCanceledOnTouchOutside above.
        closeButton.setOnClickListener(DialogCloseListener(dialog))
        dialog.show()


        dialogWindow.attributes = lp
 }


}
