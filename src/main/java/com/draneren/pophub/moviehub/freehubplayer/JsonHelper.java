/*
 * Static helper that checks one key of an org.json object.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * True only when the key is present, is not JSON null, and its string form is non-empty. A
     * lookup error is logged and counts as false.
     */
    public static boolean hasNonEmptyString(JSONObject obj, String key) {
        try {
            if (obj.has(key) && !obj.isNull(key)) {
                final String value = obj.getString(key);
                return !value.isEmpty();
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

}
