/*
 * Manages interstitial ads, using Appodeal first and an AdMob interstitial as backfill, and loads
 * AdMob banners. requestInterstitial initialises Appodeal and sets its callbacks; if Appodeal
 * fails to load, the callback requests the AdMob ad, choosing the unit by type. showInterstitial
 * shows whichever source has an ad ready. Both sources report show, click and close to UserManager
 * through adShown, adClicked and adClosed, and post AdInterstitialClosed when the ad closes.
 */
package com.zennono.light.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.zennono.light.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

// A class, which contains all ad functionality

public class AdsHelper {
    static final String TAG = "AdHelper";

    /**
     * The type sets the backfill ad unit and the analytics label for a click; the two exit types
     * share one unit.
     */
    public static final int INTERSTITIAL_GAME = 0;
    public static final int INTERSTITIAL_GAME_EXIT = 1;
    public static final int INTERSTITIAL_APP_EXIT = 2;
    /**
     * Null until the first backfill request; each new request replaces it.
     */
    InterstitialAd interstitialAd;

    /**
     * True while an interstitial is open; the close callbacks set it back to false.
     */
    public boolean interstitialShown = false;
    /**
     * Milliseconds since the epoch at the click on the open ad; 0 means no click has been recorded.
     */
    public long adClickedTime = 0;



    private static AdsHelper _instance;
    private static Context mcontext;
    private AdsHelper(Context context) {
        mcontext = context;
    }
    /**
     * Only the context from the first call is kept; later calls return the existing instance.
     */
    public static AdsHelper getInstance(Context ctx) {
        if (_instance == null) {
            synchronized (AdsHelper.class) {
                if (_instance == null)
                    _instance = new AdsHelper(ctx);
            }
        }
        return _instance;
    }

    // INIT APPODEAL AND DISPLAYBLE ADS
    public void init(Activity activity) {
        // Automatic caching is turned off, so the explicit cache call after initialize is what
        // loads an ad.
        Appodeal.setAutoCache(1, false);
        Appodeal.initialize(activity, activity.getString(R.string.appodeal_key), 1);
        Appodeal.cache(activity, 1);
    }

    public void loadBanner(AdView mAdView) {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("DD73D4A17ECBC88DF3D20673A36C1B0D")
                .build();
        mAdView.loadAd(adRequest);
    }


    // Preload interstitial
    public void requestInterstitial(final Activity ctx, final int type) {

        // type is passed on so the callbacks can choose the ad unit and the click label.
        loadMainInterstitial(ctx, type);

    }


    public void showInterstitial(Activity activity) {

        // Appodeal is tried before the backfill ad. When neither has an ad ready,
        // AdInterstitialClosed is posted at once, so code waiting for the ad to close can
        // continue.
        if (isMainInterstitialLoaded()) {
            showMainInterstitial(activity);
            interstitialShown = true;
        }
        else if (isBackfillInterstitialLoaded()){
            showBackfillInterstitial();
            interstitialShown = true;
        }
        else
            EventBus.getDefault().post(new Event.AdInterstitialClosed());


    }

    private void loadMainInterstitial (final Activity ctx, final int type) {
        // Each request initialises Appodeal again and sets new callbacks, so the click labels
        // follow the type of the latest request.
        init(ctx);
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean b) {
                Log.d(TAG, "onInterstitialLoaded");
            }

            @Override
            public void onInterstitialFailedToLoad() {
                // On fail load backfill ad
                loadBackfillInterstitial(ctx, type);
            }

            @Override
            public void onInterstitialShown() {
                adShown();
                interstitialShown = true;
            }

            @Override
            public void onInterstitialClicked() {
                adClicked();

                // A type outside the three constants logs no click.
                switch(type) {
                    case INTERSTITIAL_GAME:
                        MixpanelHelper.hit(ctx, "ad_click", MixpanelHelper.AD_INTERSTITIAL_GAME);
                        break;
                    case INTERSTITIAL_GAME_EXIT:
                        MixpanelHelper.hit(ctx, "ad_click", MixpanelHelper.AD_INTERSTITIAL_GAME_EXIT);
                        break;
                    case INTERSTITIAL_APP_EXIT:
                        MixpanelHelper.hit(ctx, "ad_click", MixpanelHelper.AD_INTERSTITIAL_APP_EXIT);
                        break;
                }
            }

            @Override
            public void onInterstitialClosed() {
                adClosed();
                interstitialShown = false;
                EventBus.getDefault().post(new Event.AdInterstitialClosed());
            }
        });

    }

    private void loadBackfillInterstitial (final Context ctx, final int type) {
        interstitialAd = new InterstitialAd(ctx);
        switch(type) {
            case INTERSTITIAL_GAME:
                interstitialAd.setAdUnitId(ctx.getString(R.string.admob_intertitial_id));
                break;
            case INTERSTITIAL_GAME_EXIT:
            case INTERSTITIAL_APP_EXIT:
                interstitialAd.setAdUnitId(ctx.getString(R.string.admob_insterstitial_exit_id));
                break;
        }

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("DD73D4A17ECBC88DF3D20673A36C1B0D")
                .build();

        // In AdMob terms, onAdOpened counts as shown and onAdLeftApplication, where the user taps
        // through and leaves the app, counts as a click.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                adShown();
                interstitialShown = true;
            }
            @Override
            public void onAdClosed() {
                adClosed();
                interstitialShown = false;
                EventBus.getDefault().post(new Event.AdInterstitialClosed());
            }

            @Override
            public void onAdLeftApplication() {
                adClicked();

                switch(type) {
                    case INTERSTITIAL_GAME:
                        MixpanelHelper.hit(ctx, "ad_click", MixpanelHelper.AD_INTERSTITIAL_GAME);
                        break;
                    case INTERSTITIAL_GAME_EXIT:
                        MixpanelHelper.hit(ctx, "ad_click", MixpanelHelper.AD_INTERSTITIAL_GAME_EXIT);
                        break;
                    case INTERSTITIAL_APP_EXIT:
                        MixpanelHelper.hit(ctx, "ad_click", MixpanelHelper.AD_INTERSTITIAL_APP_EXIT);
                        break;
                }
            }
        });


        // Loading is asynchronous: isLoaded stays false until it finishes, so an earlier
        // showInterstitial call finds no backfill ad.
        interstitialAd.loadAd(adRequest);

    }


    private boolean isMainInterstitialLoaded() {
        return Appodeal.isLoaded(1);
    }
    private boolean isBackfillInterstitialLoaded() {
        // Returns false before any backfill request has been made.
        if (interstitialAd != null)
            return interstitialAd.isLoaded();
        return false;
    }


    private void showMainInterstitial(Activity activity) {
        Appodeal.show(activity, 1);
    }

    private void showBackfillInterstitial() {
        interstitialAd.show();
    }




    /**
     * Reported to adAction: shown, clicked (with the click time), and closed (with the time spent).
     */
    public void adShown () {
        // Passes 0 as the value for a shown event.
        UserManager.getInstance().adAction(UserManager.USERACTION_AD_SHOWN, 0);
    }
    public void adClicked ()  {
        // Records the click time so adClosed can measure the time spent on the ad.
        adClickedTime = System.currentTimeMillis();
        UserManager.getInstance().adAction(UserManager.USERACTION_AD_CLICKED, adClickedTime);
    }
    public void adClosed () {
        // Calc time passed on ad (get current time from ms since 1970)
        long time = 0;
        // Time on the ad is measured from the click on it. For example, a click at 1,000,000 ms and
        // a close at 1,045,000 ms gives 45,000. With no click recorded, it stays 0; a close clears it.
        if (adClickedTime>0)
            time = System.currentTimeMillis() - adClickedTime;
        adClickedTime = 0;
        UserManager.getInstance().adAction(UserManager.USERACTION_AD_CLOSED, time);
    }

}
