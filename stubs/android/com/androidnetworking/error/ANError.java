/*
 * Stand-in for the Fast Android Networking client (see AndroidNetworking): a failed request.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode) {
        super("HTTP status " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * The HTTP status of the answer, 0 when no answer came.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
