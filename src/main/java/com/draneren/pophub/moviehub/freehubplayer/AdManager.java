/*
 * Wraps mobile ads so screens can add banners, preload an interstitial and show it on a random
 * draw. The constructor reads the app id, ad unit ids, a draw number and a draw range from
 * AppPrefs. Ads are switched on only when that app id is non-empty. addBannerAd, loadInterstitial
 * and showInterstitialIfDue do nothing while ads are off or prefs.isPipe() is true. Banners made
 * by addBannerAd are kept in a list so the pause, resume and destroy methods can reach them.
 * showInterstitialIfDue can only show an ad that loadInterstitial (or an earlier draw) has already
 * started loading.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Random;

public class AdManager {

    private final Context context;
    /**
     * Every banner created here, in creation order; destroyBanners empties it.
     */
    private final ArrayList<AdView> bannerAds;
    private InterstitialAd interstitialAd;
    private String interstitialId;
    private String bannerId;
    /**
     * The winning number that each random draw in showInterstitialIfDue is compared against.
     */
    private final int selectedDraw;
    /**
     * Upper bound of the draw range; it must be at least 1, because randomInRange passes it to
     * Random.nextInt.
     */
    private final int maxTrigger;
    /**
     * Stays false when the app id is null or empty, which also leaves interstitialId, bannerId and
     * adRequest null.
     */
    private boolean adsEnabled = false;
    private AdRequest adRequest;
    private final AppPrefs prefs;

    public AdManager(Context context) {

        this.context = context;
        bannerAds = new ArrayList<>();
        prefs = new AppPrefs(context);
        selectedDraw = prefs.getSelect();
        String admobAppId = prefs.getAppId();
        maxTrigger = prefs.getMaxCount();

        if (admobAppId != null && !admobAppId.isEmpty()) {
            adsEnabled = true;
            interstitialId = prefs.getInterstitial();
            bannerId = prefs.getBanner();
            // Initialization and the shared request are set up once here, and every later load
            // reuses the same adRequest.
            MobileAds.initialize(context, admobAppId);
            adRequest = new AdRequest.Builder().build();
        }
    }

    public void addBannerAd(final LinearLayout adLayout) {
        if (adsEnabled) {
            if (!prefs.isPipe()) {
                final AdView adView = new AdView(context);
                adView.setAdUnitId(bannerId);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.loadAd(adRequest);
                adLayout.addView(adView);
                // Tracked so that pauseBanners, resumeBanners and destroyBanners act on it later.
                bannerAds.add(adView);
            }
        }
    }

    public void loadInterstitial() {
        if (adsEnabled) {
            if (!prefs.isPipe()) {
                // An existing ad is reloaded only when nothing is ready, so a ready ad is kept for
                // showInterstitialIfDue.
                if (interstitialAd != null) {
                    if (!interstitialAd.isLoaded()) {
                        interstitialAd.loadAd(adRequest);
                    }
                } else {
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(interstitialId);
                    interstitialAd.loadAd(adRequest);
                }
            }
        }
    }

    /**
     * Returns true only when an interstitial was shown, and callers run their action only on
     * false. A draw in 1..maxTrigger must equal selectedDraw, so maxTrigger 5 gives 1 in 5. A
     * selectedDraw outside that range never matches.
     */
    public boolean showInterstitialIfDue() {

        if (adsEnabled) {
            if (!prefs.isPipe()) {
                int randomValue = randomInRange(maxTrigger);
                Log.d("ppp", "okok" + randomValue);

                if (randomValue == selectedDraw) {
                    if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            // A new ad is requested right after showing, so the next winning draw
                            // can find one ready.
                            interstitialAd.loadAd(adRequest);
                            return true;
                        } else {
                            // A winning draw with no ready ad starts a load and falls through to
                            // return false, so the caller's action still runs.
                            loadInterstitial();
                        }
                    } else {
                        loadInterstitial();
                    }
                }
            }
        }
        return false;
    }

    // Random value from 1 to max inclusive
    private int randomInRange(int max) {
        Random random = new Random();
        int min = 1;
        // nextInt(5) + 1 spans 1 to 5. A max of 0 or less throws IllegalArgumentException from
        // nextInt.
        return random.nextInt((max - min) + 1) + min;
    }


    public void pauseBanners() {
        if (bannerAds.size() > 0) {
            for (int i = 0; i < bannerAds.size(); i++) {
                final AdView bannerAd = bannerAds.get(i);
                if (bannerAd != null) {
                    bannerAd.pause();
                }
            }
        }
    }

    public void resumeBanners() {
        if (bannerAds.size() > 0) {
            for (int i = 0; i < bannerAds.size(); i++) {
                final AdView bannerAd = bannerAds.get(i);
                if (bannerAd != null) {
                    bannerAd.resume();
                }
            }
        }
    }

    public void destroyBanners() {
        if (bannerAds.size() > 0) {
            for (int i = 0; i < bannerAds.size(); i++) {
                final AdView bannerAd = bannerAds.get(i);
                if (bannerAd != null) {
                    bannerAd.destroy();
                }
            }
            // Emptying the list after destroying keeps later pause or resume calls off destroyed
            // views.
            bannerAds.clear();
        }
    }


}
