/*
 * Gson model of the hosted settings block. AppPrefs stores it as JSON and parses it in getHosted,
 * and VideoListAdapter prefixes relative thumbnail paths with imageUrl.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostedConfig {
    @SerializedName("hosted")
    @Expose
    public String hosted;
    @SerializedName("domain")
    @Expose
    public String domain;
    @SerializedName("spacex")
    @Expose
    public String spacex;
    @SerializedName("imageurl")
    @Expose
    public String imageUrl;
    @SerializedName("searchurl")
    @Expose
    public String searchUrl;

}
