// Stand-in for the AppLovin ads SDK (com.applovin): an ad.
package com.applovin.sdk;

public interface AppLovinAd {
}
