/*
 * Robolectric tests run the start-screen flows: a banned device, sign-up and its rejections, log
 * in and its errors, staying logged in across a relaunch, log out, the referral link and the about
 * links. submit() fills StartActivity's login form, and login() then starts the MainActivity that
 * the form opened. drain() and only() take the activity intents started since their previous call,
 * so each flow drains before the step it wants to check. newProcess() resets the app's singletons
 * to act as a relaunch, while preferences and backend data remain.
 */
package com.zennono.light.activity;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.zennono.light.AppTest;
import com.zennono.light.R;
import com.zennono.light.dialog.PersistentDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rsg.mailchimp.api.lists.ListMethods;

/** Jobs 1-5, 17, 18: launch, sign up, log in, stay logged in, log out, referral, about. */
public class StartJobsTest extends AppTest {

    @Test
    public void bannedDeviceGetsPersistentDialog() {
        // The device id is set to dev9, and that id is listed under banned before the start screen
        // opens.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev9");
        db("banned/dev9").setValue(true);
        StartActivity s = start(StartActivity.class, null);
        DialogFragment d = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(d instanceof PersistentDialog);
        // The banned dialog cannot be dismissed, the loading view stays up and no activity is
        // started.
        assertFalse(d.isCancelable());
        assertEquals(View.VISIBLE, s.findViewById(R.id.loading).getVisibility());
        assertTrue(drain().isEmpty());
    }

    @Test
    public void signUp() throws Exception {
        account("bob@x.io", "bob", "0");
        db("placeholders/size").setValue(1L); // the only placeholder must be picked too
        StartActivity s = start(StartActivity.class, null);
        click(root(s), R.id.text_signup);
        SignupActivity a = start(SignupActivity.class, only(SignupActivity.class));
        String mail = "ann.s@x.io";
        fill(a, mail, "pw", "bob");
        // bob is taken, so the first attempt only shows a toast; the second, with ann, goes
        // through.
        assertEquals("This nick is already taken", toast());
        fill(a, mail, "pw", "ann");
        String uid = uidOf("ann");
        assertEquals("ann", read("users/" + uid + "/nick"));
        assertEquals(uid, read("users/" + uid + "/id"));
        // A new user starts with the wallet string "0", and the record's id equals its own key.
        assertEquals("0", read("users/" + uid + "/wallet"));
        assertEquals(mail, read("users/" + uid + "/email"));
        assertTrue(upload("avatar/" + uid + ".png").length() > 0);
        // The mailing-list subscription arrives asynchronously, so this polls up to 100 times
        // every 20 ms, about two seconds, before the assert.
        for (int i = 0; i < 100 && !ListMethods.getSubscribedEmails().contains(mail); i++) Thread.sleep(20);
        assertTrue(ListMethods.getSubscribedEmails().contains(mail));
        // Sign-up finishes itself and starts exactly one StartActivity.
        assertTrue(a.isFinishing());
        only(StartActivity.class);
    }

    @Test
    public void signUpRejects() {
        account("bob@x.io", "bob", "0");
        SignupActivity a = start(SignupActivity.class, null);
        fill(a, "ann@x.io", "pw", "");
        // An empty nick is rejected before any request: no toast, and the loading view stays
        // hidden.
        assertNull(toast());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        fill(a, "bob@x.io", "pw", "ann");
        assertEquals("Signup fail, try again.", toast());
        // An email already in use fails with a toast and leaves the seeded user as the only
        // record.
        assertEquals(1, ((Map<?, ?>) read("users")).size());
    }

    @Test
    public void logIn() {
        String uid = account("bob@x.io", "bob", "0");
        StartActivity s = submit("bob@x.io", "secret");
        // A good login marks the user active, saves a non-empty token in preferences and moves on
        // to MainActivity.
        assertEquals(true, read("users/" + uid + "/active"));
        assertNotEquals("", token());
        assertTrue(s.isFinishing());
        only(MainActivity.class);
    }

    @Test
    public void logInErrors() {
        account("bob@x.io", "bob", "0");
        StartActivity s = submit("bob@x.io", "");
        // An empty password is rejected locally without toast or loading; wrong passwords and
        // unknown emails each get their own message, and no attempt starts an activity.
        assertNull(toast());
        assertEquals(View.GONE, s.findViewById(R.id.loading).getVisibility());
        submit("bob@x.io", "wrong");
        assertEquals("This password is incorrect.", toast());
        submit("ann@x.io", "secret");
        assertEquals("We do not have this email.", toast());
        assertTrue(drain().isEmpty());
    }

    @Test
    public void staysLoggedIn() throws Exception {
        account("bob@x.io", "bob", "0");
        login("bob@x.io");
        drain();
        String t = token();
        // After a relaunch the saved token alone takes StartActivity straight to MainActivity, and
        // no log line may contain the token.
        newProcess();
        start(StartActivity.class, null);
        only(MainActivity.class);
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.contains(t));
    }

    @Test
    public void logOut() throws Exception {
        account("bob@x.io", "bob", "0");
        MainActivity m = login("bob@x.io");
        click(otherTab(m), R.id.rl_logout);
        assertTrue(m.isFinishing());
        // Logging out clears the token to an empty string, so a relaunch shows the login form and
        // starts nothing.
        assertEquals("", token());
        only(StartActivity.class);
        newProcess();
        StartActivity s = start(StartActivity.class, null);
        assertEquals(View.GONE, s.findViewById(R.id.loading).getVisibility());
        assertTrue(drain().isEmpty());
    }

    @Test
    public void referral() throws Exception {
        String bob = account("bob@x.io", "bob", "1000");
        MainActivity m = login("bob@x.io");
        click(otherTab(m), R.id.rl_referral);
        ReferralActivity r = start(ReferralActivity.class, only(ReferralActivity.class));
        String link = ((TextView) r.findViewById(R.id.text_link)).getText().toString();
        assertTrue(link, link.startsWith("light://open?") && link.contains("id=" + bob));
        click(root(r), R.id.rl_link);
        // Sharing goes through a chooser, so only(null) skips the component check and the
        // ACTION_SEND intent is read from EXTRA_INTENT.
        Intent share = only(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        newProcess();
        // Clearing preferences drops bob's token, so opening the link leads to sign-up instead of
        // the main screen.
        PreferenceManager.getDefaultSharedPreferences(r).edit().clear().commit();
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        SignupActivity a = start(SignupActivity.class, only(SignupActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_welcome).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.text_welcome)).getText().toString().contains("bob"));
        fill(a, "ann@x.io", "pw", "ann");
        // Signing up through bob's link gives ann 300 and raises bob's 1000 to 1500.
        assertEquals("300", read("users/" + uidOf("ann") + "/wallet"));
        assertEquals("1500", read("users/" + bob + "/wallet"));
    }

    @Test
    public void referralLinkOfTheNextPlayer() {
        account("bob@x.io", "bob", "0");
        String ann = account("ann@x.io", "ann", "0");
        MainActivity m = login("bob@x.io");
        click(otherTab(m), R.id.rl_referral);
        ActivityController<ReferralActivity> r1 = controller(ReferralActivity.class, only(ReferralActivity.class)).setup();
        idle();
        r1.pause().stop().destroy(); // bob's link made, back to the main screen
        click(otherTab(m), R.id.rl_logout);
        getInstrumentation().callActivityOnPause(m); // finished
        drain();
        click(otherTab(login("ann@x.io")), R.id.rl_referral);
        ReferralActivity r = start(ReferralActivity.class, only(ReferralActivity.class));
        String link = ((TextView) r.findViewById(R.id.text_link)).getText().toString();
        // After bob logs out and ann logs in, the referral screen shows ann's id rather than the
        // link made for bob.
        assertTrue(link, link.contains("id=" + ann));
    }

    @Test
    public void about() {
        account("bob@x.io", "bob", "0");
        click(otherTab(login("bob@x.io")), R.id.rl_about);
        AboutActivity a = start(AboutActivity.class, only(AboutActivity.class));
        click(root(a), R.id.text_link);
        Intent link = only(null);
        click(root(a), R.id.text_wallet);
        Intent wallet = only(null);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        // Both about links open as ACTION_VIEW with different targets.
        assertNotEquals(link.getData(), wallet.getData());
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View otherTab(MainActivity m) {
        // Tab 3 holds the logout, referral and about rows; draining drops any intent the tab
        // switch started, so the caller's only() sees just its own click.
        m.setTab(3);
        idle();
        drain();
        // getRootView gives the whole view tree, in which the callers look up the rows by id.
        return m.findViewById(R.id.rl_logout).getRootView();
    }

    /** Fills in and sends the login form; a finished start screen is closed, as Android would. */
    private StartActivity submit(String email, String pass) {
        ActivityController<StartActivity> c = controller(StartActivity.class, null);
        c.setup();
        idle();
        type(c.get(), R.id.edit_email, email);
        type(c.get(), R.id.edit_pass, pass);
        click(root(c.get()), R.id.button_action);
        if (c.get().isFinishing()) c.pause().stop().destroy();
        return c.get();
    }

    private MainActivity login(String email) {
        submit(email, "secret");
        // The login must have started exactly one MainActivity, which is then started from that
        // intent.
        return start(MainActivity.class, only(MainActivity.class));
    }

    private static void fill(SignupActivity a, String email, String pass, String nick) {
        type(a, R.id.edit_email, email);
        type(a, R.id.edit_pass, pass);
        type(a, R.id.edit_nick, nick);
        click(root(a), R.id.button_action);
    }

    private static String uidOf(String nick) {
        for (Map.Entry<?, ?> e : ((Map<?, ?>) read("users")).entrySet())
            if (nick.equals(((Map<?, ?>) e.getValue()).get("nick"))) return (String) e.getKey();
        throw new AssertionError("no user " + nick);
    }

    private static String token() {
        // An empty string means no token is saved.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", "");
    }

    /** All intents started since the last call. */
    private static List<Intent> drain() {
        List<Intent> all = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue and a second drain right after returns nothing.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) all.add(i);
        return all;
    }

    /** The one intent started since the last call; for type, it must open that activity. */
    private static Intent only(Class<?> type) {
        List<Intent> all = drain();
        // The intent list is the failure message, so a wrong count shows what was started.
        assertEquals(all.toString(), 1, all.size());
        // A null type skips the component check, for chooser and view intents that open no app
        // activity.
        if (type != null) assertEquals(type.getName(), all.get(0).getComponent().getClassName());
        return all.get(0);
    }

    /** A relaunch: new process statics; the saved preferences and the backend (the server) stay. */
    private static void newProcess() throws Exception {
        // Nulling the _instance fields of these three classes and EventBus's defaultInstance
        // clears the in-memory state that a real relaunch would lose.
        for (String c : new String[]{"util.UserManager", "api.Api", "util.AdsHelper"})
            setStatic(Class.forName("com.zennono.light." + c), "_instance", null);
        setStatic(de.greenrobot.event.EventBus.class, "defaultInstance", null);
    }
}
