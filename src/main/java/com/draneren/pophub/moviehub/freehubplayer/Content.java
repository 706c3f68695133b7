/*
 * Gson model of one content entry with title, numeric type, icon and url, stored and read back by
 * AppPrefs.getContents.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Content {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("type")
    @Expose
    public Integer type;
    @SerializedName("icon")
    @Expose
    public String icon;
    @SerializedName("url")
    @Expose
    public String url;

}
