/*
 * Shows the app's about screen. Each Button gets a two-line label built as an HTML string, with a
 * black title over a grey detail line, which Html.fromHtml turns into styled text. onCreate sets
 * the theme, inflates the layout, sets up the action bar and fills the labels. The public methods
 * take a View, the form a layout's onClick attribute accepts, and each one hands off to another
 * app through an Intent. The up arrow and the hardware back key both end in finish().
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

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the inflated views pick up this theme's attributes.
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.activity_about)

        // Every label follows one pattern: the black part is a string resource, and the grey part
        // after the line break is a fixed detail. Changing a label therefore means editing both
        // halves here. The grey detail here is the same recipient that contactClicked uses.
        val contact =     "<font color='#000000'>" + resources.getString(R.string.contact) + "</font>"  + "<br/><medium>" + " <font color='#A4A4A4'>" + "contact@vendor.example" + "</font>" + " </medium>"
        val version =     "<font color='#000000'>" + resources.getString(R.string.version) + "</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + "12.0.2115.31" + "</font>" + " </medium>"
        val appintro =    "<font color='#000000'>" + resources.getString(R.string.appintro) + "</font>"+ "<br/><medium>" + " <font color='#A4A4A4'>" + "Apache License 2.0" + "</font>" + " </medium>"
        val easyper =   "<font color='#000000'>" + resources.getString(R.string.easy_permissions) + "</font>"+ "<br/><medium>" + " <font color='#A4A4A4'>" + "Apache License 2.0" + "</font>" + " </medium>"
        val boombtn =     "<font color='#000000'>" + resources.getString(R.string.boom_menu) + "</font>"+ "<br/><medium>" + " <font color='#A4A4A4'>" + "Unlicense" + "</font>" + " </medium>"
        // This label is reversed from the ones above: the title is the fixed word GitHub and the
        // grey line comes from a string resource.
        val github =      "<font color='#000000'>" + "GitHub" + "</font>"+ "<br/><medium>" + " <font color='#A4A4A4'>" + resources.getString(R.string.github) + "</font>" + " </medium>"

        // supportActionBar is null when the theme has no action bar. The !! then throws, the
        // exception is logged, and the screen still loads without the up arrow.
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.about)
        } catch (e: Exception) {
            Log.d("set action bar: ", "" + e)
        }

        val contactButton = findViewById< Button>(R.id.contact)
        contactButton.text = Html.fromHtml(contact)

        val versionButton = findViewById<Button>(R.id.version_info)
        versionButton.text    = Html.fromHtml(version)

        val appIntroButton = findViewById<Button>(R.id.appintroinfo)
        appIntroButton.text    = Html.fromHtml(appintro)

        val easyPermissionsButton = findViewById<Button>(R.id.easy_permissions_info)
        easyPermissionsButton.text    = Html.fromHtml(easyper)

        val boomMenuButton = findViewById<Button>(R.id.boombtninfo)
        boomMenuButton.text    = Html.fromHtml(boombtn)

        val githubTextView = findViewById<Button>(R.id.github_button)
        githubTextView.text = Html.fromHtml(github)

        // okio
        val okioButton = findViewById<Button>(R.id.okioBtn)
        // The Okio and OkHttp labels are written inline with fixed titles rather than built from
        // string resources.
        okioButton.text    = Html.fromHtml("<font color='#000000'>Okio</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + "Apache License 2.0" + "</font>" + " </medium>")


        // OkHttp
        val okHttpButton = findViewById<Button>(R.id.okhttpBtn)
        okHttpButton.text    = Html.fromHtml("<font color='#000000'>OkHttp</font>" + "<br/><medium>" + " <font color='#A4A4A4'>" + "Apache License 2.0" + "</font>" + " </medium>")
    }

    //*********************************************
    // Action bar (back button)
    //*********************************************

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home (up) item is handled. After finish() is called, the method still returns
        // whatever the superclass returns.
        when (item.itemId) {
            android.R.id.home -> finishActivity()

            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onBackPressed() // on hardware back button
    {
        finishActivity()
    }

    private fun finishActivity() {
        finish()// finish this activity
    }

    /***********************************************
     * Contact
     */
    fun contactClicked(v: View) {
        // ACTION_SEND with text/plain, plus EXTRA_EMAIL as an array, pre-fills the recipient and
        // subject. createChooser makes the user pick a sending app each time instead of using a
        // default.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@vendor.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Super Fast Browser")
        startActivity(Intent.createChooser(intent, "Send mail..."))
    }

    /***********************************************
     * apacheOnClick
     */
    fun apacheOnClick(v: View) {
        // Shared by every label under the Apache License 2.0; it opens the license page in
        // whichever app handles web links.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.apache.org/licenses/LICENSE-2.0.html")
        startActivity(intent)
    }

    /**********************************************
     * unlicenseOnClick
     */
    fun unlicenseOnClick(v: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("http://unlicense.org/")
        startActivity(intent)
    }

    /**********************************************
     * open wiki on github
     */
    fun githubClicked(v: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://github.com/example-user/Super-Fast-Browser/wiki")
        startActivity(intent)
    }

    /**********************************************
     * facebookClicked
     */
    fun facebookClicked(v: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.facebook.com/ExampleVendor/")
        startActivity(intent)
    }

    /**********************************************
     * checkForUpdates
     */
    fun checkForUpdates(v: View) {
        // The market scheme resolves only when a store app is installed. Without one,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        val uri = "market://details?id=com.example.sfbrowserl"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(uri)
        startActivity(intent)
    }
}
