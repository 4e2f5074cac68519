/*
 * Each test logs in ann, who is seeded before every test with 1500 in her wallet, and checks what
 * the main screen and its four tabs do. The tests cover which activity or link a row opens, what
 * the best list and profile show, and how a picked image becomes a 200 by 200 avatar file. They
 * also check how ad callbacks and finished games are written to today's useractivity record and
 * feed the user's rating. Helpers switch tabs, find an attached fragment and name what a tap
 * started. The backend, statics and bus come fresh from AppTest before every test.
 */
package com.zennono.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.zennono.light.AppTest;
import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.dialog.BonusDialog;
import com.zennono.light.dialog.FirsttimeDialog;
import com.zennono.light.dialog.RankDialog;
import com.zennono.light.dialog.UpdateDialog;
import com.zennono.light.fragment.BestFragment;
import com.zennono.light.fragment.OtherFragment;
import com.zennono.light.fragment.TutorialFragment;
import com.zennono.light.api.Api;
import com.zennono.light.model.Highscore;
import com.zennono.light.model.UserActivity;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Native graphics mode gives real bitmap encoding and decoding, which the avatar upload check
 * depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainJobsTest extends AppTest {

    /**
     * Ann's id, which is new in every test because AppTest empties the backend first.
     */
    private String uid;

    @Before
    public void ann() {
        uid = account("ann@x.io", "ann", "1500");
    }

    /**
     * Selects tab i and returns the view of the first attached fragment of the given type, or
     * null. The pager may keep other tabs' fragments attached, so the type is what picks one.
     */
    private static View tab(MainActivity m, int i, Class<? extends Fragment> type) {
        m.setTab(i);
        idle();
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    /**
     * True while any fragment of the type is attached, e.g. a dialog fragment on screen.
     */
    private static boolean shown(MainActivity m, Class<?> type) {
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return true;
        return false;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a row and returns what it started: the activity's class name, else the intent's action. */
    private static String tap(Activity a, View root, int id) {
        click(root, id);
        Intent i = started(a);
        // An explicit intent gives a short class name such as .activity.AccountActivity, and an
        // implicit one gives its action and data. If the tap started nothing, started returns null
        // and this throws.
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
    }

    /**
     * Today's record for ann, keyed by the date string that Util builds.
     */
    private Map<?, ?> activity() {
        return (Map<?, ?>) read("useractivity/" + uid + "/" + Util.currentDateToString());
    }

    @Test
    public void mainScreen() {
        // Set before login. With it the update dialog shows, while backTwiceCloses, which stores
        // no version, sees none.
        db("config/currentVersion").setValue("1.40");
        Global.firsttime = true;
        // Only created, to pass a bonus extra of 700. This is what leads to the BonusDialog and
        // the launch_bonus reset to 0 checked below.
        controller(StartActivity.class, new Intent().putExtra("bonus", 700L)).create();
        MainActivity m = logIn("ann@x.io");

        assertEquals(4, ((TabLayout) m.findViewById(R.id.tabs)).getTabCount());
        assertEquals("Best", ((ViewPager) m.findViewById(R.id.pager)).getAdapter().getPageTitle(2));
        assertEquals(100, Global.prize1);
        assertEquals(200, Global.prize_multiplayer);
        assertEquals(24, Global.trivia_count);
        assertEquals(10000, Global.walletDivider);
        assertEquals(View.GONE, m.findViewById(R.id.loading).getVisibility());
        assertTrue(shown(m, UpdateDialog.class));
        assertTrue(shown(m, FirsttimeDialog.class));
        // Once the first-time dialog is shown, the flag is cleared.
        assertFalse(Global.firsttime);
        assertTrue(shown(m, BonusDialog.class));
        assertEquals(0, Global.launch_bonus);
        getInstrumentation().callActivityOnPause(m); // covered, not stopped
        // A pause alone followed by a resume must not leave the loading view showing.
        getInstrumentation().callActivityOnResume(m);
        idle();
        assertEquals(View.GONE, m.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void backTwiceCloses() {
        MainActivity m = logIn("ann@x.io");
        assertFalse(shown(m, UpdateDialog.class));
        m.onBackPressed();
        assertEquals("Tap back again to exit", toast());
        // Waits 2.1 s, past the window for a second press, so the next press counts as a first one
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        m.onBackPressed();
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void tutorialRows() {
        MainActivity m = logIn("ann@x.io");
        View t = tab(m, 0, TutorialFragment.class);
        ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
        click(t, R.id.rl_play);
        // rl_play and rl_deposit both jump to tab 1. setTab(0) goes back first, so the second jump
        // can be seen.
        assertEquals(1, pager.getCurrentItem());
        m.setTab(0);
        click(t, R.id.rl_deposit);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(".activity.AccountActivity", tap(m, t, R.id.rl_withdraw));
        assertEquals(".activity.ReferralActivity", tap(m, t, R.id.rl_referral));
        // The bitcoin link opens a view intent with an http url.
        assertTrue(tap(m, t, R.id.text_whatisbitcoin).startsWith(Intent.ACTION_VIEW + " http"));
    }

    @Test
    public void bestTab() {
        // Eleven scores from 10 to 110, plus ann's 55. The list keeps the top ten, so 10 and 20
        // drop out and ann lands at index 6, between 60 and 50.
        for (int i = 1; i <= 11; i++) {
            Map<String, Object> h = new HashMap<>();
            h.put("userid", "p" + i);
            h.put("nick", "n" + i);
            h.put("score", i * 10);
            h.put("time", "2024-01-0" + (i % 9 + 1));
            db("highscores/p" + i).setValue(h);
        }
        db("highscores/" + uid + "/nick").setValue("ann");
        db("highscores/" + uid + "/score").setValue(55);
        MainActivity m = logIn("ann@x.io");
        ListView list = (ListView) tab(m, 2, BestFragment.class).findViewById(R.id.list);
        ListAdapter a = list.getAdapter();
        long[] want = {110, 100, 90, 80, 70, 60, 55, 50, 40, 30};
        assertEquals(want.length, a.getCount());
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], ((Highscore) a.getItem(i)).score);
            TextView nick = (TextView) a.getView(i, null, list).findViewById(R.id.text_nick);
            // Only the logged-in user's row is drawn in the accent colour, and every other nick is
            // black.
            int colour = i == 6 ? m.getResources().getColor(R.color.accent_normal) : Color.BLACK;
            assertEquals(colour, nick.getCurrentTextColor());
        }
        assertEquals("ann", text(a.getView(6, null, list), R.id.text_nick));
        // Positions are shown as a number and a dot, counting from 1.
        assertEquals("1.", text(a.getView(0, null, list), R.id.text_position));
    }

    @Test
    public void otherTab() throws IOException {
        MainActivity m = logIn("ann@x.io");
        View o = tab(m, 3, OtherFragment.class);
        assertEquals("ann", text(o, R.id.text_nick));
        assertEquals("1500 satoshi", text(o, R.id.text_amount));
        // A fresh account with no activity is ranked Amateur at 40%, and the bar shows the same
        // 40.
        assertEquals("Amateur (40%)", text(o, R.id.text_rank));
        assertEquals(40f, ((RoundCornerProgressBar) o.findViewById(R.id.progress_rank)).getProgress(), 0);
        assertEquals(".activity.AccountActivity", tap(m, o, R.id.rl_account));
        assertEquals(".activity.AboutActivity", tap(m, o, R.id.rl_about));
        assertEquals(".activity.ReferralActivity", tap(m, o, R.id.rl_referral));
        assertTrue(tap(m, o, R.id.rl_faq).startsWith(Intent.ACTION_VIEW + " http"));
        click(o, R.id.rl_userinfo);
        // The user info area opens the rank dialog, which is added under the tag dialog.
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("dialog") instanceof RankDialog);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300 by 120 PNG is served for a gallery uri, so picking it needs no real gallery.
        Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery.test/pic/7");
        shadowOf(m.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        click(o, R.id.image_avatar);
        // Answers the picker that the avatar click started with that uri, as if the user had
        // chosen it.
        shadowOf(m).receiveResult(started(m), Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        byte[] file = Files.readAllBytes(upload("avatar/" + uid + ".png").toPath());
        Bitmap up = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The uploaded file is 200 by 200 even though the source was 300 by 120.
        assertEquals(200, up.getWidth());
        assertEquals(200, up.getHeight());
        // No dialog is still showing once the upload has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leftScreensLeaveTheBus() {
        MainActivity m = logIn("ann@x.io");
        View o = tab(m, 3, OtherFragment.class);
        click(o, R.id.rl_about);
        ActivityController<AboutActivity> about = controller(AboutActivity.class, started(m)).setup();
        about.pause().stop().destroy();
        // A destroyed screen must be unregistered from the bus.
        assertFalse(EventBus.getDefault().isRegistered(about.get()));

        click(o, R.id.image_avatar);
        // A cancelled pick followed by a pause must leave no subscriber for
        // UserAvatarUploadSuccess.
        shadowOf(m).receiveResult(started(m), Activity.RESULT_CANCELED, null);
        getInstrumentation().callActivityOnPause(m);
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(Event.UserAvatarUploadSuccess.class));
    }

    @Test
    public void ratingFromActivity() {
        MainActivity m = logIn("ann@x.io");
        AdsHelper ads = AdsHelper.getInstance(m);
        // 12 ads shown, 2 clicked and 2 single games finished are written to today's record, where
        // they read back as longs.
        for (int i = 0; i < 12; i++) ads.adShown();
        ads.adClicked();
        ads.adClicked();
        UserManager.getInstance().gameAction(UserManager.USERACTION_SINGLEGAME_FINISHED);
        UserManager.getInstance().gameAction(UserManager.USERACTION_SINGLEGAME_FINISHED);
        idle();
        assertEquals(12L, activity().get("adsShown"));
        assertEquals(2L, activity().get("adsClicked"));
        assertEquals(2L, activity().get("singleGamesPlayed"));
        // Today subscribes to the bus to catch the record that the API posts, which shows the API
        // reads back the same 12.
        Today today = new Today();
        EventBus.getDefault().register(today);
        Api.init().getTodayUserActivity();
        idle();
        assertEquals(12L, today.ua.adsShown);

        View o = tab(m, 3, OtherFragment.class);
        // With these counts the rating becomes 72, which shows as Expert with the yellowlight bar
        // colour.
        assertEquals(72.0, UserManager.getInstance().userRating, 1e-9);
        assertEquals("Expert (72%)", text(o, R.id.text_rank));
        assertEquals(m.getResources().getColor(R.color.rating_yellowlight),
                ((RoundCornerProgressBar) o.findViewById(R.id.progress_rank)).getProgressColor());
    }

    @Test
    public void interstitialRecorded() throws InterruptedException {
        MainActivity m = logIn("ann@x.io");
        // Registered by the app during login. The test calls them by hand in place of the ad SDK.
        InterstitialCallbacks ad = Appodeal.getInterstitialCallbacks();
        assertNotNull(ad);
        Appodeal.setLoaded(true);
        m.onBackPressed();
        // With an ad loaded, the second back press shows the interstitial instead of finishing the
        // screen.
        m.onBackPressed();
        idle();
        assertTrue(AdsHelper.getInstance(m).interstitialShown);
        assertFalse(m.isFinishing());
        ad.onInterstitialShown();
        ad.onInterstitialClicked();
        // Sleeps 100 ms so the time from shown to closed can be measured. The check below allows
        // 50 ms.
        Thread.sleep(100);
        ad.onInterstitialClosed();
        idle();
        // Closing the ad finishes the screen that the back press was leaving.
        assertTrue(m.isFinishing());
        assertEquals(1L, activity().get("adsShown"));
        assertEquals(1L, activity().get("adsClicked"));
        assertTrue((Long) activity().get("avgAdTime") >= 50);
        long time = (Long) activity().get("avgAdTime");
        ad.onInterstitialShown();
        ad.onInterstitialClosed(); // no click on this one
        idle();
        // The second ad is closed at once, so averaging its near-zero time with the first gives
        // time / 2 in integer division.
        assertEquals(time / 2, activity().get("avgAdTime"));
    }

    /** Takes what Api.getTodayUserActivity posts. */
    public static class Today {
        UserActivity ua;

        public void onEvent(Event.TodayUserActivityReceived e) {
            ua = e.ua;
        }
    }
}
