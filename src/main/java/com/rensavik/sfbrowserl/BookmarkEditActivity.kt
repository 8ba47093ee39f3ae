package com.rensavik.sfbrowserl

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

/**
 * Edits the single bookmark identified by the "url" extra.
 */
class BookmarkEditActivity : AppCompatActivity() {
    private var database = BrowserDatabaseHelper()
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.SideActivityTheme)
        setContentView(R.layout.acitivty_bookmark_edit)

        //get bookmarked url
        // Throws if the activity was started without extras.
        url = intent.extras!!.getString("url")

        val name = database.getBookmarkTitle(url)

        //sets up the action bar
        try {
            // Any failure while setting up the action bar is swallowed, so the form still loads.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#FFFFFF")))
            supportActionBar!!.setTitle(R.string.edit_bookmark)
        } catch (e:Exception){}

        val et = findViewById<EditText>(R.id.bookmarkNameET)
        et.text = SpannableStringBuilder(name)

        val urlEt = findViewById<EditText>(R.id.bookmarkURLET)
        urlEt.text = SpannableStringBuilder(url)

        //sets the buttons on click
        val doneBtn = findViewById<Button>(R.id.bookmarkDoneBtn)
        doneBtn.setOnClickListener { _ ->
            //replaces bookmark with a new entry
            val newName = et.text.toString()
            val newUrl = urlEt.text.toString()
            // The edit is done as remove-then-add, and only if something changed. When only the
            // name differs, both entries share the url, so the old entry has to go first.
            if (name != newName || url != newUrl) {
                database.removeBookmark(url)
                database.addBookmark(newUrl, newName)
                Toast.makeText(applicationContext, resources.getString(R.string.saved), Toast.LENGTH_SHORT).show()
            }
            closeActivity()
        }

        val cancelBtn = findViewById<Button>(R.id.bookmarkCancelBtn)
        cancelBtn.setOnClickListener { closeActivity() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mainmenu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> closeActivity()
            R.id.action_delete -> {
                // Deletes by the url the screen opened with, not by the edited field.
                database.removeBookmark(url)
                closeActivity()
            }
        }
        // Reports every item as handled, including ones not matched above.
        return true
    }

    override fun onBackPressed() {
        closeActivity()
    }

    private fun closeActivity(){
        finish()
    }
}
