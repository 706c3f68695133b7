/*
 * Gson model for a JSON reply, filled from its url and msg keys.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("msg")
    public String message;
}
