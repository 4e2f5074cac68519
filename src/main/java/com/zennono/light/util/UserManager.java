/*
 * Keeps one shared holder of the signed-in player's profile and activity counters, and ties it to
 * Firebase for sign-up, password and token login, logout, presence flags, wallet changes,
 * withdrawals, and ad and game statistics. Results of asynchronous Firebase calls are not
 * returned; they are posted as Event objects on the default EventBus, so views subscribe to those
 * events. Most writes go under the users node keyed by profile.id, so setAuthenticatedUser or
 * validateSession must fill that id before they run. Wallet updates start from the cached profile,
 * which createListener keeps in step with the server.
 */
package com.zennono.light.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zennono.light.Global;
import com.zennono.light.activity.StartActivity;
import com.zennono.light.api.Api;
import com.zennono.light.model.User;
import com.zennono.light.model.UserActivity;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.onesignal.OneSignal;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;

public class UserManager {

    private AuthData mAuthData;
    private static Context mcontext;
    private static String TAG = "UserManager";

    private static final boolean DEBUG = true;

    public boolean isStartingGame = false;
    /**
     * Starts at 50 until processUserRating replaces it, and that method falls back to 40, not 50,
     * when it gets no activity.
     */
    public double userRating = 50.0;

    // Ad actions
    public static final int USERACTION_AD_CLOSED = 0;
    public static final int USERACTION_AD_CLICKED = 1;
    public static final int USERACTION_AD_SHOWN = 2;
    // Game actions
    public static final int USERACTION_SINGLEGAME_FINISHED = 3;
    public static final int USERACTION_MULTIGAME_FINISHED = 4;
    public static final int USERACTION_ROUND = 5;

    /**
     * Created lazily by getInstance together with the static api handle, which every Firebase call
     * in this class goes through.
     */
    private static UserManager _instance;
    static Api api;

    /**
     * Replaced by a new object on each snapshot in createListener, so references to an older
     * profile held elsewhere stop seeing updates.
     */
    public User profile = new User();
    public UserActivity userActivity = new UserActivity();

    static boolean userIdentified = false;

    private UserManager() {
    }

    /**
     * The instance and api are both set inside the same locked block, so api is initialised only
     * on the first call.
     */
    public static UserManager getInstance() {
        if (_instance == null) {
            synchronized (UserManager.class) {
                if (_instance == null) {
                    _instance = new UserManager();
                    api = Api.init();
                }
            }
        }
        return _instance;
    }

    public UserManager validateSession(Activity activity) {

        // This only acts when no id is cached. An existing Firebase session supplies the uid;
        // otherwise the user is sent to StartActivity. The same instance is returned either way
        // for chaining, though after the redirect profile.id is still null.
        if (profile.id == null) {
            if (api.fb.getAuth() != null && !api.fb.getAuth().getUid().isEmpty()) {
                profile.id = api.fb.getAuth().getUid();
            } else {
                Intent intent = new Intent(activity, StartActivity.class);
                // CLEAR_TOP drops activities above an existing StartActivity in the task, and
                // NEW_TASK lets the intent start it as a new task if needed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
        return _instance;
    }

    // User Authentication

    public void signup(final String email, final String pass, final String nick) {
        // Creating the account does not log the user in here. The success event carries the email,
        // password and nick so the view can continue, and failures arrive as UserSigninFail.
        api.fb.createUser(
                email,
                pass,
                new Firebase.ValueResultHandler<Map<String, Object>>() {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        // The id is also stored as a child of users/<uid>, so the User object read
                        // back by createListener carries its own id.
                        api.fb_users.child(result.get("uid").toString()).child("nick").setValue(nick);
                        api.fb_users.child(result.get("uid").toString()).child("id").setValue(result.get("uid").toString());
                        // Tell the view that the signup is finished
                        Event.UserSigninSuccess event = new Event.UserSigninSuccess();
                        event.email = email;
                        event.pass = pass;
                        event.nick = nick;
                        event.id = result.get("uid").toString();
                        EventBus.getDefault().post(event);
                    }
                    @Override
                    public void onError(FirebaseError firebaseError) {
                        Event.UserSigninFail event = new Event.UserSigninFail();
                        // Util.errorToString turns the raw FirebaseError text into the message
                        // carried by the event.
                        event.message = Util.errorToString(firebaseError.toString());
                        EventBus.getDefault().post(event);
                    }
                });
    }

    public void loginEmail(String email, String pass) {
        // This returns at once, and success or failure arrives later through AuthResultHandler as
        // login events.
        api.fb.authWithPassword(email, pass, new AuthResultHandler("password"));
    }

    public boolean loginToken(Activity activity) {
        String tkn = getToken(activity);
        Log.d(TAG, "Token saved: " + !tkn.isEmpty());
        // With no saved token this returns false so the caller can show a login screen. True only
        // means token authentication has started.
        if (tkn.isEmpty()) {
            return false;
        } else {
            api.fb.authWithCustomToken(tkn, new AuthResultHandler("token"));
            return true;
        }
    }

    // The token lives in the app-wide preferences, so every activity saves, reads and clears the same value.
    public String getToken(Activity act) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
        return preferences.getString("token", "");
    }

    public void saveToken(String token, Activity act) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
        // commit writes synchronously, so a getToken right after, as in logout, already sees the
        // new value.
        preferences.edit().putString("token", token).commit();
    }

    public void logout(Activity act) {
        // The saved token is cleared first so the next start cannot log in again by token, then
        // the Firebase session is ended.
        saveToken("", act);
        Log.d(TAG, "Token after logout: " + getToken(act));
        api.fb.unauth();
        // Passing null posts UserLoggedOut and clears the stored AuthData.
        setAuthenticatedUser(null);
        Global.sharelink = null;
    }

    public void active() {

        Log.d(TAG,"Changing user state to active");

        // Marks presence and stamps lastactive, and inactive mirrors it with false. Both need
        // profile.id set, as every write under users does.
        api.fb_users.child(profile.id).child("active").setValue(true);
        api.fb_users.child(profile.id).child("lastactive").setValue(Util.currentTimeToString());

    }

    public void inactive() {

        Log.d(TAG,"Changing user state to inactive");

        api.fb_users.child(profile.id).child("active").setValue(false);
        api.fb_users.child(profile.id).child("lastactive").setValue(Util.currentTimeToString());

    }

    public void clearGame() {

        // The game field is set to an empty string rather than the node being removed.
        api.fb_users.child(profile.id).child("game").setValue("");

    }

    public void createListener() {

        // The listener stays attached and fires once with the current data, then on every change.
        // Calling this twice attaches two listeners, so each change is posted twice.
        api.fb_users.child(profile.id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                profile = snapshot.getValue(User.class);
                EventBus.getDefault().post(new Event.UserDataChanged());

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });
    }

    public void setAuthenticatedUser(AuthData authData) {
        if (authData != null) {
            /* Authed user */
            String uid = authData.getUid();
            // With a null uid nothing is posted, yet mAuthData below still keeps authData.
            if(uid != null) {

                /* Create user profile object */
                profile.id = uid;
                // profile.id must be set before this call because active writes under that id.
                active();

                Log.d(TAG, "Logged in user with id: " + profile.id);

                // Bus post success
                Event.UserLoginSuccess event = new Event.UserLoginSuccess();
                // The session token from authData is handed to the view through the event.
                event.token = authData.getToken();
                EventBus.getDefault().post(event);

            }
        } else {
            /* No user logged */
            EventBus.getDefault().post(new Event.UserLoggedOut());
        }
        mAuthData = authData;
    }

    // Handling login
    public class AuthResultHandler implements Firebase.AuthResultHandler {
        private final String provider;
        public AuthResultHandler(String provider) {
            this.provider = provider;
        }

        @Override
        public void onAuthenticated(AuthData authData) {
            Log.i(TAG, "auth successful");
            setAuthenticatedUser(authData);
        }

        @Override
        public void onAuthenticationError(FirebaseError firebaseError) {
            Log.d(TAG, "auth error");
            Event.UserLoginFail event = new Event.UserLoginFail();
            event.message = Util.errorToString(firebaseError.toString());
            EventBus.getDefault().post(event);
        }
    }

    public void withdraw(final long ammount, final String address) {

        // push() only makes a new unique key locally, and nothing is written under it until the
        // wallet write succeeds.
        final Firebase fbtransaction = api.fb_transactions.push();

        long old_wallet = Long.valueOf(profile.wallet);
        // Uses the cached wallet string: for example "500" and 120 give 380. A non-numeric wallet
        // makes Long.valueOf throw NumberFormatException before any write.
        final long new_wallet = old_wallet - ammount;

        api.fb_users.child(profile.id).child("wallet").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                String val = (String)snapshot.getValue();
                if(!val.equals(profile.wallet)) {
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });

        // The wallet is stored as a decimal string, in the same form it is read from
        // profile.wallet.
        api.fb_users.child(profile.id).child("wallet").setValue(String.valueOf(new_wallet), new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    System.out.println("Data could not be saved. " + firebaseError.getMessage());
                    // On failure only this event is posted, and no transaction record is written.
                    EventBus.getDefault().post(new Event.UserWithdrawFail());
                } else {
                    // The transaction is stored only once the wallet is lowered.
                    api.fb_transactions.child(fbtransaction.getKey()).child("type").setValue("WITHDRAW");
                    api.fb_transactions.child(fbtransaction.getKey()).child("value").setValue(String.valueOf(ammount));
                    api.fb_transactions.child(fbtransaction.getKey()).child("userid").setValue(profile.id);
                    api.fb_transactions.child(fbtransaction.getKey()).child("address").setValue(address);
                    api.fb_transactions.child(fbtransaction.getKey()).child("time").setValue(Util.currentTimeToString());
                    EventBus.getDefault().post(new Event.UserWithdrawSuccess());
                }
            }
        });

    }

    public void won(long ammount) {

        // For example, wallet "200" and won(50) write "250". profile.won is raised locally, but
        // profile.wallet is not, so the cached wallet only changes when createListener delivers
        // the new snapshot.
        long old_wallet = Long.valueOf(profile.wallet);
        long new_wallet = old_wallet + ammount;
        profile.won = profile.won + 1;
        api.fb_users.child(profile.id).child("wallet").setValue(String.valueOf(new_wallet));
        api.fb_users.child(profile.id).child("won").setValue(profile.won);

    }

    public void lost(long ammount) {

        // This is the same pattern as won but subtracts: wallet "200" and lost(50) write "150".
        long old_wallet = Long.valueOf(profile.wallet);
        long new_wallet = old_wallet - ammount;
        profile.lost = profile.lost + 1;
        api.fb_users.child(profile.id).child("wallet").setValue(String.valueOf(new_wallet));
        api.fb_users.child(profile.id).child("lost").setValue(profile.lost);

    }

    public void sendGCMId() {

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            // The callback may run later, so profile.id is read when it fires, not when sendGCMId
            // is called.
            public void idsAvailable(String userId, String registrationId) {
                api.fb_users.child(profile.id).child("gcmid").setValue(registrationId);
            }
        });

    }

    public void sendAndroidId(Context ctx) {
        api.fb_users.child(profile.id).child("androidid").setValue(Util.getAndroidId(ctx));
    }

    public String getBitcoinAddress(Activity act) {
        // Activity.getPreferences keeps a file per activity class, so the address saved from one
        // activity is not seen from another, unlike the token in the default preferences.
        SharedPreferences preferences = act.getPreferences(act.MODE_PRIVATE);
        return preferences.getString("address", "");
    }

    public void saveBitcoinAddress(String address, Activity act) {
        SharedPreferences preferences = act.getPreferences(act.MODE_PRIVATE);
        preferences.edit().putString("address", address).commit();
    }

    // Last Withdrawal

    public String getWithdrawalTime(Activity act) {
        SharedPreferences preferences = act.getPreferences(act.MODE_PRIVATE);
        return preferences.getString("withdraw_time", "");
    }

    /**
     * getWithdrawalTime returns an empty string until this has been saved once from the same
     * activity.
     */
    public void saveWithdrawalTime(Activity act) {
        SharedPreferences preferences = act.getPreferences(act.MODE_PRIVATE);
            preferences.edit().putString("withdraw_time", Util.currentDateToString()).commit();
    }

    // Ad Actions
    public void adAction(int type, long intervalTime) {

        switch (type) {

            case USERACTION_AD_CLOSED:
                // This halves toward each new interval: an average of 10 and an interval of 20
                // give 15, then an interval of 30 gives 22 or 22.5 depending on the field's type.
                userActivity.avgAdTime = (userActivity.avgAdTime + intervalTime) / 2;
                break;
            case USERACTION_AD_CLICKED:
                userActivity.adsClicked++;
                break;
            case USERACTION_AD_SHOWN:
                userActivity.adsShown++;
                break;
        }

        // Activity is saved even for a type outside the three ad cases, with counters unchanged.
        api.saveUserActivity(userActivity);

    }

    public void gameAction(int type) {

        switch (type) {

            case USERACTION_SINGLEGAME_FINISHED:
                userActivity.singleGamesPlayed++;
                break;
            case USERACTION_MULTIGAME_FINISHED:
                userActivity.multiGamesPlayed++;
                break;
            case USERACTION_ROUND:
                userActivity.roundsPlayed++;
                break;
        }

        // As in adAction, an unmatched type still saves the unchanged counters.
        api.saveUserActivity(userActivity);

    }

    /**
     * A null or empty list leaves the score at 40. Otherwise Util.calculateAverageUserRating
     * computes the score from the whole list.
     */
    public void processUserRating(ArrayList<UserActivity> ua) {
        double score = 40;
        if(ua != null && ua.size() > 0) {

            // this will make sure we get the last activity
            if (ua.get(ua.size()-1).adsShown > getInstance().userActivity.adsShown) getInstance().userActivity = ua.get(ua.size()-1);
            score = Util.calculateAverageUserRating(ua);
        }
        // getInstance() returns this same singleton, so the rating is stored on the shared
        // instance.
        getInstance().userRating = score;
    }

}
