/*
 * Runs the main screen: a four-page tab pager, with a loading overlay that covers it until
 * configuration, user profile and last-activity data have all arrived. onCreate binds the views
 * and sets up Firebase, OneSignal and ads. Each onResume shows the overlay again, registers on the
 * EventBus and starts the requests, and onPause unregisters unless an exit interstitial is
 * showing. EventBus handlers then hide the overlay, open config-driven dialogs, show game
 * invitation dialogs gated by the dialogvisible flag, and launch GameActivity when a game starts.
 * Back must be pressed twice within two seconds to show the exit interstitial, and the event sent
 * when it closes finishes the activity.
 */
package com.zennono.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.dialog.BonusDialog;
import com.zennono.light.dialog.FirsttimeDialog;
import com.zennono.light.dialog.InviteDialog;
import com.zennono.light.dialog.InvitedDialog;
import com.zennono.light.dialog.UpdateDialog;
import com.zennono.light.fragment.BestFragment;
import com.zennono.light.fragment.OtherFragment;
import com.zennono.light.fragment.TutorialFragment;
import com.zennono.light.fragment.UsersFragment;
import com.zennono.light.model.Game;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.BranchHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.Util;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import de.greenrobot.event.EventBus;

public class MainActivity extends BaseActivity {

    static final String TAG = "MainActivity";

    /**
     * Static, so every MainActivity instance shares it; onResume sets it false and onPause sets it
     * true.
     */
    static boolean isPaused = false;

    Api api;

    /**
     * Set true once an invited dialog has been requested, and cleared by GameCancel or
     * GameStarted; while it is true, both invitation dialog methods show nothing.
     */
    boolean dialogvisible = false;
    /**
     * True for 2000 ms after the first back press; a second press inside that window shows the
     * exit interstitial.
     */
    boolean backpressed = false;

    /**
     * hideLoading removes the overlay only when all three of these flags are true, and each flag
     * is set by its own EventBus handler.
     */
    boolean userProfileLoaded = false;
    boolean userActivityLoaded = false;
    boolean configLoaded= false;

    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Filled by ButterKnife.bind in onCreate through the generated MainActivity$$ViewBinder.
     */
    @Bind(R.id.pager) ViewPager pager;
    @Bind(R.id.tabs) TabLayout tabs;
    @Bind(R.id.loading) RelativeLayout loading;
    @Bind(R.id.text_loading) TextView text_loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before setUI, because setUI uses tabs without looking it up itself.
        ButterKnife.bind(this);
        setUI();

        // Firebase gets the context once, at creation, before any onResume runs.
        Firebase.setAndroidContext(this);
        OneSignal.init(this, "YOUR_GCM_SENDER_ID", "YOUR_ONESIGNAL_APP_ID");
        AdsHelper.getInstance(this).init(this);
        // The banner goes into the adView from activity_main; setUI adds a click logger to the
        // same view.
        AdsHelper.getInstance(this).loadBanner((AdView) findViewById(R.id.adView));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again after the unregister in onPause, also when no onStart came between.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // The overlay comes back on every resume and stays until the ConfigReceived,
        // UserDataChanged and LastUserActivityReceived handlers have each run and hideLoading sees
        // all three flags set.
        loading.setVisibility(View.VISIBLE);

        isPaused = false;

        // A new Api is taken on every resume and used for the requests that follow.
        api = Api.init();

        BranchHelper.setIdentity(this);

        // Global.firsttime is set by SignupActivity after an account is created, and it is not
        // cleared here, so the dialog appears on each resume while it stays true.
        if(Global.firsttime) {
            showFirsttimeDialog();
        }

        api.getConfig();

        user.sendGCMId();
        user.sendAndroidId(this);

        OneSignal.onResumed();
        api.monitorGame(user.profile.id);
        api.getLastUserActivity();

        // Requested early so the interstitial can be ready when a second back press calls
        // showInterstitial.
        AdsHelper.getInstance(this).requestInterstitial(this, AdsHelper.INTERSTITIAL_APP_EXIT);
    }

    @Override
    public void onPause(){
        super.onPause();

        OneSignal.onPaused();

        Log.d(TAG, "User inactive");
        user.inactive();

        isPaused = true;

        // While interstitialShown is true the activity stays registered, so AdInterstitialClosed
        // can still reach onEvent and finish it.
        if(AdsHelper.getInstance(this).interstitialShown == false) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MixpanelHelper.identify(this);
    }

    /**
     * Shows the invitation dialog for the given opponent unless dialogvisible is already set.
     */
    public void onEvent(Event.GameInvite item) {
        showInviteDialog(item.opponentid);
    }

    /**
     * Acts only when this user is not starting a game. cancelEventDelivery stops the event from
     * reaching later subscribers. If a dialog was already flagged, no new dialog opens, but the
     * event is still consumed and the flag stays true.
     */
    public void onEvent(Event.UserGameStart item) {
        if(user.isStartingGame == false) {
            showInvitedDialog(item.gameid);
            dialogvisible = true;
            EventBus.getDefault().cancelEventDelivery(item);
        }
    }

    /**
     * A cancelled game clears the flag so the next invitation can show.
     */
    public void onEvent(Event.GameCancel item) {
        dialogvisible = false;
    }

    public void onEvent(Event.GameStarted item) {
        // the invitation dialog closes as its game starts, so later invitations show again
        dialogvisible = false;
        startGame(item.game);
    }

    /**
     * Closing the exit interstitial ends the activity, which completes the double back press exit.
     */
    public void onEvent(Event.AdInterstitialClosed item) {
        finish();
    }

    // CONFIG RECEIVED
    @SuppressWarnings("unused")
    public void onEventMainThread(Event.ConfigReceived item) {
        configLoaded = true;
        hideLoading();

        // The three checks are independent, so one config event can open up to three dialogs.
        if(Util.isUpdate()) showUpdateDialog();
        if(Global.launch_bonus > 0) showBonusDialog();
        if(Util.usingAdblocker()) showAdblockerDialog();
    }

    /**
     * Overrides the base handler without calling super, so here profile data only sets its flag
     * and tries to hide the overlay.
     */
    @Override
    public void onEvent(Event.UserDataChanged event) {
        userProfileLoaded = true;
        hideLoading();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Event.LastUserActivityReceived event) {
        userActivityLoaded = true;
        hideLoading();
    }

    private void setUI() {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Looks up the same view ButterKnife already bound and sets the four-page adapter on it.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(mSectionsPagerAdapter);

        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tab labels come from SectionsPagerAdapter.getPageTitle, and selecting a tab turns
        // the pager.
        tabs.setupWithViewPager(pager);
        tabs.requestFocus();

        // These lookups return the views already bound by ButterKnife, and the overlay text is set
        // right after.
        loading = (RelativeLayout) findViewById(R.id.loading);
        text_loading = (TextView) findViewById(R.id.text_loading);

        text_loading.setText("Syncing...");

        // A tap on the banner is only logged to Mixpanel as a main banner hit.
        findViewById(R.id.adView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MixpanelHelper.hit(getBaseContext(), MixpanelHelper.TYPE_AD, MixpanelHelper.AD_BANNER_MAIN);
            }
        });
    }

    /**
     * The game is passed to GameActivity as a Gson JSON string under the "game" extra.
     */
    private void startGame(Game game) {
        Intent i = new Intent(this, GameActivity.class);
        i.putExtra("game", new Gson().toJson(game, Game.class));
        startActivity(i);
    }

    /**
     * Both invitation dialogs use the tag "dialog" and are suppressed while dialogvisible is true.
     */
    private void showInviteDialog(String opponentid) {
        if(dialogvisible == false) {
            DialogFragment f = new InviteDialog();
            Bundle bundle = new Bundle();
            bundle.putString("opponentid", opponentid);
            f.setArguments(bundle);
            f.show(getSupportFragmentManager().beginTransaction(), "dialog");
        }
    }

    private void showInvitedDialog(String gameid) {
        if(dialogvisible == false) {
            DialogFragment f = new InvitedDialog();
            Bundle bundle = new Bundle();
            bundle.putString("gameid", gameid);
            f.setArguments(bundle);
            f.show(getSupportFragmentManager().beginTransaction(), "dialog");
        }
    }

    private void showFirsttimeDialog() {
        DialogFragment f = new FirsttimeDialog();
        f.show(getSupportFragmentManager().beginTransaction(), "dialog");
    }

    private void showUpdateDialog() {
        DialogFragment f = new UpdateDialog();
        f.show(getSupportFragmentManager().beginTransaction(), "dialog");
    }

    private void showBonusDialog() {
        DialogFragment f = new BonusDialog();
        f.show(getSupportFragmentManager().beginTransaction(), "dialog");
    }

    private void showAdblockerDialog() {
        // The text and title come from string resources.
        Util.showPersistentDialog(this,
                R.string.adblocker_info,
                R.string.adblocker_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Example: presses at 0 ms and 1500 ms show the interstitial, while presses at 0 ms and
        // 2500 ms only show the toast again, because the posted Runnable has already reset the
        // flag.
        if(backpressed) {
            AdsHelper.getInstance(this).showInterstitial(this);
        } else {
            backpressed = true;
            Toast.makeText(this, getString(R.string.tap_to_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backpressed = false;
                }
            }, 2000);
        }
    }

    /**
     * Called by all three data handlers; it does nothing until the last of the three has arrived,
     * whatever their order.
     */
    private void hideLoading() {
        if(userProfileLoaded && userActivityLoaded && configLoaded) {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies the four tab pages and their titles, in the same position order.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 get an empty plain Fragment.
            Fragment fragment = new Fragment();
            switch (position) {
                case 0:
                    fragment = new TutorialFragment();
                    break;
                case 1:
                    fragment = new UsersFragment();
                    break;
                case 2:
                    fragment = new BestFragment();
                    break;
                case 3:
                    fragment = new OtherFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixes the positions at 0 to 3 for both getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.main_tab_wtf);
                    break;
                case 1:
                    title = getString(R.string.main_tab_play);
                    break;
                case 2:
                    title = getString(R.string.main_tab_best);
                    break;
                case 3:
                    title = getString(R.string.main_tab_other);
                    break;
                // Any other position falls back to the first tab's title.
                default:
                    title = getString(R.string.main_tab_wtf);
                    break;
            }
            return title;
        }
    }

    /**
     * Moves the pager to page i, from 0 to 3, and setupWithViewPager moves the selected tab with
     * it.
     */
    public void setTab(int i) {
        pager.setCurrentItem(i);
    }

}
