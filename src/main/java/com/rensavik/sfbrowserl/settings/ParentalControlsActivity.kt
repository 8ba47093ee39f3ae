package com.rensavik.sfbrowserl.settings

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.rensavik.sfbrowserl.HistoryStoreImpl
import com.rensavik.sfbrowserl.MainActivity
import com.rensavik.sfbrowserl.R

class ParentalControlsActivity : AppCompatActivity() {

    private val dataStore = HistoryStoreImpl()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.activity_settings_parental)

        //CONFIGURE THE TOOLBAR
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.settings_parental)

        } catch (e: Exception) {
            Log.d("set action bar: ", e.toString() + "")
        }

    }

    /**
     * The clicked view is the button inside a row. Its parent is the row, and the row's parent is
     * the list container. Child 0 of the row is the TextView that holds the URL.
     */
    private val unblockListener = View.OnClickListener { view ->

        val currentChild = view.parent as View
        val parentView = currentChild.parent as LinearLayout
        val childIndex = parentView.indexOfChild(currentChild)
        val removeChild = currentChild as LinearLayout
        val url = removeChild.getChildAt(0) as TextView

        val urlString = url.text.toString()

        // The row is removed from the screen before the store is updated with its URL.
        parentView.removeViewAt(childIndex)

        dataStore.removeBlockedSite(urlString)
    }

    @SuppressLint("InflateParams")
    fun blockSiteClicked(v: View) {

        val blockedSitesDialog = Dialog(this, R.style.Theme_AppCompat_Light_Dialog)

        //Set up the dialog
        blockedSitesDialog.setContentView(R.layout.dialog_blocked_sites)
        val window = blockedSitesDialog.window
        window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
        blockedSitesDialog.setCanceledOnTouchOutside(true)
        // lp is a copy of the window attributes. The window changes only when it is assigned back,
        // after show().
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT

        val urlLayout = blockedSitesDialog.findViewById<LinearLayout>(R.id.blocked_urls_container)
        val url = blockedSitesDialog.findViewById<EditText>(R.id.block_url)

        //If the user types a site into the add bar
        val addSiteButton = blockedSitesDialog.findViewById<Button>(R.id.add_block)
        addSiteButton.setOnClickListener {
            var inputUrl = url.text.toString()
            // Empty input is ignored. Text that is not a valid URL is first expanded with guessUrl
            // and then normalised by getDomain. The same normalised string goes to the store
            // and into the new row.
            if (inputUrl.isNotEmpty()) {
                if (!URLUtil.isValidUrl(inputUrl)) {
                    inputUrl = URLUtil.guessUrl(inputUrl)
                }

                val fixedUrl = MainActivity.getDomain(inputUrl)

                dataStore.addBlockedSite(fixedUrl)

                //Reset the edittext
                url.setText("")

                //Inflate site for list
                val layout = this@ParentalControlsActivity.layoutInflater.inflate(R.layout.blocked_site_child, null) as LinearLayout
                val inflatedChildView = layout.getChildAt(0) as TextView //this is text view
                val unblockButton = layout.getChildAt(1) as Button

                //Add the layout to the viewgroup
                urlLayout!!.addView(layout)

                //Set the text
                inflatedChildView.text = fixedUrl
                // New rows share one listener, which finds its row from the clicked view.
                unblockButton.setOnClickListener(unblockListener)
            }


        }

        //Configure Done button
        val doneButton = blockedSitesDialog.findViewById<Button>(R.id.blocked_sites_done)
        doneButton.setOnClickListener { blockedSitesDialog.cancel() }

        //Once the dialog has been shown, populate it with the stored sites
        blockedSitesDialog.setOnShowListener {
            val blockedURLs = dataStore.blockedSites

            for (i in 0 until blockedURLs.size) {
                val layout = this@ParentalControlsActivity.layoutInflater.inflate(R.layout.blocked_site_child, null) as LinearLayout
                val inflatedChildView = layout.getChildAt(0) as TextView //this is text view
                val unblockButton = layout.getChildAt(1) as Button

                //Add the layout to the viewgroup
                urlLayout!!.addView(layout)

                //Set the text
                inflatedChildView.text = blockedURLs[i]
                unblockButton.setOnClickListener(unblockListener)
            }

        }

        //Show the dialog
        blockedSitesDialog.show()
        window.attributes = lp
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home item is consumed here and returns true. All other items go to the superclass.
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
