package com.rensavik.sfbrowserl

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Suggestions for the home search bar: the titles and URLs of the stored history, narrowed by the
 * adapter's own filter as the user types.
 */
class SuggestionAdapter(context: Context, resource: Int) :
        ArrayAdapter<String>(context, resource, HistoryStoreImpl().let { it.historyTitles + it.historyUrls })
