package com.zennono.light.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zennono.light.Global;
import com.zennono.light.activity.SignupActivity;
import com.zennono.light.model.User;

import de.greenrobot.event.EventBus;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Referral links. A link carries the referring player's id and nick and both prizes; opening the
 * app with it leads to signup with those values.
 */
public class BranchHelper {

    static final String TAG = "BranchHelper";

    // Link parameters
    static final String PARAM_ID = "id";
    static final String PARAM_NICK = "nick";
    static final String PARAM_REFERRAL_PRIZE = "referral_prize";
    static final String PARAM_REFERRED_PRIZE = "referred_prize";

    /**
     * Starts the link session. When the activity was opened from a referral link, SignupActivity
     * is opened with the extras its checkReferral reads. The link is consumed (the intent data is
     * cleared), so returning to the activity does not open signup again.
     */
    public static void init(final Activity activity) {
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject params, BranchError error) {
                if (error != null) {
                    Log.e(TAG, "Branch init failed: " + error.getMessage());
                    return;
                }
                String id = params.optString(PARAM_ID, "");
                if (id.isEmpty())
                    return;

                activity.getIntent().setData(null);
                Intent intent = new Intent(activity, SignupActivity.class);
                intent.putExtra("referral", true);
                intent.putExtra("nick", params.optString(PARAM_NICK, ""));
                intent.putExtra("id", id);
                intent.putExtra("referral_prize", params.optLong(PARAM_REFERRAL_PRIZE, Global.referral_prize));
                intent.putExtra("referred_prize", params.optLong(PARAM_REFERRED_PRIZE, Global.referred_prize));
                activity.startActivity(intent);
            }
        }, activity.getIntent().getData(), activity);
    }

    /** Names the logged-in user to Branch; does nothing while no user id is known. */
    public static void setIdentity(Activity activity) {
        String id = UserManager.getInstance().profile.id;
        if (id != null)
            Branch.getInstance().setIdentity(id);
    }

    /** Makes this user's referral link and posts it as Event.BranchLinkCreated. */
    public static void getReferralLink(Activity activity) {
        User profile = UserManager.getInstance().profile;
        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_ID, profile.id);
            params.put(PARAM_NICK, profile.nick);
            params.put(PARAM_REFERRAL_PRIZE, Global.referral_prize);
            params.put(PARAM_REFERRED_PRIZE, Global.referred_prize);
        } catch (JSONException e) {
            // Only thrown for a null name.
        }

        Branch.getInstance().getShortUrl(params, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error != null) {
                    Log.e(TAG, "Referral link failed: " + error.getMessage());
                    return;
                }
                Event.BranchLinkCreated event = new Event.BranchLinkCreated();
                event.link = url;
                EventBus.getDefault().post(event);
            }
        });
    }
}
