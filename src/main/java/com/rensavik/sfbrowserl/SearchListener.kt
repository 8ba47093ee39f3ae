package com.rensavik.sfbrowserl

import android.widget.SearchView

// Filters the history list as the user types.
internal class SearchListener(private val historyAdapter: HistoryAdapter) : SearchView.OnQueryTextListener {
    /**
     * Returns true to mark the change handled; the Filter applies the query asynchronously.
     */
    override fun onQueryTextChange(query: String) = true.also {
        historyAdapter.filter.filter(query)
    }

    /**
     * Returning false leaves submit to SearchView's default action.
     */
    override fun onQueryTextSubmit(query: String) = false
}
