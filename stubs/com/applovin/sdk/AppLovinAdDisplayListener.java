// Stand-in for the AppLovin ads SDK (com.applovin): ad display callbacks.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
