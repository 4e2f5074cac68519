/*
 * Keeps the profile and activity data of the user-manager singleton across activity re-creation.
 * onSaveInstanceState serializes them to JSON and onCreate parses them back. Subclasses register
 * on the event bus from onStart to onDestroy, and react to user-data and last-activity events.
 */
package com.zennono.light.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zennono.light.model.User;
import com.zennono.light.model.UserActivity;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.UserManager;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import icepick.Icepick;
import icepick.State;

public abstract class BaseActivity extends AppCompatActivity {

    @State
    String userid;
    @State
    String userProfileJson;
    @State
    String userActivityJson;
    @State
    long adClickedTime;
    /**
     * Shared by every subclass and reassigned from the singleton in each onCreate.
     */
    static UserManager user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Icepick.restoreInstanceState(this, savedInstanceState);

        user = UserManager.getInstance();

        // Gson returns null for null JSON, so on a fresh start the singleton's existing profile is
        // kept.
        User u = new Gson().fromJson(userProfileJson, User.class);
        if (u != null)
            user.profile = u;
        // The saved id fills a profile that has none, and the profile's id fills a missing saved
        // id, so either source can supply it.
        if (user.profile.id == null && userid != null)
            user.profile.id = userid;

        if (userid == null && user.profile.id != null)
        userid = user.profile.id;

        // These calls come after the profile and id are restored, so they see the recovered
        // values.
        user.validateSession(this);

        user.createListener();

        UserActivity ua = new Gson().fromJson(userActivityJson, UserActivity.class);
        if (ua != null)
            user.userActivity = ua;


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values are read fresh from the singletons at save time, because the fields may still
        // hold what was loaded in onCreate.
        userid = UserManager.getInstance().profile.id;

        adClickedTime = AdsHelper.getInstance(this).adClickedTime;

        userProfileJson = new Gson().toJson(UserManager.getInstance().profile);
        userActivityJson = new Gson().toJson(UserManager.getInstance().userActivity);

        // This must come last, since it copies the fields set just above into outState.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(Event.UserDataChanged event) {
        user.active();
    }

    public void onEvent(Event.LastUserActivityReceived event) {

        UserManager.getInstance().processUserRating(event.ua);

    }

}
