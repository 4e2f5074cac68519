// Stand-in for the AppLovin ads SDK (com.applovin): the SDK's concrete ad class.
package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAd;

public class AppLovinAdImpl implements AppLovinAd {
}
