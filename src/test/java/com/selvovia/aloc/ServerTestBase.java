package com.selvovia.aloc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import gameserver.GameServer;

import java.io.InputStream;
import java.net.URI;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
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

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        runTasks();
        return activity;
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(app, activityClass));
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
