/*
 * Stand-in for the Fast Android Networking client, which no registry here serves: only the calls
 * the app makes. A request is a real GET (java.net) whose answer comes on the main thread.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
