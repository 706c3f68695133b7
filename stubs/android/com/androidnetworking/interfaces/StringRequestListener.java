/*
 * Stand-in for the Fast Android Networking client (see AndroidNetworking): the answer of a
 * request, on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
