/*
 * Application subclass that starts the linking, crash-reporting, database and ad SDKs when the
 * process launches, and holds app-wide static settings such as prize amounts, point values and
 * offer strings. It checks for Google Play Services before it creates the user manager and the AWS
 * helper. The static fields live as long as the process.
 */
package com.zennono.light;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.zennono.light.util.AWSHelper;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;
import com.crashlytics.android.Crashlytics;
import com.firebase.client.Firebase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.startapp.android.publish.StartAppSDK;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

public class Global extends MultiDexApplication {

    public static UserManager user;
    public static boolean firsttime = false;
    public static long sprize1 = 0;
    public static long prize1 = 0;
    public static long prize_singleplayer = 0;
    public static long prize_multiplayer = 0;
    /**
     * The only constant among these settings; every other field is a mutable static with a
     * default.
     */
    public static final long MIN_WITHDRAW = 6000;
    public static long basicPoints = 10;
    public static long firstLevel = 100;
    public static long walletDivider = 10000;

    public static long referral_prize = 0;
    public static long referred_prize = 0;

    public static String specialOffer = "";
    public static String currentVersion = "";
    public static String sharelink;

    public static long trivia_count = 0;
    public static long launch_bonus;

    @Override
    public void onCreate() {
        super.onCreate();

        Branch.getAutoInstance(this);

        Fabric.with(this, new Crashlytics());

        Firebase.setAndroidContext(this);

        StartAppSDK.init(this, getString(R.string.startapp_app_id), getString(R.string.startapp_app_id), false);

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // System.exit ends the whole process, so the user manager and AWS helper below are never
        // created when Play Services is missing.
        if (status != ConnectionResult.SUCCESS) {
            Log.e("Google Play Services", "Google play services not available!");
            System.exit(0);
        }

        user = UserManager.getInstance();

        AWSHelper.getInstance(this);
        AWSHelper.s3();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can already
        // load while the SDKs start up.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // Android only calls onTerminate in emulated process environments, never on a production
        // device.
        MixpanelHelper.flush(this);
        super.onTerminate();
    }

}
