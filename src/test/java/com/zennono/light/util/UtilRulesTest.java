/*
 * Robolectric checks of the static helpers in Util; each test pins exact outputs for chosen inputs
 * rather than the formulas behind them. Two private helpers feed Util its own input forms: one
 * turns compact arrays into UserActivity lists, and the other turns an offset from now into the
 * timestamp string that prettyTime parses. Rating names, colours and relative times come from
 * resources, so they are looked up through the application context. The time test changes the JVM
 * default zone and restores it in finally. The update test sets the static Global.currentVersion
 * before each check.
 */
package com.zennono.light.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zennono.light.AppTest;
import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.model.UserActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilRulesTest extends AppTest {

    /**
     * The Robolectric application, whose resources back getRatingString, getRatingColor and
     * prettyTime.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Activities of {shown, clicked, avgAdTime, single, multi, rounds}. */
    private static double avg(long[]... days) {
        // Each array must hold at least six values, in the order named above, or indexing throws;
        // for example {10, 5, 0, 0, 0, 0} is one day with 10 ads shown and 5 clicked.
        ArrayList<UserActivity> list = new ArrayList<>();
        for (long[] d : days) {
            UserActivity ua = new UserActivity();
            ua.adsShown = d[0];
            ua.adsClicked = d[1];
            ua.avgAdTime = d[2];
            ua.singleGamesPlayed = d[3];
            ua.multiGamesPlayed = d[4];
            ua.roundsPlayed = d[5];
            list.add(ua);
        }
        return Util.calculateAverageUserRating(list);
    }

    private String ago(long ms) {
        // The date goes through dateToString and back through prettyTime, so the test also covers
        // the string format the two share.
        return Util.prettyTime(Util.dateToString(new Date(new Date().getTime() - ms)), ctx);
    }

    @Test
    public void wilsonRatingAndLevel() {
        // Three positive and no negative votes give a score near 0.061 and level 6, while three
        // negatives on top lower the level.
        assertEquals(0.061, Util.calculateRating(3, 0), 0.001);
        assertEquals(6, Util.level(3, 0));
        assertEquals(0.0, Util.calculateRating(0, 0), 0);
        assertTrue(Util.level(3, 3) < Util.level(3, 0));
        assertEquals(33, Util.level(1000000, 0));
    }

    @Test
    public void averageUserRating() {
        assertEquals(50, avg(new long[]{10, 5, 0, 0, 0, 0}), 1e-9);
        assertEquals(51, avg(new long[]{0, 0, 0, 2, 0, 0}), 1e-9);
        assertEquals(11, avg(new long[]{11, 0, 0, 0, 0, 0}), 1e-9);
        assertEquals(75, avg(new long[]{15, 2, 0, 0, 0, 0}), 1e-9);
        assertEquals(-10, avg(new long[]{4, 3, 0, 0, 0, 0}), 1e-9);
        // Two records, {2 shown, 2 clicked} and {8 shown, 0 clicked}, must combine to 40, so
        // several days feed one figure.
        assertEquals(40, avg(new long[]{2, 2, 0, 0, 0, 0}, new long[]{8, 0, 0, 0, 0, 0}), 1e-9);
        assertEquals(60, avg(new long[]{1, 0, 3000, 0, 0, 0}, new long[]{1, 0, 1000, 0, 0, 0}), 1e-9);
        assertEquals(50, avg(new long[]{1, 0, 3000, 0, 0, 0}, new long[]{1, 0, 0, 0, 0, 0}), 1e-9);
        assertEquals(59, avg(new long[]{1, 0, 0, 4, 7, 450}), 1e-9);
        assertEquals(65, avg(new long[]{1, 0, 0, 99, 99, 5000}), 1e-9);
    }

    @Test
    public void ratingStringThresholds() {
        // Each boundary value falls in the lower band: 80 gives Expert and only 80.01 gives
        // Master, and likewise 60, 40 and 20 drop one band.
        double[] at = {80.01, 80, 60.5, 60, 40.5, 40, 20.5, 20, -5};
        String[] want = {"Master", "Expert", "Expert", "Regular", "Regular", "Amateur", "Amateur", "Beginner", "Beginner"};
        for (int i = 0; i < at.length; i++) assertEquals(want[i], Util.getRatingString(ctx, at[i]));
    }

    @Test
    public void ratingColorAtTen() {
        assertEquals(ctx.getResources().getColor(R.color.rating_reddark), Util.getRatingColor(ctx, 10));
    }

    @Test
    public void prettyTimeOutsideUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata's offset is five and a half hours, so any step that treated the stored time as
        // UTC would shift the results; finally restores the old zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("1 second", ago(0));
            // The clock runs on between building the date and formatting it, so 30 or 31 seconds
            // are both accepted.
            assertTrue(ago(30000).matches("3[01] seconds"));
            assertEquals("1 minute", ago(90000));
            assertEquals("5 minutes", ago(300000));
            assertEquals("1 hour", ago(5400000));
            assertEquals("5 hours", ago(18000000));
            // Thirty hours ago is expected to read as "yesterday" rather than as a count of hours.
            assertEquals("yesterday", ago(30 * 3600000L));
            assertEquals("5 March", Util.prettyTime("2020-03-05 10:07:00.123", ctx));
            // Text that cannot be parsed gives an empty string instead of an exception.
            assertEquals("", Util.prettyTime("not a time", ctx));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void mapClampsAndLog2() {
        // Inputs outside 0..10 are clamped to the ends of 0..5, and 4 maps linearly to 2.
        assertEquals(0, Util.map(-1, 0, 10, 0, 5), 0);
        assertEquals(5, Util.map(11, 0, 10, 0, 5), 0);
        assertEquals(2, Util.map(4, 0, 10, 0, 5), 1e-9);
        assertEquals(0, Util.log2(1));
        assertEquals(3, Util.log2(8));
        // log2 rounds down: 9 gives 3, the same as 8.
        assertEquals(3, Util.log2(9));
        try {
            Util.log2(0);
            throw new AssertionError("log2(0) must throw");
        } catch (IllegalArgumentException expected) {
            // floor of log2 is undefined for 0
        }
    }

    @Test
    public void errorToString() {
        // INVALID_TOKEN, the code Backend reports for an unknown custom token, is expected to give
        // the general message.
        assertEquals("This email is already taken.", Util.errorToString("EMAIL_TAKEN"));
        assertEquals("Check your internet connection.", Util.errorToString("NETWORK_ERROR"));
        assertEquals("Check your internet connection.", Util.errorToString("DISCONNECTED"));
        assertEquals("That's an error.", Util.errorToString("INVALID_TOKEN"));
    }

    @Test
    public void isUpdate() {
        // isUpdate reads the static Global.currentVersion, so each assignment below changes the
        // result of the next call.
        assertFalse(Util.isUpdate());
        Global.currentVersion = "1.4";
        assertTrue(Util.isUpdate());
        Global.currentVersion = "1.33";
        assertFalse(Util.isUpdate());
        Global.currentVersion = "1.2";
        assertFalse(Util.isUpdate());
    }
}
