/*
 * Gson model for one video entry in a JSON array, such as the pages MenuDialog parses in loadMore.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

///
/// video json structure
///
public class VideoItem {
    @Expose
    @SerializedName("rating")
    public String rating;
    @Expose
    @SerializedName("durasi")
    public String duration;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("ur")
    public String url;
    @Expose
    @SerializedName("imgs")
    public String images;
    /**
     * views is read as a JSON number into an int; the other fields are strings.
     */
    @Expose
    @SerializedName("views")
    public int views;
    @Expose
    @SerializedName("type")
    public String category;
}
