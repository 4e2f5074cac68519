/*
 * Checks how the interstitial screen's display listener counts displays. A second adDisplayed
 * while an ad is already shown only replaces the current ad, and does not call handleAdDisplayed
 * again. After adHidden clears the shown flag, the next adDisplayed counts again.
 */
package com.applovin.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

import org.junit.Test;

public class AdDisplayListenerTest {

    private int displayed;

    @Test
    public void displayedOnceUntilHidden() {
        // The anonymous subclass counts each call before passing it on, so the test can tell which
        // displays reached the screen.
        AppLovinInterstitialActivity screen = new AppLovinInterstitialActivity() {
            @Override
            public void handleAdDisplayed(AppLovinAd ad) {
                displayed++;
                super.handleAdDisplayed(ad);
            }
        };
        AppLovinAdDisplayListener l = screen.createAdDisplayListener();
        AppLovinAdImpl first = new AppLovinAdImpl(), second = new AppLovinAdImpl();
        l.adDisplayed(first);
        assertSame(first, screen.currentAd);
        assertTrue(screen.adShown);
        l.adDisplayed(second);
        assertSame(second, screen.currentAd);
        // Still 1: the second ad arrived while adShown was true.
        assertEquals(1, displayed);
        l.adHidden(second);
        assertFalse(screen.adShown);
        l.adDisplayed(first);
        assertSame(first, screen.currentAd);
        assertEquals(2, displayed);
    }
}
