/*
 * Gson model of a category entry with a title and url, stored and read back by AppPrefs.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("url")
    @Expose
    public String url;

}
