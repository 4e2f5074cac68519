// Stand-in for the Appodeal ads SDK (com.appodeal.ads). There is no ad server: nothing ever
// loads, and cache() reports a failed load as a network without fill would. Tests can play the
// network through getInterstitialCallbacks() and setLoaded().
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Appodeal {

    private static InterstitialCallbacks interstitialCallbacks;
    private static boolean loaded = false;

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    // The callbacks are read when the post runs, so callbacks set right after cache() get it.
    public static void cache(Activity activity, int adTypes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InterstitialCallbacks callbacks = interstitialCallbacks;
                if (callbacks != null)
                    callbacks.onInterstitialFailedToLoad();
            }
        });
    }

    public static boolean isLoaded(int adTypes) {
        return loaded;
    }

    /** For tests playing the ad network: marks an interstitial as loaded (or not). */
    public static void setLoaded(boolean isLoaded) {
        loaded = isLoaded;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static InterstitialCallbacks getInterstitialCallbacks() {
        return interstitialCallbacks;
    }
}
