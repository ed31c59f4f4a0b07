package com.prilarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackEnd;

/**
 * Base of the screen tests: the real Application (with its licence check) starts every test; the
 * check's exit is refused by a SecurityManager that only the tests install, so the app goes on behind
 * it. The back-end stand-in runs on a free loopback port and Global.Http_Address points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static volatile Integer exitStatus;
    static BackEnd backEnd;

    @BeforeClass
    public static void startBehindLicenceCheck() {
        if (!(System.getSecurityManager() instanceof ExitGuard)) System.setSecurityManager(new ExitGuard());
        if (backEnd == null) backEnd = BackEnd.start(0);
    }

    @Before
    public void pointAtBackEnd() {
        Global.Http_Address = "http://127.0.0.1:" + backEnd.port() + "/";
    }

    /** Refuses the licence check's System.exit and remembers its status; any other exit goes on. */
    static class ExitGuard extends SecurityManager {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        @Override public void checkExit(int status) {
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                if (e.getClassName().startsWith("com.prilarex.security")) {
                    exitStatus = status;
                    throw new SecurityException("exit refused by the tests");
                }
            }
        }
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads), 30 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Every screen a test built. */
    private static final List<ActivityController<?>> built = new ArrayList<>();

    /**
     * Dismisses the dialogs still showing and closes every screen after each test: a window left
     * behind (and the timers and tasks that touch it) would undo the next test's view traversals.
     */
    @After
    public void closeScreens() {
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) if (d.isShowing()) d.dismiss();
        for (ActivityController<?> c : built) c.close();
        built.clear();
    }

    static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent);
        built.add(c);
        return c.setup();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return build(screen, intent).get();
    }

    /** The next screen the given one started, waiting for it. */
    static Intent nextScreen(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The text of the next show_message the app opened (from any screen or thread). */
    static String nextMessage() throws Exception {
        waitFor(() -> peekMessage() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("message");
    }

    private static String peekMessage() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return i == null ? null : i.getStringExtra("message");
    }

    /** Posts a back-end call as the app does, e.g. post("get_user", "id_rif", 1001). */
    static JSONObject post(String page, Object... kv) {
        List<NameValuePair> p = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) p.add(new BasicNameValuePair((String) kv[i], String.valueOf(kv[i + 1])));
        return new JSONParser().makeHttpRequest(Global.Http_Address + page + ".php", "POST", p);
    }

    /** An address where nothing answers, as when the server can't be reached. */
    static String nowhere() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
