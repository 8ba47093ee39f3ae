/*
 * Runs the privacy settings screen, which holds a single Do Not Track switch. The switch starts
 * from MainActivity.PREF_DNT. Each change is saved under "dntEnabled" in the private
 * "userPreferences" file and copied back to that static field so it applies without reloading
 * preferences. Back and the toolbar up button both finish the activity.
 */
package com.rensavik.sfbrowserl.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.widget.Switch

import com.rensavik.sfbrowserl.MainActivity
import com.rensavik.sfbrowserl.R

class PrivacyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.activity_settings_privacy)

        //CONFIGURE THE TOOLBAR
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.privacy)

        } catch (e: Exception) {
            Log.d("set action bar: ", e.toString() + "")
        }

        val doNotTrackSwitch = findViewById<Switch>(R.id.doNotTrackSwitch)
        val doNotTrackPref = MainActivity.PREF_DNT

        // Between them the two branches cover both Boolean values, so the switch always mirrors
        // the field.
        if (doNotTrackPref) {
            doNotTrackSwitch.isChecked = true
        } else if (!doNotTrackPref) {
            doNotTrackSwitch.isChecked = false
        }
        doNotTrackSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            //Store preference
            val settings = getSharedPreferences("userPreferences", MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("dntEnabled", isChecked)
            editor.apply()
            // The static field is updated too, so code reading MainActivity.PREF_DNT sees the new
            // value at once.
            MainActivity.PREF_DNT = isChecked
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Up is consumed here and returns true, while any other item is passed to super.
        when (item.itemId) {


            //Home is up button, (back button in toolbar)
            android.R.id.home -> close()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        close()
    }

    private fun close() {
        finish()
    }

}
