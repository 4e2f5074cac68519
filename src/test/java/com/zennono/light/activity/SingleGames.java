/*
 * Robolectric tests play the single-player classic mode (SingleGameActivity) and the newer mode
 * (SingleGameActivity_v2), checking prizes, points, levels, hearts and wallet credits. open()
 * seeds an account with a given wallet and logs in. It then swipes MainActivity's pager to page 1,
 * taps a game button and returns the intent that tap started, pausing MainActivity. Each test
 * starts the game activity from that intent. pass() moves the main looper's clock, answer() picks
 * the button that makes an answer right or wrong, and play() checks what one timed right answer
 * earns.
 */
package com.zennono.light.activity;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.appodeal.ads.Appodeal;
import com.zennono.light.AppTest;
import com.zennono.light.R;
import com.zennono.light.model.Trivia;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.UserManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class SingleGames extends AppTest {

    private String uid;

    /** Logs in with this wallet, taps a game button on the play tab; returns the game's intent. */
    private Intent open(String wallet, int button) {
        uid = account("ann@x.io", "ann", wallet);
        MainActivity m = logIn("ann@x.io");
        ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
        // The game buttons sit on the pager's second page, so it is selected and idled before the
        // click can find them.
        pager.setCurrentItem(1);
        idle();
        click(pager, button);
        Intent game = started(m);
        getInstrumentation().callActivityOnPause(m);
        return game;
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void answer(Activity a, Trivia t, boolean right) {
        // The true button is right exactly when isCorrect is 1; for isCorrect 0 and right true it
        // clicks the false button.
        click(a.getWindow().getDecorView(), (t.isCorrect == 1) == right ? R.id.button_true : R.id.button_false);
    }

    private static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void classic() {
        db("config/prize_singleplayer").setValue(100L);
        // An interstitial marked as loaded can be shown, and the loop expects it only after the
        // sixth answer.
        Appodeal.setLoaded(true);
        SingleGameActivity a = start(SingleGameActivity.class, open("1000", R.id.button_classic));
        String game = (String) read("users/" + uid + "/singlegame");
        assertEquals(uid, read("singlegames/" + game + "/userid"));
        Set<String> shown = new HashSet<>();
        int won = 0;
        // Six rounds with only round 2 wrong: each right answer adds 40 to the shown satoshi,
        // ending at 200, and no statement repeats.
        for (int r = 0; r < 6; r++) {
            assertEquals(a.currentTrivia.statement, text(a, R.id.text_q));
            assertTrue(shown.add(a.currentTrivia.statement));
            answer(a, a.currentTrivia, r != 2);
            assertEquals(r == 5, AdsHelper.getInstance(a).interstitialShown);
            // Closing the interstitial through its callback lets the game go on after the ad.
            if (r == 5) Appodeal.getInterstitialCallbacks().onInterstitialClosed();
            pass(2000);
            if (r != 2) won++;
            assertEquals(String.valueOf(won * 40), text(a, R.id.text_satoshi));
        }
        assertEquals(6, a.currentRound);
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.rating_4), text(a, R.id.text_lastresult));
        // The winnings are credited once leaving is confirmed: 1000 plus 5 × 40 gives 1200.
        assertEquals("1200", read("users/" + uid + "/wallet"));
    }

    @Test
    public void classicLeftDuringTheResult() {
        db("config/prize_singleplayer").setValue(100L);
        SingleGameActivity a = start(SingleGameActivity.class, open("1000", R.id.button_classic));
        answer(a, a.currentTrivia, true);
        // Pausing while the result still shows credits that round's 40 at once: 1000 becomes 1040.
        getInstrumentation().callActivityOnPause(a);
        assertEquals("1040", read("users/" + uid + "/wallet"));
    }

    @Test
    public void newModeLeftDuringTheResult() {
        SingleGameActivity_v2 a = start(SingleGameActivity_v2.class, open("20000", R.id.button_new));
        answer(a, a.currentTrivia, true);
        // The new mode does the same with its first prize: 20000 becomes 20060.
        getInstrumentation().callActivityOnPause(a);
        assertEquals("20060", read("users/" + uid + "/wallet"));
    }

    @Test
    public void newMode() {
        SingleGameActivity_v2 a = start(SingleGameActivity_v2.class, open("20000", R.id.button_new));
        assertEquals(uid, read("singlegames/" + read("users/" + uid + "/singlegame") + "/userid"));
        answer(a, a.currentTrivia, true);
        // The first right answer here earns 60 satoshi and 15 points, and the level bar starts
        // with a maximum of 100.
        assertEquals("+60", text(a, R.id.text_prize));
        pass(2000);
        assertEquals("60", text(a, R.id.text_satoshi));
        assertEquals("15 points", text(a, R.id.text_points));
        assertEquals(15f, a.level_progress.getProgress(), 0);
        assertEquals(100f, a.level_progress.getMax(), 0);
        // Six wrong answers follow; the first five empty image_heart1 to image_heart5 in turn (h 4
        // gives heart 1), and the finish panel shows only after the pause that follows the sixth.
        for (int h = 4; h >= -1; h--) {
            answer(a, a.currentTrivia, false);
            if (h >= 0) {
                ImageView heart = (ImageView) a.findViewById(a.getResources().getIdentifier("image_heart" + (5 - h), "id", a.getPackageName()));
                assertEquals(R.drawable.ic_favorite_border_white_36dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
            }
            assertEquals(View.GONE, a.findViewById(R.id.rl_finish).getVisibility());
            pass(2000);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_finish).getVisibility());
        assertEquals(a.getString(R.string.rating_0), text(a, R.id.text_lastresult));
        // Wrong answers pay nothing, so the wallet keeps 20000 plus 60, and the 15 points reach
        // the high score board.
        assertEquals("20060", read("users/" + uid + "/wallet"));
        assertEquals(15L, read("highscores/" + uid + "/score"));
        db("highscores").removeValue(); // a reset of the board stays
        idle();
        assertNull(read("highscores/" + uid));
        click(a.getWindow().getDecorView(), R.id.button_end);
        assertTrue(a.isFinishing());
    }

    /** Answers right ms after the statement showed (animations move the clock too); checks what it brought. */
    private static void play(SingleGameActivity_v2 a, long ms, long points, long prize) {
        long p = a.points, s = a.wonSatoshi;
        // Moves the clock only up to ms after timeAnswerStart; if animations already took longer,
        // max keeps the step at 0.
        pass(Math.max(0, a.timeAnswerStart + ms - SystemClock.elapsedRealtime()));
        answer(a, a.currentTrivia, true);
        assertEquals("+" + prize, text(a, R.id.text_prize));
        assertEquals(points, a.points - p);
        assertEquals(prize, a.wonSatoshi - s);
        pass(2000);
    }

    @Test
    public void newModeRules() {
        SingleGameActivity_v2 a = start(SingleGameActivity_v2.class, open("1000000", R.id.button_new));
        // At level 1 quicker answers earn more: 3000, 2000 and 1000 ms give 15, 16 and 17 points,
        // 999 ms gives 18, and each prize is four times the points.
        play(a, 3000, 15, 60);
        play(a, 2000, 16, 64);
        play(a, 1000, 17, 68);
        play(a, 999, 18, 72);
        a.points = 381;
        // 381 plus 18 is 399: the player is at level 2, and level 3 comes at 400.
        play(a, 0, 18, 72);
        assertEquals(2, a.level);
        assertEquals(400, a.nextLevelPoints);
        // An instant answer at level 2 earns 22; 399 plus 22 is 421, so level 3 begins and the bar
        // shows 421 − 400 = 21 of 800 − 400 = 400.
        play(a, 0, 22, 88);
        assertEquals(3, a.level);
        assertEquals(800, a.nextLevelPoints);
        assertEquals(21f, a.level_progress.getProgress(), 0);
        assertEquals(400f, a.level_progress.getMax(), 0);
        a.level = 9;
        // Forced to level 9, a 1000 ms answer earns 35 points and 350 satoshi; at level 8 an
        // instant one earns 34 and 136.
        play(a, 1000, 35, 350);
        a.level = 8;
        play(a, 0, 34, 136);
        UserManager.getInstance().userRating = 4;
        // With the user rating set to 4, an instant answer earns 24 points but only 10 satoshi.
        play(a, 0, 24, 10);
    }

    @Test
    public void restore() throws Exception {
        // A controller is kept so the test can pause, save and destroy the activity step by step.
        ActivityController<SingleGameActivity_v2> c = controller(SingleGameActivity_v2.class, open("1000", R.id.button_new));
        SingleGameActivity_v2 a = c.setup().get();
        idle();
        a.points = 190;
        // 190 plus 13 gives the 203 checked after the restore, and the wrong answer costs one
        // heart.
        play(a, 0, 13, 52);
        answer(a, a.currentTrivia, false);
        pass(2000);
        Bundle state = new Bundle();
        c.pause().stop().saveInstanceState(state).destroy();
        // Clearing the UserManager singleton makes the recreated activity rebuild the user from
        // the saved state, as the next asserts show.
        setStatic(UserManager.class, "_instance", null);
        ActivityController<SingleGameActivity_v2> r = controller(SingleGameActivity_v2.class, c.getIntent()).create(state);
        UserManager user = UserManager.getInstance();
        assertEquals("ann", user.profile.nick);
        assertEquals(uid, user.profile.id);
        assertEquals(2, user.userActivity.roundsPlayed);
        // The restored activity gets back the hearts, points and level it had before.
        a = r.start().restoreInstanceState(state).postCreate(state).resume().visible().get();
        idle();
        assertEquals(4, a.hearts);
        assertEquals(203, a.points);
        assertEquals(2, a.level);
        assertEquals(400, a.nextLevelPoints);
        assertEquals("203 points", text(a, R.id.text_points));
    }
}
