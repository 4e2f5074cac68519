// Stand-in for the AppLovin ads SDK (com.applovin): the interstitial screen, reduced to the state
// the app's AdDisplayListener (same package) reads and the two handlers it calls. Not a real
// Activity.
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialActivity {

    AppLovinAdImpl currentAd;
    boolean adShown;

    public AppLovinInterstitialActivity() {
    }

    // AdDisplayListener is package-private, so it is created here.
    public AppLovinAdDisplayListener createAdDisplayListener() {
        return new AdDisplayListener(this);
    }

    public void handleAdDisplayed(AppLovinAd ad) {
        adShown = true;
    }

    public void handleAdHidden(AppLovinAd ad) {
        adShown = false;
    }
}
