/*
 * Passes ad display and hide callbacks on to an interstitial activity, and records each displayed
 * ad as that activity's current ad.
 */
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

class AdDisplayListener implements AppLovinAdDisplayListener {

    final AppLovinInterstitialActivity activity;

    AdDisplayListener(final AppLovinInterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void adDisplayed(final AppLovinAd ad) {
        activity.currentAd = (AppLovinAdImpl) ad;

        // The current ad is updated on every callback, but the display handler only runs while
        // adShown is false.
        if (!activity.adShown) {
            activity.handleAdDisplayed(ad);
        }
    }

    @Override
    public void adHidden(final AppLovinAd ad) {
        activity.handleAdHidden(ad);
    }
}
