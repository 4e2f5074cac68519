// Stand-in for the StartApp ads SDK (com.startapp.android.publish). Does nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String devId, String appId, boolean returnAds) {
    }
}
