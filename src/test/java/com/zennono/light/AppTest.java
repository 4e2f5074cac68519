/*
 * Base for tests that drive the app's activities in Robolectric against a local backend. Before
 * each test it clears singleton, event bus, ad and Global statics by reflection and points uploads
 * and push requests at local targets. After each test it takes down every activity built through
 * its helpers. The helpers script a user: account seeds a backend user, logIn goes through the
 * start screen to MainActivity, and read, type, click, toast and started act on or inspect that
 * state. click and read idle the main looper, so queued work has finished before a check.
 */
package com.zennono.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.zennono.light.activity.MainActivity;
import com.zennono.light.activity.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Base of the app's tests: a fresh backend and fresh process statics, as after a new process start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Every controller built through start, controller or logIn, so tearDown can finish them in
     * order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        Firebase.reset();
        // Class.forName and getDeclaredField throw if a class or its _instance field is missing,
        // which fails the test before it runs.
        for (String c : new String[]{"util.UserManager", "api.Api", "util.AdsHelper", "util.AWSHelper"})
            setStatic(Class.forName("com.zennono.light." + c), "_instance", null);
        setStatic(com.zennono.light.util.AWSHelper.class, "s3", null);
        // EventBus builds its default instance on first use, so nulling it drops subscribers that
        // an earlier test's activities left registered.
        setStatic(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        // Clears the interstitial callbacks and loaded flag, so a test sees only callbacks
        // registered during its own login.
        setStatic(com.appodeal.ads.Appodeal.class, "interstitialCallbacks", null);
        com.appodeal.ads.Appodeal.setLoaded(false);
        // Tests that need other values set them after this runs, e.g. mainScreen sets firsttime to
        // true.
        Global.firsttime = false;
        Global.launch_bonus = 0;
        Global.sharelink = null;
        Global.currentVersion = "";
        // Settings that keep every request on this machine: uploads and avatar links use a local
        // folder, push requests a closed local port (a test that checks them starts a server).
        String s3 = Files.createTempDirectory("s3").toString();
        // upload() later resolves files under this same property.
        System.setProperty("aws.stub.dir", s3);
        // %s is filled with an id, so an avatar link points straight at the file that the upload
        // wrote into the temp folder.
        com.zennono.light.util.AWSHelper.AWS_S3_LINK_AVATAR = "file://" + s3 + "/"
                + com.zennono.light.util.AWSHelper.AWS_S3_BUCKET_AVATAR + "/avatar/%s.png";
        System.setProperty("onesignal.api.url", "http://127.0.0.1:9");
    }

    @After
    public void tearDown() {
        // Activities are taken down in the order they were built. One that is already destroyed,
        // such as the start screen logIn finishes, throws and is skipped.
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /**
     * getDeclaredField only looks at fields declared on c itself, so an inherited static cannot be
     * set this way. setAccessible allows private fields.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the tasks queued on the main looper, so posted callbacks have finished before the
     * caller checks their effect.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup runs create, start and resume. The idle afterwards lets work posted during startup
     * finish. A null intent uses Robolectric's default one.
     */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        controllers.add(c);
        c.setup();
        idle();
        return c.get();
    }

    /**
     * Only builds the activity. The caller picks the lifecycle steps, e.g. create alone or setup,
     * and tearDown still finishes it.
     */
    protected <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        controllers.add(c);
        return c;
    }

    /** The activity that the given one started last (its intent), or null. */
    protected static Intent started(Activity a) {
        // The shadow consumes the intent it returns, so tests call this once for each start they
        // expect.
        return shadowOf(a).getNextStartedActivity();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Every helper reaches the backend through this root reference with the path appended.
     */
    protected static Firebase db(String path) {
        return new Firebase("").child(path);
    }

    /** The value stored at path in the backend. */
    protected static Object read(String path) {
        // A one-element array lets the anonymous listener hand its value out. It stays null if the
        // path holds nothing or the listener has not run by the time idle returns.
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** An account in the backend with its user record, as sign-up leaves it; returns its id. */
    protected static String account(String email, String nick, String wallet) {
        // Every account gets the password secret, which logIn types. onError is ignored, so on
        // failure uid[0] stays null and the writes below go under users/null.
        final String[] uid = new String[1];
        db("").createUser(email, "secret", new Firebase.ValueResultHandler<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                uid[0] = (String) result.get("uid");
            }

            @Override
            public void onError(FirebaseError error) {
            }
        });
        idle();
        db("users/" + uid[0] + "/id").setValue(uid[0]);
        db("users/" + uid[0] + "/nick").setValue(nick);
        db("users/" + uid[0] + "/email").setValue(email);
        // Wallet is stored as a string, such as "10000", which is how the tests read it back.
        db("users/" + uid[0] + "/wallet").setValue(wallet);
        return uid[0];
    }

    /** Logs in through the start screen as a user would; returns the MainActivity it opens. */
    protected MainActivity logIn(String email) {
        // Built through controller rather than start, so this method can finish the start screen
        // itself after the click.
        ActivityController<StartActivity> c = controller(StartActivity.class, null);
        StartActivity s = c.setup().get();
        idle();
        type(s, R.id.edit_email, email);
        type(s, R.id.edit_pass, "secret");
        click(s.getWindow().getDecorView(), R.id.button_action);
        // Robolectric does not launch started activities itself, so the intent the start screen
        // sent is used to build MainActivity.
        Intent main = started(s);
        c.pause().stop().destroy(); // finished, so it goes as on a device
        return start(MainActivity.class, main);
    }

    /**
     * The file an upload with this key leaves in the temp folder under the avatar bucket's
     * directory. It may not exist yet.
     */
    protected static File upload(String key) {
        return new File(System.getProperty("aws.stub.dir"), com.zennono.light.util.AWSHelper.AWS_S3_BUCKET_AVATAR + "/" + key);
    }
}
