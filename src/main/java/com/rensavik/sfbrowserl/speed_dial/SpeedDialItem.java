/*
 * Holds one speed-dial tile: title, URL, slot position, color string, optional image URL, and
 * whether the user set it.
 */
package com.rensavik.sfbrowserl.speed_dial;

public class SpeedDialItem
{
    public final String title, url, color;
    public String imageUrl;
    /**
     * Unlike title and url, may change after creation.
     */
    public boolean userDefined;
    public final int position;

    public SpeedDialItem(String title, String url, int position, String color, String image, boolean userDefined)
    {
        this.title = title;
        this.url = url;
        this.position = position;
        this.color = color;
        this.imageUrl = image;
        this.userDefined = userDefined;
    }



    /**
     * Checks only for null.
     */
    public boolean hasImageUrl()
    {
        return imageUrl != null;
    }
}
