/*
 * Displays history rows through SimpleAdapter, which binds "Item" and "SubItem" to the two text
 * views.
 */
package com.rensavik.sfbrowserl

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import android.widget.TextView

// List row styling: larger primary text, muted two-line secondary text.
internal class HistoryAdapter(private val history: HistoryActivity, private val items: ArrayList<HashMap<String, Any>>, context: Context,
                              data: List<out MutableMap<String, *>>?, resource: Int, from: Array<out String>, to: IntArray)
    : SimpleAdapter(context, data, resource, from, to)
{
    /**
     * Lets SimpleAdapter bind or rebind the row first, then applies the style on every call, so
     * recycled rows get the same look.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        // Customize the TextView a ListView row displays
        val text1: TextView = view.findViewById(android.R.id.text1)
        text1.textSize = 16.0f
        val text2: TextView = view.findViewById(android.R.id.text2)
        text2.setTextColor(Color.parseColor("#A4A4A4"))
        // Two lines fit the url and its timestamp, and a longer url is cut at the end.
        text2.maxLines = 2
        text2.ellipsize = TextUtils.TruncateAt.END

        return view
    }
}
