/*
 * Keeps app settings in the private SharedPreferences file named after the package, and seeds
 * first-run defaults in the constructor. applyConfig copies selected keys from a JSON object.
 * saveConfig stores the hosted, category and content blocks as Gson JSON strings, and the getters
 * read them back with defaults. All writers share one editor and call apply, which updates the
 * in-memory values at once and writes to disk in the background, so a read right after a write
 * sees the new value.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPrefs {
    private final SharedPreferences prefs;
    /**
     * One editor is created per instance and reused by every writer, so puts left pending by one
     * method are written by whichever apply runs next.
     */
    private final SharedPreferences.Editor editor;

    public AppPrefs(Context context){
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor= prefs.edit();
        // Defaults are put only for absent keys, so building AppPrefs again never resets stored
        // values; rateTime and available start at the time of the first construction.
        if(!prefs.contains("tos")) editor.putInt("tos",0);
        if(!prefs.contains("rateShow")) editor.putBoolean("rateShow",true);
        if(!prefs.contains("rateTime")) editor.putLong("rateTime",System.currentTimeMillis());
        if(!prefs.contains("available")) editor.putLong("available",System.currentTimeMillis());
        editor.apply();
    }

    public void applyConfig(JSONObject object){
        try{
            // A key is written only when its check passes (hasNonEmptyString for the flat ones),
            // so an absent or empty value keeps the stored one.
            if(JsonHelper.hasNonEmptyString(object,"appid"))
                editor.putString("appid",object.getString("appid"));

            if(JsonHelper.hasNonEmptyString(object,"banner"))
                editor.putString("banner",object.getString("banner"));

            if(JsonHelper.hasNonEmptyString(object,"interstitial"))
                editor.putString("interstitial",object.getString("interstitial"));

            // If the value can't be converted to int or boolean, the JSONException jumps to the
            // catch, skipping the later keys and the apply; puts made so far stay pending in the
            // shared editor until some other apply.
            if(JsonHelper.hasNonEmptyString(object,"max"))
                editor.putInt("max",object.getInt("max"));

            if(JsonHelper.hasNonEmptyString(object,"select"))
                editor.putInt("select",object.getInt("select"));

            if(JsonHelper.hasNonEmptyString(object,"download"))
                editor.putBoolean("download",object.getBoolean("download"));

            if(JsonHelper.hasNonEmptyString(object,"pipe"))
                editor.putBoolean("pipe",object.getBoolean("pipe"));

            if(JsonHelper.hasNonEmptyString(object, "apikey"))
                editor.putString("apikey", object.getString("apikey"));

            if(JsonHelper.hasNonEmptyString(object, "domain"))
                editor.putString("domain", object.getString("domain"));

            // "hosted" is the block that saveConfig also stores and getHosted parses, so only a
            // JSON object is written there; a plain string would make getHosted throw.
            if(object.optJSONObject("hosted") != null)
                editor.putString("hosted", object.getString("hosted"));

            if(JsonHelper.hasNonEmptyString(object, "search"))
                editor.putString("search", object.getString("search"));

            // The incoming expire value is only checked for presence and never read. For example,
            // currentTimeMillis of 5,000,000 ms gives 5,000 + 3,600 = 8,600 seconds.
            if(JsonHelper.hasNonEmptyString(object, "auth") && JsonHelper.hasNonEmptyString(object, "expire")) {
                // expiry stored in seconds, one hour from now
                Long tLong = System.currentTimeMillis() / 1000 + 3600;
                // saveAuth calls apply itself, which also writes every key put above it in this
                // call.
                saveAuth(object.getString("auth"), tLong);
            }
            editor.apply();
        }catch (JSONException e){e.printStackTrace();}
    }

    public String getAppId(){
        return prefs.getString("appid","");
    }

    public String getBanner(){
        return prefs.getString("banner","");
    }

    public String getInterstitial(){
        return prefs.getString("interstitial","");
    }

    /**
     * Default of 3 when the config never supplied max.
     */
    public int getMaxCount(){
        return prefs.getInt("max",3);
    }

    /**
     * Default of 2 when the config never supplied select.
     */
    public int getSelect(){
        return prefs.getInt("select",2);
    }

    public int getTos(){
        return prefs.getInt("tos",0);
    }

    /**
     * The fallback only matters if the key was removed, since the constructor seeds it.
     */
    public long getAvailable(){
        return prefs.getLong("available",System.currentTimeMillis());
    }

    public void setAvailable(){
        editor.putLong("available",System.currentTimeMillis());
        editor.apply();
    }

    /**
     * RateAppDialog compares this stamp with the current time to decide when to prompt again.
     */
    public void setRateTime(){
        editor.putLong("rateTime",System.currentTimeMillis());
        editor.apply();
    }

    public long getRateTime(){
        return prefs.getLong("rateTime",System.currentTimeMillis());
    }

	/**
	 * A null argument throws NullPointerException when it is unboxed for putBoolean.
	 */
	public void setRateShow(Boolean rateShow){
		editor.putBoolean("rateShow",rateShow);
		editor.apply();
	}

    public boolean isRateShow() {
        return prefs.getBoolean("rateShow",true);
    }

    public boolean isDownload() {
        return prefs.getBoolean("download",false);
    }

    public boolean isPipe(){
        return prefs.getBoolean("pipe", false);
    }

    public void setTos(int version){
        editor.putInt("tos", version);
        editor.apply();
    }

    /**
     * expire is in seconds, as applyConfig computes it; a null expire throws when it is unboxed.
     */
    public void saveAuth(String auth, Long expire) {
        editor.putString("auth", auth);
        editor.putLong("expire", expire);
        editor.apply();
    }

    /**
     * Gson writes the text null for a null field or list, and the getters parse that back to null.
     */
    public void saveConfig(AppConfig config) {
        editor.putString("hosted", new Gson().toJson(config.hosted));
        editor.putString("category", new Gson().toJson(config.category));
        editor.putString("content", new Gson().toJson(config.content));
        editor.apply();
    }

    /**
     * With nothing stored, the empty default makes Gson return null, so callers get null until
     * saveConfig or applyConfig has stored a hosted block.
     */
    public HostedConfig getHosted() {
        String host = prefs.getString("hosted","");
        return new Gson().fromJson(host, HostedConfig.class);
    }

    /**
     * Returns null when nothing was stored or the stored list was null.
     */
    public Category[] getCategories() {
        String category = prefs.getString("category","");
        return new Gson().fromJson(category, Category[].class);
    }

    public Content[] getContents() {
        String content = prefs.getString("content","");
        return new Gson().fromJson(content, Content[].class);
    }
}
