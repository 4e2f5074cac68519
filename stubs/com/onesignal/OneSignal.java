// Stand-in for the OneSignal push notification SDK (com.onesignal). No server: the ids are made
// once per process from random UUIDs.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OneSignal {

    private static final String USER_ID = UUID.randomUUID().toString();
    private static final String REGISTRATION_ID = "reg-" + UUID.randomUUID().toString();

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static void init(Context context, String googleProjectNumber, String oneSignalAppId) {
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(USER_ID, REGISTRATION_ID);
            }
        });
    }

    public static void onResumed() {
    }

    public static void onPaused() {
    }
}
