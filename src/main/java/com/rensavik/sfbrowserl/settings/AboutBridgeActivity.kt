/*
 * Acts as an info hub. Two buttons get the same two-line HTML labels as the about screen, with
 * both halves taken from string resources. The click methods open web pages, the in-app about
 * screen or the store listing. The up arrow and the back key both just finish the activity.
 */
package com.rensavik.sfbrowserl.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button

import com.rensavik.sfbrowserl.R

class AboutBridgeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.activity_settings_about_bridge)

        // A missing action bar makes !! throw; the catch logs it so the screen still opens and its
        // labels are still set.
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.browser_info_title)
        } catch (e: Exception) {
            Log.d("set action bar: ", "" + e)
        }

        val faq      = "<font color='#000000'>" + resources.getString(R.string.faq) + "</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + resources.getString(R.string.sub_faq) + "</font>" + " </medium>"
        val about    = "<font color='#000000'>" + resources.getString(R.string.about) + "</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + resources.getString(R.string.sub_about) + "</font>" + " </medium>"

        val aboutButton = findViewById<Button>(R.id.about_btn)
        aboutButton.text = Html.fromHtml(about)

        val faqButton = findViewById<Button>(R.id.faq)
        faqButton.text = Html.fromHtml(faq)
    }

    //*********************************************
    // Action bar (back button)
    //*********************************************

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true for home marks the event as consumed; all other items fall back to the
        // superclass.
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

    /**********************************************
     * FAQ
     */
    fun faqClicked(v: View) {
        // The FAQ and privacy pages open in whichever app handles web links.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.vendor.example/help/sf-browser/")
        startActivity(intent)
    }

    /**********************************************
     * PrivacyPolicy
     */
    fun legalPrivacyClicked(v: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.vendor.example/sf-browser/privacy/")
        startActivity(intent)
    }

    /**********************************************
     * About
     */
    fun aboutClicked(v: View) {
        // An explicit Intent keeps AboutActivity inside the app, stacked on this screen, so
        // leaving it returns here.
        val intent = Intent(this@AboutBridgeActivity, AboutActivity::class.java)
        startActivity(intent)
    }

    /**********************************************
     * Rate
     */
    fun rateClicked(v: View) {
        // This is the same store link the about screen's update check uses. It throws
        // ActivityNotFoundException if no app handles the market scheme.
        val uri = "market://details?id=com.example.sfbrowserl"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(uri)
        startActivity(intent)
    }
}
