/*
 * Wraps a Firebase realtime database behind one lazily created shared instance that holds
 * references to fixed child nodes such as users, games, trivia, config and highscores. Write
 * methods go straight to those nodes. Read methods attach one-shot or persistent listeners whose
 * callbacks turn snapshots into model objects and post them as EventBus events, so callers get
 * results by subscribing to events rather than from return values. Creating a game writes a record
 * and also a pointer key on each player's user node, and the monitor methods watch that pointer to
 * announce when a game starts or ends. Many methods take the current user id from UserManager, so
 * a profile must be loaded before they run.
 */
package com.zennono.light.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zennono.light.Global;
import com.zennono.light.model.Game;
import com.zennono.light.model.Highscore;
import com.zennono.light.model.SingleGame;
import com.zennono.light.model.Trivia;
import com.zennono.light.model.User;
import com.zennono.light.model.UserActivity;
import com.zennono.light.util.AWSHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * Each public method either fires writes without waiting for them or starts an asynchronous read;
 * none of them returns data directly.
 */
public class Api {

    private static final String TAG = "firebase api";
    /**
     * Null until the first init call, then the same instance is reused for the life of the
     * process.
     */
    private static Api _instance = null;
    /**
     * Root reference; every other Firebase field below is a fixed child of it, set once in the
     * constructor.
     */
    public Firebase fb;
    public Firebase fb_users, fb_singlegames, fb_games;
    public Firebase fb_trivia, fb_placeholders, fb_config, fb_transactions, fb_referrals;
    public Firebase fb_useractivity, fb_highscores;
    public Firebase fb_banned;
    /**
     * Static and overwritten by each createConnectionListener call, so removeConnectionListener
     * can only detach the most recently added listener.
     */
    private static ValueEventListener mConnectedListener;
    private static Context mcontext;

    /**
     * Checks again after taking the class lock, so a thread that waited for the lock reuses the
     * instance built by the thread that held it instead of building a second one.
     */
    public static Api init() {
        if(_instance == null) {
            synchronized (Api.class) {
                if(_instance == null) {
                    _instance = new Api();
                }
            }
        }
        return _instance;
    }

    /**
     * Building the instance also registers the connection listener, so the first init call already
     * starts watching the network state.
     */
    private Api() {

        //connect all firebase collections here
        fb = new Firebase("https://YOUR_FIREBASE_APP_ID.firebaseio.com/");
        fb_users = fb.child("users");
        fb_singlegames = fb.child("singlegames");
        fb_games = fb.child("games");
        fb_trivia = fb.child("trivia");
        fb_placeholders = fb.child("placeholders");
        fb_config = fb.child("config");
        fb_transactions = fb.child("transactions");
        fb_referrals = fb.child("referrals");
        fb_useractivity = fb.child("useractivity");
        fb_highscores = fb.child("highscores");
        fb_banned = fb.child("banned");

        createConnectionListener();

    }

    public void createConnectionListener() {

        // ".info/connected" is Firebase's built-in location reporting whether this client is
        // connected; the listener fires with the current state and again on every change, and here
        // it only logs.
        mConnectedListener = fb.getRoot().child(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The connected flag arrives as a Boolean and is unboxed here.
                boolean connected = (Boolean) snapshot.getValue();
                if (connected) {
                    Log.d(TAG, "Connected to Firebase");
                } else {
                    Log.d(TAG, "Disconnected from Firebase");
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
                // No-op
            }
        });

    }

    /**
     * Works only after createConnectionListener has stored a listener; it removes that stored one.
     */
    public void removeConnectionListener() {
        fb.getRoot().child(".info/connected").removeEventListener(mConnectedListener);

    }

    /**
     * Each call adds another listener, and each auth change posts an AuthStateChanged event with
     * no data, so subscribers have to read the auth state themselves.
     */
    public void addAuthListener() {
        fb.addAuthStateListener(new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData authData) {
                Log.d(TAG, "Auth state changed.");
                EventBus.getDefault().post(new Event.AuthStateChanged());
            }
        });
    }

    //SINGLE PLAYER
    public void createSingleGame(long prize) {

        // push() creates a new unique key on the client; that key becomes the record's path and is
        // also stored inside the record as "id", so a deserialised SingleGame knows its own key.
        Firebase fbgame = fb_singlegames.push();
        // The fields are written one at a time, so a listener on this record can see it before all
        // four fields exist.
        fb_singlegames.child(fbgame.getKey()).child("id").setValue(fbgame.getKey());
        fb_singlegames.child(fbgame.getKey()).child("userid").setValue(UserManager.getInstance().profile.id);
        fb_singlegames.child(fbgame.getKey()).child("prize").setValue(prize);
        fb_singlegames.child(fbgame.getKey()).child("time").setValue(Util.currentTimeToString());

        // Setting this pointer makes monitorSingleGame on this user post UserGameStart carrying
        // the new key.
        fb_users.child(UserManager.getInstance().profile.getId()).child("singlegame").setValue(fbgame.getKey());

    }

    /**
     * Clears only the current user's pointer, which makes monitorSingleGame post UserGameFinish;
     * the record under singlegames is kept.
     */
    public void finishSingleGame(SingleGame game) {

        fb_users.child(UserManager.getInstance().profile.getId()).child("singlegame").removeValue();

    }

    /**
     * Unlike finishSingleGame, this deletes the game record as well as the user's pointer.
     */
    public void cancelSingleGame(String gameid) {

        fb_singlegames.child(gameid).removeValue();
        fb_users.child(UserManager.getInstance().profile.getId()).child("singlegame").removeValue();

    }

    public void getSingleGame(String gameid) {

        init();
        // One-shot read; a missing record gives a null game in the success event, and a failure
        // posts GameGetFail, the same event that the multiplayer getGame posts.
        fb_singlegames.child(gameid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Event.SingleGameGetSuccess event = new Event.SingleGameGetSuccess();
                event.game = snapshot.getValue(SingleGame.class);
                EventBus.getDefault().post(event);
            }
            @Override
            public void onCancelled(FirebaseError error) {
                EventBus.getDefault().post(new Event.GameGetFail());
            }
        });

    }

    /**
     * Persistent listener that fires once with the current pointer and again on each change; a
     * null or empty value means no game, anything else is the game key. It posts the same event
     * types as monitorGame.
     */
    public void monitorSingleGame(String userid) {

        fb_users.child(userid).child("singlegame").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue() == null || snapshot.getValue().toString().isEmpty()) {
                    EventBus.getDefault().post(new Event.UserGameFinish());
                } else {
                    Event.UserGameStart event = new Event.UserGameStart();
                    event.gameid = snapshot.getValue().toString();
                    EventBus.getDefault().post(event);
                }
                Log.d(TAG, "User game info has changed.");
            }
            @Override
            public void onCancelled(FirebaseError error) {
                Log.d(TAG, "User monitoring for games cancelled.");
            }
        });

    }

    /**
     * Marks the record as WALKOVER and clears the pointer, so the record stays for later reading
     * while the user is released.
     */
    public void walkoverSingleGame(SingleGame game) {

        fb_singlegames.child(game.id).child("game_state").setValue("WALKOVER");
        fb_users.child(UserManager.getInstance().profile.getId()).child("singlegame").removeValue();

    }

    //MULTIPLAYER

    public void createGame (String inviter, String invited, long prize) {

        // Same push pattern as createSingleGame, but the record names both players and starts in
        // state WAITING.
        Firebase fbgame = fb_games.push();
        fb_games.child(fbgame.getKey()).child("id").setValue(fbgame.getKey());
        fb_games.child(fbgame.getKey()).child("inviter").setValue(inviter);
        fb_games.child(fbgame.getKey()).child("invited").setValue(invited);
        fb_games.child(fbgame.getKey()).child("game_state").setValue("WAITING");
        fb_games.child(fbgame.getKey()).child("prize").setValue(prize);
        fb_games.child(fbgame.getKey()).child("time").setValue(Util.currentTimeToString());

        //add the state to each user for easy query/event handling
        fb_users.child(inviter).child("game").setValue(fbgame.getKey());
        // Both players get the same key, so a monitorGame listener for either user posts
        // UserGameStart with it.
        fb_users.child(invited).child("game").setValue(fbgame.getKey());

    }

    /**
     * Clears both pointers before setting finished, so each player's monitorGame posts
     * UserGameFinish; the record is kept with finished set to true.
     */
    public void finishGame(Game game) {

        Firebase fbgame = fb_games.child(game.id);

        fb_users.child(game.inviter).child("game").removeValue();
        fb_users.child(game.invited).child("game").removeValue();

        fbgame.child("finished").setValue(true);

    }

    /**
     * Deletes the record and both pointers; the caller passes the player ids because the record is
     * not read first.
     */
    public void cancelGame(String gameid, String inviter, String invited) {

        fb_games.child(gameid).removeValue();
        fb_users.child(inviter).child("game").removeValue();
        fb_users.child(invited).child("game").removeValue();

    }

    public void getGame(String gameid) {

        init();
        // One-shot read that posts the Game, or null if the key has no record; a failure posts
        // GameGetFail.
        fb_games.child(gameid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Event.GameGetSuccess event = new Event.GameGetSuccess();
                event.game = snapshot.getValue(Game.class);
                EventBus.getDefault().post(event);
            }
            @Override
            public void onCancelled(FirebaseError error) {
                EventBus.getDefault().post(new Event.GameGetFail());
            }
        });

    }

    /**
     * Mirrors monitorSingleGame but watches the "game" pointer that createGame and cancelGame
     * write.
     */
    public void monitorGame(String userid) {

        fb_users.child(userid).child("game").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue() == null || snapshot.getValue().toString().isEmpty()) {
                    EventBus.getDefault().post(new Event.UserGameFinish());
                } else {
                    Event.UserGameStart event = new Event.UserGameStart();
                    event.gameid = snapshot.getValue().toString();
                    EventBus.getDefault().post(event);
                }
                Log.d(TAG, "User game info has changed.");
            }
            @Override
            public void onCancelled(FirebaseError error) {
                Log.d(TAG, "User monitoring for games cancelled.");
            }
        });

    }

    /**
     * Any value other than "inviter" marks invited_state; for example walkoverGame(g, "inviter")
     * sets game_state and inviter_state to WALKOVER and then clears both pointers.
     */
    public void walkoverGame(Game game, String user) {

        fb_games.child(game.id).child("game_state").setValue("WALKOVER");
        if(user.equals("inviter")) fb_games.child(game.id).child("inviter_state").setValue("WALKOVER");
        else fb_games.child(game.id).child("invited_state").setValue("WALKOVER");
        fb_users.child(game.inviter).child("game").removeValue();
        fb_users.child(game.invited).child("game").removeValue();

    }

    //---------------------------------TRIVIAS------------------------------------------------------

    public void getTriviaCount() {

        // Reads the stored count under trivia as an Integer and passes it into the success event.
        fb_trivia.child("count").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                EventBus.getDefault().post(new Event.TriviaGetCountSuccess(snapshot.getValue(Integer.class)));
            }
            @Override
            public void onCancelled(FirebaseError error) {
                // Failed to read value
                EventBus.getDefault().post(new Event.TriviaGetCountFail());
            }
        });

    }

    /**
     * Reads the whole trivia node once and picks random entries whose keys are numbers, then posts
     * them all in a single event.
     */
    public void getRandomTrivia(final int count) {

        fb_trivia.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<Trivia> result = new ArrayList<>();
                // Counts every child, including non-numeric ones such as "count", so draws range
                // over 0 to size minus 1.
                int size = (int)snapshot.getChildrenCount();
                Trivia trivia;
                HashSet<Integer> picked = new HashSet<>();
                // pick random ids; a missing or already picked id doesn't count, so the loop retries
                for(int i = count-1; i >= 0; --i) {
                    int randomid = new Random().nextInt(size);
                    // HashSet.add returns false for a repeat, which turns a duplicate draw into a
                    // retry just like a missing key.
                    if(snapshot.hasChild(String.valueOf(randomid)) && picked.add(randomid)) {
                        trivia = snapshot.child(String.valueOf(randomid)).getValue(Trivia.class);
                        // The id is taken from the drawn key, so each result carries the index it
                        // was found under.
                        trivia.id = randomid;
                        result.add(trivia);
                    } else {
                        ++i;
                    }
                }
                Event.TriviaGetRandomSuccess event = new Event.TriviaGetRandomSuccess();
                event.trivia = result;
                EventBus.getDefault().post(event);
            }
            @Override
            public void onCancelled(FirebaseError error) {
                // Failed to read value
                EventBus.getDefault().post(new Event.TriviaGetFail());
            }
        });

    }

    /**
     * Looks up one entry by key; a missing key posts a success event with null trivia.
     */
    public void getTrivia(String triviaid) {

        fb_trivia.child(triviaid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Event.TriviaGetSuccess event = new Event.TriviaGetSuccess();
                event.trivia = snapshot.getValue(Trivia.class);
                EventBus.getDefault().post(event);
            }
            @Override
            public void onCancelled(FirebaseError error) {
                // Failed to read value
                EventBus.getDefault().post(new Event.TriviaGetFail());
            }
        });

    }

    //---------------------------------USERS -------------------------------------------------------

    public void getUser(String userid) {

        // A missing user node gives a success event with a null user, so subscribers must check
        // for null.
        fb_users.child(userid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Event.UserGetSuccess event = new Event.UserGetSuccess();
                event.user = snapshot.getValue(User.class);
                EventBus.getDefault().post(event);
            }
            @Override
            public void onCancelled(FirebaseError error) {
                EventBus.getDefault().post(new Event.UserGetFail());
            }
        });

    }

    /**
     * Matches users whose "nick" child equals the given nick; one or more matches means taken.
     */
    public void isNickTaken(String nick) {

        Log.d(TAG, "looking for nick");
        Query query = fb_users.orderByChild("nick").equalTo(nick);
        query.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The query snapshot exists only when at least one user matched.
                if (dataSnapshot.exists()) {    //nickname not available
                    EventBus.getDefault().post(new Event.UserNickTaken());
                } else {                        //available
                    EventBus.getDefault().post(new Event.UserNickAvailable());
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.d(TAG, "canceled");
                // A cancelled query posts UserSigninFail instead of a nick-specific event.
                EventBus.getDefault().post(new Event.UserSigninFail());
            }

        });

    }

    /**
     * Two chained reads: first the placeholder count, then one random placeholder, which is
     * decoded from base64, written to a file and uploaded as the avatar of the given user.
     */
    public void setRandomPlaceholder(final Context ctx, final String userid) {

        Log.d(TAG, "setting random placeholder");
        fb_placeholders.child("size").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The count is stored as a number, which arrives as a Long; for a size of 5,
                // nextInt gives a key from 0 to 4.
                long size = (Long)snapshot.getValue();
                Log.d(TAG, ""+size);
                int randomid = new Random().nextInt((int)size);
                fb_placeholders.child(String.valueOf(randomid)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Any exception from decoding, writing the file or starting the upload
                        // posts UserAvatarUploadFail.
                        try {
                            String base64img = (String)snapshot.getValue();
                            Bitmap resized = Util.Base64ToBitmap(base64img);
                            File file = Util.bitmapToFile(ctx, resized);
                            AWSHelper.uploadUserAvatar(ctx, file, userid);
                        } catch (Exception e) {
                            e.printStackTrace();
                            EventBus.getDefault().post(new Event.UserAvatarUploadFail());
                        }
                    }
                    @Override
                    public void onCancelled(FirebaseError error) {
                        // Failed to read value
                        Log.d(TAG, error.toString());
                        // Only this inner read posts a failure event; if the size read fails, it
                        // is just logged.
                        EventBus.getDefault().post(new Event.UserAvatarUploadFail());
                    }
                });
            }
            @Override
            public void onCancelled(FirebaseError error) {
                // Failed to read value
                Log.d(TAG, error.toString());
            }
        });

    }

    //---------------------------------REFERRALS----------------------------------------------------

    public void refReward(String userid, final String referralId, final long referralPrize, final long referredPrize) {

        //create new referral log
        Firebase fbref = fb_referrals.push();
        // Stores a log entry linking the referrer and the referred user, with both prizes saved as
        // strings.
        fb_referrals.child(fbref.getKey()).child("referralid").setValue(referralId);
        fb_referrals.child(fbref.getKey()).child("referredid").setValue(userid);
        fb_referrals.child(fbref.getKey()).child("referralPrize").setValue(String.valueOf(referralPrize));
        fb_referrals.child(fbref.getKey()).child("referredPrize").setValue(String.valueOf(referredPrize));
        // After the log, the referred user's wallet is set to referredPrize rather than added to,
        // while the referrer's wallet below is read and increased.
        fb_referrals.child(fbref.getKey()).child("time").setValue(Util.currentTimeToString());

        //reward referred user
        fb_users.child(userid).child("wallet").setValue(String.valueOf(referredPrize), new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    System.out.println("Data could not be saved. " + firebaseError.getMessage());
                } else {
                    Log.d(TAG, "Updated referred wallet with reward.");
                }
            }
        });

        //reward referral user
        fb_users.child(referralId).child("wallet").addListenerForSingleValueEvent(new ValueEventListener() {
            // Adds the prize to the referrer's current wallet and writes the sum back as a string;
            // for example, a wallet of 100 and a prize of 50 becomes "150".
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Unboxes the stored wallet value, so the node must already hold a number.
                long prev = snapshot.getValue(Long.class);
                long after = prev + referralPrize;
                fb_users.child(referralId).child("wallet").setValue(String.valueOf(after), new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError != null) {
                            System.out.println("Data could not be saved. " + firebaseError.getMessage());
                        } else {
                            Log.d(TAG, "Updated referral wallet with reward.");
                        }
                    }
                });
            }
            @Override
            public void onCancelled(FirebaseError error) {
                // Failed to read value
                EventBus.getDefault().post(new Event.GameGetFail());
            }
        });

    }

    //---------------------------------CONFIG-------------------------------------------------------

    public void getConfig() {

        // Copies server settings into static fields of Global; numbers arrive as Long and text as
        // String.
        fb_config.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Global.prize1 = (Long) snapshot.child("prize1").getValue();
                Global.sprize1 = (Long) snapshot.child("sprize1").getValue();
                Global.prize_singleplayer = (Long) snapshot.child("prize_singleplayer").getValue();
                Global.prize_multiplayer = (Long) snapshot.child("prize_multiplayer").getValue();
                Global.referral_prize = (Long) snapshot.child("referral_prize").getValue();
                Global.referred_prize = (Long) snapshot.child("referred_prize").getValue();
                Global.specialOffer = (String) snapshot.child("specialOffer").getValue();
                Global.currentVersion = (String) snapshot.child("currentVersion").getValue();
                Global.trivia_count = (Long) snapshot.child("trivia_count").getValue();
                Global.basicPoints = (Long) snapshot.child("singleplayer_basicPoints").getValue();
                Global.firstLevel = (Long) snapshot.child("singleplayer_firstLevel").getValue();
                Global.walletDivider = (Long) snapshot.child("singleplayer_walletDivider").getValue();
                // Posted only after every field is assigned, so subscribers can read Global at
                // once; a cancelled read posts nothing.
                EventBus.getDefault().post(new Event.ConfigReceived());
            }
            @Override
            public void onCancelled(FirebaseError error) {}
        });

    }

    /**
     * Keyed by the device id passed in; the mere presence of a node means banned, whatever it
     * holds.
     */
    public void isBanned(final String androidid) {

        fb_banned.child(androidid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Posts exactly one of the two outcomes when the read succeeds; on cancellation no
                // event is posted.
                if(snapshot.exists()) EventBus.getDefault().post(new Event.IsUserBanned(true));
                else EventBus.getDefault().post(new Event.IsUserBanned(false));
            }
            @Override
            public void onCancelled(FirebaseError error) {}
        });

    }

    //-----------------------------------USERACTIVITY TRACKING--------------------------------------

    public void saveUserActivity(UserActivity userActivity) {

        // Records are keyed by Util.currentDateToString(), the same key getTodayUserActivity
        // reads, so saves that share that string overwrite each other's fields.
        String time = Util.currentDateToString();
        String userid = UserManager.getInstance().profile.id;
        fb_useractivity.child(userid).child(time).child("time").setValue(time);
        fb_useractivity.child(userid).child(time).child("userid").setValue(userid);
        fb_useractivity.child(userid).child(time).child("adsShown").setValue(userActivity.adsShown);
        fb_useractivity.child(userid).child(time).child("adsClicked").setValue(userActivity.adsClicked);
        fb_useractivity.child(userid).child(time).child("avgAdTime").setValue(userActivity.avgAdTime);
        fb_useractivity.child(userid).child(time).child("singleGamesPlayed").setValue(userActivity.singleGamesPlayed);
        fb_useractivity.child(userid).child(time).child("multiGamesPlayed").setValue(userActivity.multiGamesPlayed);
        fb_useractivity.child(userid).child(time).child("roundsPlayed").setValue(userActivity.roundsPlayed);

    }

    /**
     * Reads the record under the same date key that saveUserActivity writes.
     */
    public void getTodayUserActivity() {

        String time = Util.currentDateToString();
        String userid = UserManager.getInstance().profile.id;

        fb_useractivity.child(userid).child(time).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                UserActivity ua = new UserActivity();
                // With no record, a newly constructed UserActivity is posted, holding whatever
                // defaults that class gives.
                if(snapshot.exists()) {
                    ua.adsShown = (Long)snapshot.child("adsShown").getValue();
                    ua.adsClicked = (Long)snapshot.child("adsClicked").getValue();
                    ua.avgAdTime = (Long)snapshot.child("avgAdTime").getValue();
                    ua.singleGamesPlayed = (Long)snapshot.child("singleGamesPlayed").getValue();
                    ua.multiGamesPlayed = (Long)snapshot.child("multiGamesPlayed").getValue();
                    ua.roundsPlayed = (Long)snapshot.child("roundsPlayed").getValue();
                }

                EventBus.getDefault().post(new Event.TodayUserActivityReceived(ua));
            }

            @Override
            public void onCancelled(FirebaseError error) {}
        });

    }

    public void getLastUserActivity() {

        String userid = UserManager.getInstance().profile.id;
        // orderByKey with limitToLast(7) returns the seven greatest date keys in string order, so
        // which days are returned depends on the date string's format.
        fb_useractivity.child(userid).orderByKey().limitToLast(7).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<UserActivity> activities = new ArrayList<>();
                if(snapshot.exists()) {
                    // A node with children comes back as a map of key to field map; walking a
                    // HashMap's values does not follow key order, so the list is not sorted by
                    // date.
                    HashMap<String, Map<String, Object>> u = (HashMap<String, Map<String, Object>>) snapshot.getValue();
                    for(Map<String, Object> o : u.values()) {
                        UserActivity ua = new UserActivity();
                        ua.adsShown = (Long)o.get("adsShown");
                        ua.adsClicked = (Long)o.get("adsClicked");
                        ua.avgAdTime = (Long)o.get("avgAdTime");
                        ua.singleGamesPlayed = (Long)o.get("singleGamesPlayed");
                        ua.multiGamesPlayed = (Long)o.get("multiGamesPlayed");
                        ua.roundsPlayed = (Long)o.get("roundsPlayed");
                        activities.add(ua);
                    }
                }
                EventBus.getDefault().post(new Event.LastUserActivityReceived(activities));
            }
            @Override
            public void onCancelled(FirebaseError error) {}
        });

    }

    //------------------------------------HIGHSCORES------------------------------------------------

    public void getHighscores() {

        // Returns the ten entries with the highest "score" child.
        fb_highscores.orderByChild("score").limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<Highscore> highscores = new ArrayList<>();
                if(snapshot.exists()) {
                    // Values come out of a HashMap, so the list order does not match score order
                    // and subscribers must sort it to get a ranking.
                    HashMap<String, Map<String, Object>> u = (HashMap<String, Map<String, Object>>) snapshot.getValue();
                    for(Map<String, Object> o : u.values()) {
                        Highscore h = new Highscore();
                        h.userid = (String)o.get("userid");
                        h.time = (String)o.get("time");
                        h.score = (Long)o.get("score");
                        h.nick = (String)o.get("nick");
                        highscores.add(h);
                    }
                }
                EventBus.getDefault().post(new Event.HighscoresReceived(highscores));
            }
            @Override
            public void onCancelled(FirebaseError error) {}
        });

    }

    /**
     * Time, user id and nick are captured before the async read, so the stored time is when this
     * method was called, not when the write happens.
     */
    public void submitScore(final long score) {

        final String time = Util.currentDateToString();
        final String userid = UserManager.getInstance().profile.id;
        final String nick = UserManager.getInstance().profile.nick;
        fb_highscores.child(userid).child("score").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Writes only when no score exists or the new score is at least the saved one; for
                // example, with 120 saved, 120 rewrites the entry with a new time, while 90 leaves
                // it unchanged.
                if(snapshot.exists()) {
                    long savedscore = (Long)snapshot.getValue();
                    if(savedscore <= score) {
                        fb_highscores.child(userid).child("time").setValue(time);
                        fb_highscores.child(userid).child("userid").setValue(userid);
                        fb_highscores.child(userid).child("score").setValue(score);
                        fb_highscores.child(userid).child("nick").setValue(nick);
                    }
                } else {
                    fb_highscores.child(userid).child("time").setValue(time);
                    fb_highscores.child(userid).child("userid").setValue(userid);
                    fb_highscores.child(userid).child("score").setValue(score);
                    fb_highscores.child(userid).child("nick").setValue(nick);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A failed read is only printed, and nothing is written.
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });


    }

}
