package com.zennono.light.util;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.zennono.light.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics. Every tracking call sends one Mixpanel event with its label in the "label" property.
 */
public class MixpanelHelper {

    // Event names passed as the type of hit()
    public static final String TYPE_AD = "ad";
    public static final String USER_BANNED = "user_banned";
    public static final String GAMEKILLER_DETECTED = "gamekiller_detected";
    public static final String SUSPICIOUS_ACTIVITY = "suspicious_activity";
    public static final String REFER_SHARE_LINK = "refer_share_link";

    // Ad labels
    public static final String AD_BANNER_MAIN = "banner_main";
    public static final String AD_BANNER_GAME = "banner_game";
    public static final String AD_INTERSTITIAL_GAME = "interstitial_game";
    public static final String AD_INTERSTITIAL_GAME_EXIT = "interstitial_game_exit";
    public static final String AD_INTERSTITIAL_APP_EXIT = "interstitial_app_exit";

    // Labels of user()
    public static final String USER_LOGIN = "login";
    public static final String USER_LOGOUT = "logout";
    public static final String USER_SIGNUP = "signup";

    // Labels of game()
    public static final String GAME_MULTIPLAYER_START = "multiplayer_start";
    public static final String GAME_MULTIPLAYER_FINISH = "multiplayer_finish";
    public static final String GAME_SINGLEPLAYER_START = "singleplayer_start";
    public static final String GAME_SINGLEPLAYER_FINISH = "singleplayer_finish";

    // Labels of singleplayer_mode()
    public static final String SINGLEPLAYER_MODE_NEW = "new";
    public static final String SINGLEPLAYER_MODE_CLASSIC = "classic";

    // Labels of account()
    public static final String ACCOUNT_WITHDRAW_CORRECT = "withdraw_correct";
    public static final String ACCOUNT_WITHDRAW_INCORRECT = "withdraw_incorrect";

    private static final String EVENT_USER = "user";
    private static final String EVENT_GAME = "game";
    private static final String EVENT_ACCOUNT = "account";
    private static final String EVENT_SINGLEPLAYER_MODE = "singleplayer_mode";

    private static MixpanelAPI mixpanel(Context ctx) {
        return MixpanelAPI.getInstance(ctx, ctx.getString(R.string.mixpanel_token));
    }

    // A null label or value is left out of the properties.
    private static void track(Context ctx, String event, String label, String value) {
        JSONObject props = new JSONObject();
        try {
            props.put("label", label);
            props.put("value", value);
        } catch (JSONException e) {
            // Only thrown for a null name.
        }
        mixpanel(ctx).track(event, props);
    }

    /** The type is the event name, e.g. TYPE_AD with AD_BANNER_MAIN. The label may be null. */
    public static void hit(Context ctx, String type, String label) {
        track(ctx, type, label, null);
    }

    public static void user(Context ctx, String action) {
        track(ctx, EVENT_USER, action, null);
    }

    public static void game(Context ctx, String action) {
        track(ctx, EVENT_GAME, action, null);
    }

    public static void account(Context ctx, String action, String value) {
        track(ctx, EVENT_ACCOUNT, action, value);
    }

    public static void singleplayer_mode(Context ctx, String mode) {
        track(ctx, EVENT_SINGLEPLAYER_MODE, mode, null);
    }

    /** Called once at signup, so later events of this device belong to the new user id. */
    public static void alias(Context ctx, String userid) {
        mixpanel(ctx).alias(userid, null);
    }

    /** Names the logged-in user; does nothing while no user id is known. */
    public static void identify(Context ctx) {
        String id = UserManager.getInstance().profile.id;
        if (id == null)
            return;
        MixpanelAPI mixpanel = mixpanel(ctx);
        mixpanel.identify(id);
        mixpanel.getPeople().identify(id);
    }

    public static void flush(Context ctx) {
        mixpanel(ctx).flush();
    }
}
