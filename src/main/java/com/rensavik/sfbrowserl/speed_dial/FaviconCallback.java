/*
 * Receives results from the favicon loader and the quick-links fetch, both delivered on the UI
 * thread.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public interface FaviconCallback
{
    void onIconLoaded(Drawable drawable, SpeedDialItem item);
    void onQuickLinksLoaded(ArrayList<SpeedDialItem> list);
}
