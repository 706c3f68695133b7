/*
 * Serializable title and url pair passed in an Intent extra.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import java.io.Serializable;

public class PlayStream implements Serializable {
    public String title;
    public String url;
}
