// Stand-in for the Branch deep-link SDK (io.branch.referral). No server: a link is an app-scheme
// URI (light://open?<params>) carrying its parameters, and initSession reads them back from the
// URI the app was opened with. Callbacks are posted to the main looper.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Branch {

    public static final String LINK_SCHEME = "light";
    private static final String LINK_AUTHORITY = "open";

    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        if (instance == null)
            instance = new Branch();
        return instance;
    }

    /** Hands back the parameters of the link in data; empty when data is not such a link. */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        if (data != null && LINK_SCHEME.equals(data.getScheme())) {
            for (String name : data.getQueryParameterNames()) {
                try {
                    params.put(name, data.getQueryParameter(name));
                } catch (JSONException e) {
                    // Only thrown for a null name.
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(params, null);
            }
        });
        return true;
    }

    public void setIdentity(String userIdentity) {
    }

    /** Makes a link carrying params (values as strings). */
    public void getShortUrl(JSONObject params, final BranchLinkCreateListener callback) {
        Uri.Builder builder = new Uri.Builder().scheme(LINK_SCHEME).authority(LINK_AUTHORITY);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.appendQueryParameter(key, String.valueOf(params.opt(key)));
        }
        final String url = builder.build().toString();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
