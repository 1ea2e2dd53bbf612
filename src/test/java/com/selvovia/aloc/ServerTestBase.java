package com.selvovia.aloc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.selvovia.aloc.splash.SplashCeleb;
import com.selvovia.aloc.splash.Welcome;

import gameserver.GameServer;

import java.io.InputStream;
import java.net.URI;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for the tests: the stand-in game server on base_url's port (reset before each
 * test), Firebase initialised as its init provider would, AsyncTasks run on demand, media known.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static GameServer server;
    protected Application app;
    private PausedExecutorService executor;
    private final Map<Activity, ActivityController<?>> opened = new HashMap<>();
    private NetworkInfo network;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = GameServer.start(URI.create(app.getString(R.string.base_url)).getPort());
        }
        server.reset();
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDownHost() {
        executor.shutdownNow();
    }

    /** Runs queued AsyncTasks and main-looper work until both are quiet. */
    protected void runTasks() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (executor.runAll() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** Signs in against the stand-in server as a user would and stores the token where the app reads it. */
    protected String signIn(String username, String password) throws Exception {
        JSONObject reply = call("POST", "login?username=" + username + "&password=" + password);
        String token = reply.getString("token");
        app.getSharedPreferences("Token", 0).edit().putString("Token", token).commit();
        return token;
    }

    /**
     * Signs in with the user's seeded token and opens Welcome, which fetches the user's data and caches it
     * (MyPrefs, CelebSplashPref, NavDrawerNotify); takes the celeb splash Welcome opens one time in four.
     */
    protected Welcome signInThroughWelcome(String username) {
        app.getSharedPreferences("Token", 0).edit().putString("Token", username + "-token").commit();
        Welcome welcome = start(Welcome.class);
        Intent celeb = nextStarted(welcome);
        assertTrue(celeb == null || SplashCeleb.class.getName().equals(celeb.getComponent().getClassName()));
        return welcome;
    }

    /** A direct call to the stand-in server, for setting up what another user does. */
    protected JSONObject call(String method, String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                app.getString(R.string.base_url_api) + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            String body = scanner.useDelimiter("\\A").next();
            return new JSONObject(body.startsWith("[") ? "{\"list\":" + body + "}" : body);
        }
    }

    /** Opens an activity, the requests it starts still queued. */
    protected <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.put(controller.get(), controller);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = open(activityClass, intent);
        runTasks();
        return activity;
    }

    /** The user leaves a while the requests it started run: their replies come after; nothing may throw or stay up. */
    protected void leaveWhileRequestsRun(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        opened.get(a).pause().stop().destroy();
        runTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Turns the device's network off or back on. */
    protected void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(app, activityClass));
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected void click(Activity a, int id) {
        a.findViewById(id).performClick();
        runTasks();
    }

    protected static Fragment shown(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragrament_container);
    }

    /** Picks item in the activity's navigation drawer. */
    protected <T extends Activity & NavigationView.OnNavigationItemSelectedListener> T drawer(T a, int item) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(item));
        runTasks();
        return a;
    }

    /** The activity's lvMyList, laid out so its rows can be tapped. */
    protected ListView list(Activity a) {
        runTasks();
        ListView lv = a.findViewById(R.id.lvMyList);
        shadowOf(lv).populateItems();
        return lv;
    }

    /** The text of view id in every row of the activity's lvMyList. */
    protected static List<String> rows(Activity a, int id) {
        ListView lv = a.findViewById(R.id.lvMyList);
        List<String> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Taps row pos of the activity's lvMyList; returns the activity it started, if any. */
    protected Intent tapRow(Activity a, int pos) {
        shadowOf(list(a)).performItemClick(pos);
        runTasks();
        return nextStarted(a);
    }
}
