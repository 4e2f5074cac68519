/*
 * Robolectric tests cover both ends of a multiplayer invitation: choosing an opponent from
 * UsersDialog, confirming in InviteDialog, and answering an InvitedDialog by accepting, declining
 * or having the game cancelled. user() seeds an account with a won count, an active flag and a
 * current game. offer() writes a game as the inviting device would, so the logged-in
 * MainActivity's listeners react. A local HttpServer, reached through the onesignal.api.url
 * property, records the push request sent to an inactive player.
 */
package com.zennono.light.dialog;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zennono.light.AppTest;
import com.zennono.light.R;
import com.zennono.light.activity.GameActivity;
import com.zennono.light.activity.MainActivity;
import com.zennono.light.api.Api;
import com.zennono.light.util.Event;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MultiplayerInvite extends AppTest {

    static String user(String nick, int won, boolean active, String game) {
        String uid = account(nick + "@x.io", nick, "0");
        db("users/" + uid + "/won").setValue(won);
        db("users/" + uid + "/active").setValue(active);
        db("users/" + uid + "/game").setValue(game);
        return uid;
    }

    static DialogFragment dialog(FragmentActivity a) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static String text(DialogFragment d, int id) {
        return ((TextView) d.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void invite() throws Exception {
        String me = account("me@x.io", "me", "0");
        user("ann", 9, true, "");
        String bob = user("bob", 3, true, "");
        user("cid", 20, true, "g0");
        String dan = user("dan", 1, false, "");
        db("users/" + dan + "/singlegame").setValue("s0");
        String eve = user("eve", 30, false, "");
        db("users/" + eve + "/gcmid").setValue("dev-eve");
        db("users/" + bob + "/lost").setValue(1);
        // Port 0 lets the system pick a free port, which getAddress reports for the property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final BlockingQueue<String> posts = new ArrayBlockingQueue<>(5);
        server.createContext("/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                // Each request is stored as its method followed by its whole body; the \\A
                // delimiter makes next() read the stream to its end, and the queue holds up to
                // five.
                posts.add(ex.getRequestMethod() + new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            // A length of -1 sends the 200 reply with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("onesignal.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            MainActivity main = logIn("me@x.io");
            click(main.getWindow().getDecorView(), R.id.button_multi);
            click(dialog(main).getView(), R.id.button_play);
            ListView list = (ListView) dialog(main).getView().findViewById(R.id.list);
            StringBuilder order = new StringBuilder();
            for (int i = 0; i < UsersDialog.adapter.getCount(); i++) order.append(UsersDialog.adapter.getItem(i).nick).append(' ');
            // ann, bob and me lead; then come cid, who is in game g0, and the inactive dan and
            // eve.
            assertEquals("ann bob me cid dan eve ", order.toString());

            // Position 2 is the user's own row, which gets a toast instead of an invite.
            tap(list, 2);
            assertEquals("It would be too easy!", toast());
            // cid already has game g0 and dan has a single game, so both are reported busy.
            tap(list, 3);
            assertTrue(toast().contains("busy"));
            tap(list, 4); // in a single game
            assertTrue(toast().contains("busy"));
            // eve is inactive but has a gcmid, so tapping her sends a push: a POST naming her
            // device with the text "me wants to play"; poll waits up to ten seconds for the
            // server's handler.
            tap(list, 5);
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post, post.startsWith("POST") && post.contains("dev-eve") && post.contains("me wants to play"));

            tap(list, 1);
            DialogFragment invite = dialog(main);
            assertTrue(invite instanceof InviteDialog);
            assertEquals("bob", text(invite, R.id.text_nick));
            // Confirming creates the game: both players point at it, bob is invited and the state
            // is WAITING, while no activity starts yet.
            click(invite.getView(), R.id.button_yes);
            String game = (String) read("users/" + me + "/game");
            assertEquals(game, read("users/" + bob + "/game"));
            assertEquals(bob, read("games/" + game + "/invited"));
            assertEquals("WAITING", read("games/" + game + "/game_state"));
            assertNull(started(main));

            // Once the other side marks the game ACCEPTED, MainActivity opens GameActivity with
            // the game's JSON.
            db("games/" + game + "/game_state").setValue("ACCEPTED");
            idle();
            Intent i = started(main);
            assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
            assertTrue(i.getStringExtra("game").contains(game));
        } finally {
            // Stopping the server and clearing the property in finally keeps later tests off this
            // port even when an assert fails.
            server.stop(0);
            System.clearProperty("onesignal.api.url");
        }
    }

    @Test
    public void footerOnceAndNoUser() {
        account("me@x.io", "me", "0");
        user("ann", 9, true, "");
        MainActivity main = logIn("me@x.io");
        click(main.getWindow().getDecorView(), R.id.button_multi);
        click(dialog(main).getView(), R.id.button_play);
        // Pausing and resuming with the list open must not add a second footer.
        getInstrumentation().callActivityOnPause(main);
        getInstrumentation().callActivityOnResume(main);
        idle();
        ListView list = (ListView) dialog(main).getView().findViewById(R.id.list);
        assertEquals(1, list.getFooterViewsCount());

        View footer = list.getChildAt(list.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // A tap on the footer, 10 px below its top, is sent as a down and an up; a second later
        // the dialog on screen is still a UsersDialog.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, footer.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog(main) instanceof UsersDialog);
    }

    @Before
    public void notificationSound() {
        // ShadowMediaPlayer needs media info for each data source it plays, so the notification
        // raw resource is registered before every test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zennono.light/" + R.raw.notification),
                new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void invited() {
        String me = account("me@x.io", "me", "0");
        String ann = account("ann@x.io", "ann", "0");
        MainActivity main = logIn("me@x.io");

        offer(me, ann, "g1", 200);
        DialogFragment d = dialog(main);
        assertEquals("ann invites you to a game for 200 satoshi!", text(d, R.id.text_desc));
        click(d.getView(), R.id.button_decline);
        // Declining deletes the game and both players' game pointers, and opens nothing.
        assertNull(read("games/g1"));
        assertNull(read("users/" + me + "/game"));
        assertNull(read("users/" + ann + "/game"));
        assertNull(started(main));

        offer(me, ann, "g2", 300);
        d = dialog(main);
        assertEquals("ann invites you to a game for 300 satoshi!", text(d, R.id.text_desc));
        click(d.getView(), R.id.button_accept);
        // Accepting sets game_state to ACCEPTED and opens GameActivity for g2.
        assertEquals("ACCEPTED", read("games/g2/game_state"));
        Intent i = started(main);
        assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("game").contains("g2"));
        offer(me, ann, "g3", 400); // after that game, a new invitation shows
        assertTrue(dialog(main) instanceof InvitedDialog);
    }

    @Test
    public void invitedThenCancelled() {
        String me = account("me@x.io", "me", "0");
        String ann = account("ann@x.io", "ann", "0");
        MainActivity main = logIn("me@x.io");
        offer(me, ann, "g1", 200);
        EventBus.getDefault().post(new Event.UserGameFinish()); // as a single game's end posts it
        idle();
        // The game-finish event leaves the pending invitation open.
        assertTrue(dialog(main) instanceof InvitedDialog);

        // When the inviter cancels, the dialog goes away with a toast, and a later offer shows a
        // new one.
        Api.init().cancelGame("g1", ann, me);
        idle();
        assertNull(dialog(main));
        assertEquals("The game was cancelled.", toast());
        offer(me, ann, "g2", 300);
        assertTrue(dialog(main) instanceof InvitedDialog);
    }

    /** The other device invites me, as Api.createGame writes it. */
    static void offer(String me, String other, String id, long prize) {
        db("games/" + id + "/id").setValue(id);
        db("games/" + id + "/inviter").setValue(other);
        db("games/" + id + "/invited").setValue(me);
        db("games/" + id + "/game_state").setValue("WAITING");
        db("games/" + id + "/prize").setValue(prize);
        db("users/" + me + "/game").setValue(id);
        db("users/" + other + "/game").setValue(id);
        // Running the main looper after the writes lets the dialog come up before offer returns.
        idle();
    }

    static void tap(ListView list, int pos) {
        // The item view is built from the adapter, and pos also serves as the id; idle() then runs
        // what the click queued.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }
}
