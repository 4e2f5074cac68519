/*
 * Tests the withdraw and history pages of AccountActivity, opened from the main screen of a user
 * logged in through the start screen, with backend data seeded by each test. Withdrawals go
 * through the real form. The checks are the toast each request gets, what a good request writes to
 * the wallet and the transactions list, and the once-a-day limit. The history tests check which
 * transactions the list shows, their order and texts, its empty view, reloading on resume, and
 * that a destroyed page leaves the event bus.
 */
package com.zennono.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennono.light.AppTest;
import com.zennono.light.R;
import com.zennono.light.util.Event;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class AccountPages extends AppTest {

    /**
     * The page accepts this address. withdraw changes its last character to get one the page
     * rejects.
     */
    private static final String GOOD = "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2";

    /**
     * Clicks a row on the main screen and builds AccountActivity from the intent that row started.
     */
    private AccountActivity open(MainActivity m, int row) {
        click(m.getWindow().getDecorView(), row);
        return start(AccountActivity.class, started(m));
    }

    /**
     * expect is matched as a prefix of the latest toast, and the full toast text is the assertion
     * message on failure.
     */
    private void send(AccountActivity a, String address, String amount, String expect) {
        type(a, R.id.edit_address, address);
        type(a, R.id.edit_withdraw, amount);
        click(a.getWindow().getDecorView(), R.id.button_withdraw);
        assertTrue(toast(), toast().startsWith(expect));
    }

    @Test
    public void withdraw() {
        String uid = account("ann@x.com", "ann", "10000");
        MainActivity m = logIn("ann@x.com");
        AccountActivity a = open(m, R.id.rl_withdraw);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("10000 satoshi", ((TextView) a.findViewById(R.id.text_amount)).getText().toString());

        // Each rejection is reached with the other fields valid. 6000 is the minimum, so 5999 is
        // one below it.
        send(a, "", "6000", "Bitcoin address is empty!");
        send(a, GOOD.substring(0, 33) + "3", "6000", "Bitcoin address is invalid.");
        send(a, GOOD, "6k", "Invalid number!");
        send(a, GOOD, "5999", "Please withdraw at least 6000");
        // With the wallet gone, a valid request gets the balance error instead of a success.
        db("users/" + uid + "/wallet").removeValue();
        idle();
        send(a, GOOD, "6000", "Error, balance not changed.");
        db("users/" + uid + "/wallet").setValue("10000");
        idle();
        // 10001 is one over the restored balance of 10000.
        send(a, GOOD, "10001", "You do not have enough bitcoins.");
        // No rejected attempt wrote a transaction.
        assertNull(read("transactions"));

        send(a, GOOD, "6000", "Withdrawal disposition sent.");
        // A good request of 6000 takes 10000 down to 4000, still stored as a string.
        assertEquals("4000", read("users/" + uid + "/wallet"));
        Map<?, ?> ts = (Map<?, ?>) read("transactions");
        assertEquals(1, ts.size());
        Map<?, ?> t = (Map<?, ?>) ts.values().iterator().next();
        assertEquals("WITHDRAW", t.get("type"));
        assertEquals("6000", t.get("value"));
        assertEquals(uid, t.get("userid"));
        assertEquals(GOOD, t.get("address"));
        // The stored time must lie between 60 seconds ago and now. Strings in yyyy-MM-dd HH:mm:ss
        // order the same way as the times they hold, so compareTo works.
        assertTrue(now(0).compareTo((String) t.get("time")) >= 0 && now(60).compareTo((String) t.get("time")) <= 0);
        // A request that was sent clears the amount field.
        assertEquals("", ((TextView) a.findViewById(R.id.edit_withdraw)).getText().toString());

        // A second withdrawal on the same day is refused, and the wallet stays at 4000.
        send(a, GOOD, "6000", "You withdrawed once today");
        assertEquals("4000", read("users/" + uid + "/wallet"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void history() {
        String uid = account("ann@x.com", "ann", "10000");
        // Ann's withdrawals from 3 hours, 5 minutes and 30 hours ago, plus one of bob's that her
        // list must leave out. The rows are expected newest first: k2, k1, k3.
        put("k1", uid, "7000", now(3 * 3600), true);
        put("k2", uid, "8000", now(300), false);
        put("k3", uid, "9000", now(30 * 3600), true);
        put("k4", account("bob@x.com", "bob", "0"), "6500", now(2), false);
        MainActivity m = logIn("ann@x.com");
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(3);
        idle();
        AccountActivity a = open(m, R.id.rl_account);
        click(a.getWindow().getDecorView(), R.id.text_history);
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());

        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(list.getEmptyView().isShown());
        // Unprocessed transactions show pending and processed ones paid. The date column is
        // relative to now.
        String[][] want = {{"8000", "pending", "5 minutes"}, {"7000", "paid", "3 hours"}, {"9000", "paid", "yesterday"}};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(want[i][0], text(row, R.id.text_value));
            // put stores 1Addr followed by the value as the address, so each row's address follows
            // from its value.
            assertEquals("1Addr" + want[i][0], text(row, R.id.text_address));
            assertEquals(want[i][1], text(row, R.id.text_badge));
            assertEquals(want[i][2], text(row, R.id.text_date));
        }
    }

    @Test
    public void historyEmpty() {
        account("ann@x.com", "ann", "10000");
        AccountActivity a = open(logIn("ann@x.com"), R.id.rl_withdraw);
        click(a.getWindow().getDecorView(), R.id.text_history);
        View empty = ((ListView) a.findViewById(R.id.list)).getEmptyView();
        // With no transactions at all, the list shows its empty view with its text instead of
        // rows.
        assertTrue(empty.isShown());
        assertEquals("No transactions yet", ((TextView) empty).getText().toString());
    }

    @Test
    public void historyEmptiedThenLeft() {
        String uid = account("ann@x.com", "ann", "10000");
        put("k1", uid, "7000", now(60), true);
        MainActivity m = logIn("ann@x.com");
        click(m.getWindow().getDecorView(), R.id.rl_withdraw);
        // Built through controller, so the test can pause, resume and destroy it itself.
        ActivityController<AccountActivity> c = controller(AccountActivity.class, started(m)).setup();
        click(c.get().getWindow().getDecorView(), R.id.text_history);
        assertEquals(1, ((ListView) c.get().findViewById(R.id.list)).getCount());
        // After the only transaction is removed, a pause and resume reloads the list, which then
        // shows its empty view.
        db("transactions/k1").removeValue();
        c.pause().resume();
        idle();
        assertTrue(((ListView) c.get().findViewById(R.id.list)).getEmptyView().isShown());

        // Destroying the page must unregister it, leaving no subscriber for UserWithdrawSuccess on
        // the bus.
        c.pause().stop().destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(Event.UserWithdrawSuccess.class));
    }

    /**
     * Writes the transaction field by field. For a pending one, processed is left absent rather
     * than false.
     */
    private static void put(String key, String uid, String value, String time, boolean processed) {
        String p = "transactions/" + key + "/";
        db(p + "type").setValue("WITHDRAW");
        db(p + "userid").setValue(uid);
        db(p + "value").setValue(value);
        db(p + "address").setValue("1Addr" + value);
        db(p + "time").setValue(time);
        if (processed) db(p + "processed").setValue(true);
    }

    /** The UTC time the given seconds ago, as the app stores it. */
    private static String now(int secondsAgo) {
        // Same format and zone as the stored time. The 1000L keeps the product a long, so offsets
        // beyond about 24.8 days (2147483 seconds) would not overflow an int.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
