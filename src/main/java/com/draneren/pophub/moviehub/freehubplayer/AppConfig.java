/*
 * Gson data model for a configuration payload: a hosted block plus lists of content and category
 * entries, which AppPrefs.saveConfig stores as JSON strings.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppConfig {

    @SerializedName("hosted")
    @Expose
    public HostedConfig hosted;
    @SerializedName("content")
    @Expose
    public List<Content> content = null;
    @SerializedName("category")
    @Expose
    public List<Category> category = null;

}
