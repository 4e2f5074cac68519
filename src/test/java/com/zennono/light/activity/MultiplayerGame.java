/*
 * Robolectric tests drive GameActivity through a two-player trivia match by writing the opponent's
 * side into the backend tree and moving the main looper's clock. open() seeds two accounts, logs
 * in as "me", stores game g1 and starts the activity with that game as JSON, and sets side to the
 * opponent's role. round() then plays one round as the opponent under that side and needs
 * consecutive round numbers. circles() turns the five round images into a string such as "M---O"
 * for the asserts. The tests cover a five-round draw, an early win, a walkover, tied times, and
 * leaving by pause or back press.
 */
package com.zennono.light.activity;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennono.light.AppTest;
import com.zennono.light.R;
import com.zennono.light.model.Game;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MultiplayerGame extends AppTest {

    GameActivity g;
    String side;

    /** Logs in "me" and opens the game g1 (prize 200) as MainActivity does once it is accepted. */
    void open(boolean inviter) {
        String me = account("me@x.io", "me", "0");
        String other = account("op@x.io", "op", "0");
        MainActivity main = logIn("me@x.io");
        // When inviter is true "me" takes the first player slot, so this device is the inviter of
        // g1 and the opponent plays the invited side.
        Game game = inviter ? new Game("g1", me, other, 0, 200) : new Game("g1", other, me, 0, 200);
        db("games/g1").setValue(game);
        // The opponent's role, used as the prefix of the paths round() writes, such as
        // games/g1/invited_state.
        side = inviter ? "invited" : "inviter";
        g = start(GameActivity.class, new Intent(main, GameActivity.class).putExtra("game", new Gson().toJson(game)));
    }

    /** One round: the opponent gets READY, I answer after myTime ms, the opponent answers in opTime ms. */
    void round(int n, boolean meRight, long myTime, boolean opRight, int opTime) {
        // Between rounds the answer buttons stay disabled until the opponent reports READY.
        assertFalse(g.findViewById(R.id.button_true).isEnabled());
        // WAITING goes in first so that READY is a fresh change in every round, even when the
        // previous round left it READY.
        db("games/g1/" + side + "_state").setValue("WAITING");
        db("games/g1/" + side + "_state").setValue("READY");
        idle();
        Object id = read("games/g1/trivia/" + n);
        assertEquals(read("trivia/" + id + "/statement"), text(R.id.text_q));
        // Numbers come back from the backend as Long, so isCorrect is compared with a Long 1 to
        // learn whether the statement is true.
        boolean truth = Long.valueOf(1).equals(read("trivia/" + id + "/isCorrect"));
        // Letting myTime ms pass before the click makes that my answer time, as the draw test
        // checks with 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(myTime));
        // The answer is right exactly when meRight is set: for meRight false and a true statement
        // it clicks the false button.
        click(g.getWindow().getDecorView(), meRight == truth ? R.id.button_true : R.id.button_false);
        db("games/g1/round/" + n + "/" + side + "/answer").setValue(opRight == truth ? 1 : 0);
        db("games/g1/round/" + n + "/" + side + "/time").setValue(opTime);
        idle();
        // 2100 ms lets the delayed work after the result run, so the next round can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /**
     * Maps each round image's source drawable to M for round_me, O for round_op and - otherwise,
     * from image_round1 to image_round5.
     */
    String circles() {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.image_round1, R.id.image_round2, R.id.image_round3, R.id.image_round4, R.id.image_round5}) {
            int res = shadowOf(((ImageView) g.findViewById(id)).getDrawable()).getCreatedFromResId();
            s.append(res == R.drawable.round_me ? "M" : res == R.drawable.round_op ? "O" : "-");
        }
        return s.toString();
    }

    String text(int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    @Test
    public void inviterPlaysFiveRoundsToADraw() {
        open(true);
        List<?> ids = (List<?>) read("games/g1/trivia");
        // The inviter's activity picks five different trivia ids itself and marks itself READY
        // without any opponent input.
        assertEquals(5, new HashSet<>(ids).size());
        assertEquals("READY", read("games/g1/inviter_state"));

        // Both right, me at 0 ms against 500: the round is mine and fills the first circle; in
        // round 1 both are wrong and nothing changes.
        round(0, true, 0, true, 500);
        assertEquals("M----", circles());
        round(1, false, 0, false, 0);
        assertEquals("M----", circles());
        // Both right but the opponent is faster, 100 ms against 1000, so its circle fills from the
        // right end.
        round(2, true, 1000, true, 100);
        assertEquals("M---O", circles());
        assertEquals(1000L, read("games/g1/round/2/inviter/time"));
        // Round 3 goes to me and round 4 to the opponent, so the match ends 2 to 2 as MM-OO.
        round(3, true, 0, false, 0);
        round(4, false, 0, true, 0);
        assertEquals("MM-OO", circles());
        assertEquals(View.VISIBLE, g.findViewById(R.id.rl_finish).getVisibility());
        assertEquals("Draw", text(R.id.text_lastresult));
        // On a draw the inviter's wallet goes from 0 to 100, half of the 200 prize; wallets are
        // stored as strings.
        assertEquals("100", read("users/" + g.game.inviter + "/wallet"));
    }

    @Test
    public void invitedWinsAfterThreeRounds() {
        open(false);
        // As the invited player the activity stays WAITING until the inviter's trivia list
        // appears, and only then turns READY.
        assertEquals("WAITING", read("games/g1/invited_state"));
        db("games/g1/trivia").setValue(Arrays.asList(7, 2, 11, 0, 5));
        idle();
        assertEquals("READY", read("games/g1/invited_state"));

        round(0, true, 0, false, 0);
        round(1, true, 0, true, 900);
        // A third won round decides the match of five, so it ends here and pays the whole 200.
        round(2, true, 0, false, 0);
        assertEquals("MMM--", circles());
        assertEquals(View.VISIBLE, g.findViewById(R.id.rl_finish).getVisibility());
        assertEquals("You won!", text(R.id.text_lastresult));
        assertEquals("+ 200 satoshi", text(R.id.text_amount));
        assertEquals("200", read("users/" + g.game.invited + "/wallet"));
    }

    @Test
    public void opponentLeaving() {
        open(false);
        db("games/g1/trivia").setValue(Arrays.asList(1, 2, 3, 4, 5));
        round(0, false, 0, true, 0);
        // The opponent walks over after winning round 0, and the game still ends as my win with
        // the full prize.
        db("games/g1/inviter_state").setValue("WALKOVER");
        idle();
        assertEquals("Opponent just walked over from the game. You won!", toast());
        assertEquals("You won!", text(R.id.text_lastresult));
        assertEquals("200", read("users/" + g.game.invited + "/wallet"));
    }

    @Test
    public void equalTimesGoToTheInviter() {
        open(false);
        db("games/g1/trivia").setValue(Arrays.asList(1, 2, 3, 4, 5));
        // A tie at 1000 ms goes to the inviter, the opponent here, so its circle fills and the
        // result reads Too late!
        round(0, true, 1000, true, 1000);
        assertEquals("----O", circles());
        assertEquals("Too late!", text(R.id.text_result));
    }

    @Test
    public void pauseAndResumeKeepTheWalkover() {
        open(true);
        // Pausing the inviter's screen writes its own state WALKOVER, and resuming neither undoes
        // it nor changes the trivia list.
        getInstrumentation().callActivityOnPause(g);
        getInstrumentation().callActivityOnResume(g);
        idle();
        assertEquals("WALKOVER", read("games/g1/inviter_state"));
        assertEquals(5, ((List<?>) read("games/g1/trivia")).size());
    }

    @Test
    public void leavingWalksOverOnce() {
        open(false);
        g.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("WALKOVER", read("games/g1/invited_state"));
        db("users/" + g.game.inviter + "/game").setValue("g2"); // the opponent's next game
        // The pause after the confirmed leave must keep the opponent's new game pointer, so the
        // walkover steps run only at the leave.
        getInstrumentation().callActivityOnPause(g);
        assertEquals("g2", read("users/" + g.game.inviter + "/game"));
    }
}
