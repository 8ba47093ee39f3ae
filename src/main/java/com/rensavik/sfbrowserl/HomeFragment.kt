/*
 * Builds the browser's start page: a collapsing app bar whose search card narrows as the page
 * scrolls, a search field, recent history and bookmark lists, a settings button and eight
 * speed-dial tiles. Every way of choosing a destination ends the same way: typing, the search
 * button, a history or bookmark row, or a tile sends a local broadcast with action FUN_EXTRA and
 * the text under the extra SentBroadcast. onCreateView must run first, because it sets the
 * activity and quick-links manager that onViewCreated dereferences. Speed-dial icons arrive
 * through the FaviconCallback methods, which write into the shared urls list and the tile views
 * that onViewCreated looks up.
 */
package com.rensavik.sfbrowserl

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.rensavik.sfbrowserl.settings.SettingsActivity
import com.rensavik.sfbrowserl.speed_dial.FaviconCallback
import com.rensavik.sfbrowserl.speed_dial.FaviconLoadTask
import com.rensavik.sfbrowserl.speed_dial.QuickLinksManager
import com.rensavik.sfbrowserl.speed_dial.SpeedDialItem
import com.rensavik.sfbrowserl.speed_dial.TextDrawable

/**
 * Implements FaviconCallback so the quick-links manager and FaviconLoadTask can hand results back
 * to onQuickLinksLoaded and onIconLoaded.
 */
class HomeFragment : Fragment(), FaviconCallback
{
    // Set in onCreateView and cleared in onDetach. Every use goes through !!, so it may only be
    // read between those two calls.
    private var activity: Activity? = null
    // Created in onCreateView with the activity. onViewCreated and bindSpeedDials dereference it
    // with !!, so they fail once onDetach has set it to null.
    private var speedDialManager: QuickLinksManager? = null

    // Tile icon views for slots 0 to 7, assigned in onViewCreated. onIconLoaded writes into them
    // with !!, so no favicon callback may reach it before that assignment.
    private var speedDial1Icon : ImageView? = null
    private var speedDial2Icon : ImageView? = null
    private var speedDial3Icon : ImageView? = null
    private var speedDial4Icon : ImageView? = null
    private var speedDial5Icon : ImageView? = null
    private var speedDial6Icon : ImageView? = null
    private var speedDial7Icon : ImageView? = null
    private var speedDial8Icon : ImageView? = null

    // Tile title views, in the same slot order as the icons. bindSpeedDials and onIconLoaded both
    // set their text.
    private var speedDial1Title : TextView? = null
    private var speedDial2Title : TextView? = null
    private var speedDial3Title : TextView? = null
    private var speedDial4Title : TextView? = null
    private var speedDial5Title : TextView? = null
    private var speedDial6Title : TextView? = null
    private var speedDial7Title : TextView? = null
    private var speedDial8Title : TextView? = null

    // Source of the recent history and bookmark lists, each read as a flat list of string pairs.
    // The popup menu also calls clearHistory on it.
    private val history: HistoryStore = HistoryStoreImpl()
    // Holds one url per speed-dial slot, indexed by slot position. bindSpeedDials refills it with
    // eight entries, onIconLoaded overwrites a single slot, and speedDialClickListener reads it at
    // click time.
    private var urls = ArrayList<String>()

    override fun onDetach() {
        super.onDetach()
        // Release references to avoid leaking the activity
        activity = null
        speedDialManager = null
    }

    // Handles the result of the settings screen started below with the same request code. Only a
    // RESULT_OK reply whose SpeedDialActivity extra is true rebinds the tiles.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data is dereferenced with !!, so a RESULT_OK result for the editor's request code must
        // carry an Intent.
        if (requestCode == MainActivity.activityResultCodes!![0] && resultCode == Activity.RESULT_OK && data!!.getBooleanExtra("SpeedDialActivity", false))
        {
            bindSpeedDials()
            // ReloadBoom goes out under the same action and extra key as typed text and urls, so a
            // receiver can tell it apart only by the string value.
            val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", "ReloadBoom")
            LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra)
        }
    }

    // Sets up the two fields that onViewCreated depends on. The layout is inflated without being
    // attached, which leaves adding it to the container to the fragment framework.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        activity = getActivity()
        speedDialManager = QuickLinksManager(activity, false)
        return inflater.inflate(R.layout.homepage, container, false)
    }

    @SuppressLint("InflateParams", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The fragment itself is passed as the callback, so loaded links come back through
        // onQuickLinksLoaded. That method starts favicon loads, which end in onIconLoaded.
        speedDialManager!!.fetchQuickLinks(this, true)

        // These views are looked up through the activity rather than the fragment's view, so their
        // ids must already be reachable in the activity's hierarchy at this point.
        speedDial1Title = activity!!.findViewById(R.id.speed_dial1_tv)
        speedDial2Title = activity!!.findViewById(R.id.speed_dial2_tv)
        speedDial3Title = activity!!.findViewById(R.id.speed_dial3_tv)
        speedDial4Title = activity!!.findViewById(R.id.speed_dial4_tv)
        speedDial5Title = activity!!.findViewById(R.id.speed_dial5_tv)
        speedDial6Title = activity!!.findViewById(R.id.speed_dial6_tv)
        speedDial7Title = activity!!.findViewById(R.id.speed_dial7_tv)
        speedDial8Title = activity!!.findViewById(R.id.speed_dial8_tv)

        speedDial1Icon = activity!!.findViewById(R.id.speed_dial1)
        speedDial2Icon = activity!!.findViewById(R.id.speed_dial2)
        speedDial3Icon = activity!!.findViewById(R.id.speed_dial3)
        speedDial4Icon = activity!!.findViewById(R.id.speed_dial4)
        speedDial5Icon = activity!!.findViewById(R.id.speed_dial5)
        speedDial6Icon = activity!!.findViewById(R.id.speed_dial6)
        speedDial7Icon = activity!!.findViewById(R.id.speed_dial7)
        speedDial8Icon = activity!!.findViewById(R.id.speed_dial8)

        // Animated resize of cardview's margin
        val app_bar_layout: AppBarLayout = view.findViewById(R.id.homepage_appbarlayout)
        val cardView: CardView = view.findViewById(R.id.homepage_cardview)
        // The cast requires the card's parent to use Toolbar.LayoutParams. The card's starting
        // left and top margins are captured once and become the listener's full-size values.
        val cardViewParams = cardView.layoutParams as Toolbar.LayoutParams
        val leftMarginSpace = cardViewParams.leftMargin
        val topMarginSpace = cardViewParams.topMargin
        app_bar_layout.addOnOffsetChangedListener(AppBarOffsetListener(leftMarginSpace, cardViewParams, topMarginSpace, cardView))

        // Update app bar layout on touch of searchbar
        val searchBar: AutoCompleteTextView = view.findViewById(R.id.homepage_searchbar)
        // AppBarTouchListener collapses the app bar on any touch of the field and then lets the
        // touch through.
        searchBar.setOnTouchListener(AppBarTouchListener(app_bar_layout))
        searchBar.setOnKeyListener(SearchKeyListener(searchBar))

        // AutoCompleteTextview
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) searchBar.setAdapter(SuggestionAdapter(InheritApplication.getContext(), android.R.layout.simple_list_item_1))

        // Send the search text when the search button is clicked
        val searchBtn: Button = view.findViewById(R.id.homepage_search_btn)
        searchBtn.setOnClickListener(SearchClickListener(searchBar))

        // Settings button
        val settingsBtn: Button = view.findViewById(R.id.homepage_settings_btn)
        settingsBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?)
            {
                val intent = Intent(activity, SettingsActivity::class.java)
                // The request code comes from the first entry of MainActivity.activityResultCodes,
                // which must be non-null.
                startActivityForResult(intent, MainActivity.activityResultCodes!![0])
            }
        })

        // Dynamically load in history / bookmarks
        val historyContainer = view.findViewById<LinearLayout>(R.id.recent_history_container)
        val bookmarkContainer = view.findViewById<LinearLayout>(R.id.recent_bookmarks_container)
        // Both lists are flat: each row uses two consecutive entries, as the loops and click
        // listeners below read them.
        val recentHistory = history.getRecentHistory()
        val recentBookmarks = history.getRecentBookmarks()

        // A single listener object serves all rows of its container and finds the clicked row by
        // child index. Rows must therefore stay in the order they were added, and no other view
        // may come before them.
        val historyClickListener = HistoryClickListener(historyContainer, recentHistory)
        val bookmarkClickListener = BookmarkClickListener(bookmarkContainer, recentBookmarks)

        if (recentHistory.size >= 1)
        {
            // The list is read in pairs, recentHistory[i] and recentHistory[i + 1], so it must hold
            // an even number of entries.
            for (i in 0 until recentHistory.size step 2)
            {
                // Inflated with a null parent and then added, so the row's root layout attributes
                // from XML are not applied. The InflateParams suppression on this method covers
                // these calls.
                val recentUrl = activity!!.getLayoutInflater().inflate(R.layout.child_latest_history, null) as LinearLayout
                historyContainer.addView(recentUrl)
                // A history row sends the entry at i + 1, which is also the text shown in its
                // child 1.
                recentUrl.setOnClickListener(historyClickListener)
                (recentUrl.getChildAt(0) as TextView).setText(recentHistory[i])
                (recentUrl.getChildAt(1) as TextView).setText(recentHistory[i + 1])
            }
        }
        else
        {
            // Show a placeholder when there is nothing to list
            val res = getResources()
            // Converts 15 dp to pixels for the current density. For example, at density 2.0 this
            // gives 30 px, so the left margin is 30 px and the height is 60 px.
            val scaledDpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, res.displayMetrics)
            val recentUrl = TextView(activity)
            var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(Math.round(scaledDpi), 0, 0, 0)
            params.height = Math.round(scaledDpi * 2)
            recentUrl.setLayoutParams(params)
            recentUrl.setTextSize(14f)
            recentUrl.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL))
            recentUrl.setGravity(Gravity.CENTER_VERTICAL)
            recentUrl.setText(getResources().getString(R.string.nothing_to_show))
            recentUrl.setTextColor(getResources().getColor(android.R.color.black))
            historyContainer.addView(recentUrl)
        }

        if (recentBookmarks.size > 0)
        {
            // Also read in pairs, with the order swapped: child 0 shows recentBookmarks[i + 1] and
            // child 1 shows recentBookmarks[i]. This matches BookmarkClickListener, which sends the
            // even index.
            for (i in 0 until recentBookmarks.size step 2)
            {
                val recentBookmark = activity!!.getLayoutInflater().inflate(R.layout.child_latest_bookmarks, null) as LinearLayout
                bookmarkContainer.addView(recentBookmark)
                // The row sends recentBookmarks[i], the same entry shown in its child 1. History
                // rows follow the same pattern.
                recentBookmark.setOnClickListener(bookmarkClickListener)
                (recentBookmark.getChildAt(0) as TextView).setText(recentBookmarks[i + 1])
                (recentBookmark.getChildAt(1) as TextView).setText(recentBookmarks[i])
            }
        }
        else
        {
            // Show a placeholder when there is nothing to list
            val res = getResources()
            val scaledDpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, res.displayMetrics)
            val recentUrl = TextView(activity)
            var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(Math.round(scaledDpi), 0, 0, 0)
            params.height = Math.round(scaledDpi * 2)
            recentUrl.setLayoutParams(params)
            recentUrl.setTextSize(14f)
            recentUrl.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL))
            recentUrl.setGravity(Gravity.CENTER_VERTICAL)
            recentUrl.setText(getResources().getString(R.string.nothing_to_show))
            recentUrl.setTextColor(getResources().getColor(android.R.color.black))
            bookmarkContainer.addView(recentUrl)
        }

        // Runs after the tile views were found above, because bindSpeedDials dereferences them
        // with !!.
        bindSpeedDials()

        // Clear history btn
        val clearButton: Button = activity!!.findViewById(R.id.clear_history_btn)
        clearButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?)
            {
                // The menu is built again on each click. Any item of homepage_menu clears the
                // history, since the handler does not check which item was picked.
                val popupMenu = PopupMenu(activity, clearButton)
                popupMenu.getMenuInflater().inflate(R.menu.homepage_menu, popupMenu.getMenu())
                popupMenu.show()

                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean
                    {
                        // Clear history box
                        history.clearHistory()
                        // Removes every history row. The placeholder added next has no click
                        // listener, so tapping it sends nothing.
                        historyContainer.removeAllViews()

                        val res = getResources()
                        val scaledDpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, res.displayMetrics)
                        val recentUrl = TextView(activity) // Display empty text
                        var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        params.setMargins(Math.round(scaledDpi), 0, 0, 0)
                        params.height = Math.round(scaledDpi * 2)
                        recentUrl.setLayoutParams(params)
                        recentUrl.setTextSize(14f)
                        recentUrl.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL))
                        recentUrl.setGravity(Gravity.CENTER_VERTICAL)
                        recentUrl.setText(getResources().getString(R.string.nothing_to_show))
                        // Unlike the placeholders built in onViewCreated, this one sets no text
                        // color.
                        historyContainer.addView(recentUrl)

                        // Returning true reports the menu click as handled.
                        return true
                    }
                })
            }
        })
    }

    // Requires at least eight sites. Unlike bindSpeedDials, it starts a favicon load for every
    // site with an image url, whether or not the site is user-defined.
    override fun onQuickLinksLoaded(speedDialSites: ArrayList<SpeedDialItem>)
    {
        // Load icons
        for (i in 0..7) if (speedDialSites[i].hasImageUrl()) FaviconLoadTask(speedDialSites[i].imageUrl, this@HomeFragment, speedDialSites[i]).execute()
    }

    override fun onIconLoaded(drawable: Drawable?, speedDial: SpeedDialItem)
    {
        // invalid bitmap, do not show
        if (drawable == null) return

        // urls must already contain index position. For example, position 3 needs at least four
        // entries.
        urls[speedDial.position] = speedDial.url
        // Positions 0 to 6 map to their own tile. Position 7 and any other value fall through to
        // the eighth tile.
        when(speedDial.position)
        {
            0 -> { speedDial1Title!!.setText(speedDial.title); speedDial1Icon!!.setBackgroundDrawable(drawable) }
            1 -> { speedDial2Title!!.setText(speedDial.title); speedDial2Icon!!.setBackgroundDrawable(drawable) }
            2 -> { speedDial3Title!!.setText(speedDial.title); speedDial3Icon!!.setBackgroundDrawable(drawable) }
            3 -> { speedDial4Title!!.setText(speedDial.title); speedDial4Icon!!.setBackgroundDrawable(drawable) }
            4 -> { speedDial5Title!!.setText(speedDial.title); speedDial5Icon!!.setBackgroundDrawable(drawable) }
            5 -> { speedDial6Title!!.setText(speedDial.title); speedDial6Icon!!.setBackgroundDrawable(drawable) }
            6 -> { speedDial7Title!!.setText(speedDial.title); speedDial7Icon!!.setBackgroundDrawable(drawable) }
            else -> { speedDial8Title!!.setText(speedDial.title); speedDial8Icon!!.setBackgroundDrawable(drawable) }
        }
    }

    // Fills all eight tiles from the manager's current quick links, so it needs at least eight of
    // them. It is called from onViewCreated and after a successful settings result.
    private fun bindSpeedDials()
    {
        // Load quicklinks
        val quickLinks = speedDialManager!!.getQuickLinks()

        // A rebind starts over, so a slot whose favicon fails to load does not keep its old url
        urls.clear()
        // Load all the quicklinks
        for (i in 0..7)
        {
            // Added before onIconLoaded can run for this slot, so the urls write there finds the
            // index already in place.
            urls.add(quickLinks[i].url)

            // Fetch the favicon for non user-defined links with an image, otherwise draw the first letter of the title
            if (quickLinks[i].userDefined == false && quickLinks[i].hasImageUrl())
            {
                // The loaded drawable is delivered to onIconLoaded together with this item. A null
                // drawable leaves the tile's icon and its urls entry as this method set them.
                FaviconLoadTask(quickLinks[i].imageUrl, this@HomeFragment, quickLinks[i]).execute()
            }
            else
            {
                // Needs a non-empty title and a color string that Color.parseColor accepts, such
                // as #RRGGBB; otherwise these calls throw.
                val drawableText = Character.toString(quickLinks[i].title.get(0))
                val color = Color.parseColor(quickLinks[i].color)
                val icon = TextDrawable.getInstance().createDrawable(drawableText, color)
                // Called directly with the letter drawable, so these tiles are filled at once
                // through the same path as loaded favicons.
                onIconLoaded(icon, quickLinks[i])
            }
        }

        // Bind titles and click listeners
        speedDial1Title!!.setText(quickLinks[0].title)
        speedDial2Title!!.setText(quickLinks[1].title)
        speedDial3Title!!.setText(quickLinks[2].title)
        speedDial4Title!!.setText(quickLinks[3].title)
        speedDial5Title!!.setText(quickLinks[4].title)
        speedDial6Title!!.setText(quickLinks[5].title)
        speedDial7Title!!.setText(quickLinks[6].title)
        speedDial8Title!!.setText(quickLinks[7].title)

        // One listener serves all tiles and picks the slot by view id.
        speedDial1Icon!!.setOnClickListener(speedDialClickListener)
        speedDial2Icon!!.setOnClickListener(speedDialClickListener)
        speedDial3Icon!!.setOnClickListener(speedDialClickListener)
        speedDial4Icon!!.setOnClickListener(speedDialClickListener)
        speedDial5Icon!!.setOnClickListener(speedDialClickListener)
        speedDial6Icon!!.setOnClickListener(speedDialClickListener)
        speedDial7Icon!!.setOnClickListener(speedDialClickListener)
        speedDial8Icon!!.setOnClickListener(speedDialClickListener)
    }

    // Narrows the search card's side margins as the app bar collapses, from the captured left
    // margin down to zero over the first 120 px of scroll. It changes the shared params object and
    // reapplies it on every offset change.
    private class AppBarOffsetListener(private val leftMarginSpace: Int,
                                       private val cardViewParams: Toolbar.LayoutParams,
                                       private val topMarginSpace: Int,
                                       private val cardView: CardView) : AppBarLayout.OnOffsetChangedListener
    {
        override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int)
        {
            // Offset 0, the fully expanded state, is skipped. By then a small offset such as -1
            // with leftMarginSpace 40 has already rounded currentSpace to 0 and restored the
            // margin to 40.
            if (verticalOffset < 0)
            {
                try
                {
                    // Formula for linear scaling: (currentSpace = leftMarginSpace * (verticalOffset / maximumScrollRange)
                    val verticalOffsetAbs = Math.abs(verticalOffset)
                    // Worked example: with leftMarginSpace 40 and verticalOffset -60, currentSpace
                    // is round(40 * 60 / 120) = 20, so each side margin becomes 20. At an offset
                    // of -120 the side margins reach 0, and they stay 0 beyond it.
                    val currentSpace = Math.round( leftMarginSpace * (verticalOffsetAbs / 120f) )
                    val sides_Margin = Math.max(leftMarginSpace - currentSpace, 0)
                    // setMarginStart and setMarginEnd exist from API 17, the first level above
                    // JELLY_BEAN. Older devices set all four margins instead, reusing the captured
                    // top margin.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                    {
                        cardViewParams.setMarginStart(sides_Margin)
                        cardViewParams.setMarginEnd(sides_Margin)
                    }
                    else
                    {
                        cardViewParams.setMargins(sides_Margin, topMarginSpace, sides_Margin, 0)
                    }
                    cardView.setLayoutParams(cardViewParams)
                    cardView.requestLayout()
                }
                catch (ignored: Exception) {}
            }
        }

    }

    private class AppBarTouchListener(private val appBarLayout: AppBarLayout) : View.OnTouchListener
    {
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean
        {
            appBarLayout.setExpanded(false) // Closes the app bar
            // Returning false leaves the touch unconsumed, so the field still handles it itself.
            return false
        }
    }

    private class SearchKeyListener(private val searchBar: AutoCompleteTextView) : View.OnKeyListener
    {
        // A null KeyEvent throws at the !!. Key-up events and all other keys fall through without
        // sending anything.
        override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean
        {
            // Start browsing on the enter key, once per press (its down event)
            if (keyEvent!!.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            {
                // Pass the typed text on in a broadcast
                val url = searchBar.getText().toString()
                // The raw field text is sent as it is, whether it holds a url or search words.
                // Nothing here checks it or skips empty text.
                val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", url)
                LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra)
            }
            return false // Don't consume the key event
        }
    }

    private class SearchClickListener(private val searchBar: AutoCompleteTextView) : View.OnClickListener
    {
        // Sends the same broadcast as the enter key, here on each click of the search button.
        override fun onClick(view: View?)
        {
            // Send the typed text and start browsing
            val url = searchBar.getText().toString()
            val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", url)
            LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra)
        }
    }

    // Keeps the same list the rows were built from, so each row's child index maps back to the
    // entries it displays.
    private class BookmarkClickListener(private val container: LinearLayout, private val bookmarks: List<String>) : View.OnClickListener
    {
        override fun onClick(view: View?)
        {
            // Each bookmark row uses two consecutive entries of the list. For row n, the entry at
            // 2n is sent, and 2n+1 is the text in the row's first child. For example, row 1 sends
            // bookmarks[2].
            var index = container.indexOfChild(view) * 2
            val url = bookmarks[index]
            val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", url)
            LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra)
        }
    }

    // Uses the same scheme as BookmarkClickListener but sends the odd entry: row n sends
    // history[2n + 1]. For example, row 1 sends history[3], the text in that row's second child.
    private class HistoryClickListener(private val container: LinearLayout, private val history: List<String>) : View.OnClickListener
    {
        override fun onClick(view: View?)
        {
            var index = container.indexOfChild(view) * 2
            val url = history[index + 1]
            val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", url)
            LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra)
        }
    }

    // Reads urls at click time, so a tile sends the url most recently stored for its slot. Clicks
    // on views with any other id send nothing.
    private val speedDialClickListener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id)
        {   // When you click it, open it up!
            // Each branch sends urls[slot], which throws if urls holds fewer entries than that
            // slot needs.
            R.id.speed_dial1 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[0]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
            R.id.speed_dial2 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[1]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
            R.id.speed_dial3 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[2]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
            R.id.speed_dial4 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[3]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
            R.id.speed_dial5 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[4]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
            R.id.speed_dial6 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[5]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
            R.id.speed_dial7 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[6]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
            R.id.speed_dial8 -> { run { val home_extra = Intent("FUN_EXTRA").putExtra("SentBroadcast", urls[7]); LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(home_extra) } }
        }
    }

    // Only calls through to the superclass. The tile view fields keep their references until the
    // next onViewCreated reassigns them.
    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
