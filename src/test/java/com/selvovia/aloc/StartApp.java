/*
 * Walks the app's launch path under Robolectric and prints what each screen shows. It builds
 * Splash3, reads its latest dialog, presses Continue, advances the main looper's clock and starts
 * whichever activity Splash3 asked for. If that activity in turn asks for LoginActivity, the test
 * fills in the -Duser and -Dpassword values, logs in and starts the activity named after login. It
 * then dumps three SharedPreferences files. text and collect flatten a view tree into one line,
 * and screenshot renders a decor view into a PNG under target/start/.
 */
package com.selvovia.aloc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvovia.aloc.authentication.LoginActivity;
import com.selvovia.aloc.splash.Splash3;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the launcher activity, Splash3, with the stand-in game server up, doing the
 * host's part (Android's launch and clock), and shows what each screen displays.
 * Run: mvn -B -q test -Dtest=StartApp [-Duser=amaka -Dpassword=amaka123]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in game server: " + app.getString(R.string.base_url));
        // setup() takes the activity through create, start and resume. The dialog must be showing
        // by then: if it is not, getLatestDialog returns null and the next line throws.
        Activity splash = Robolectric.buildActivity(Splash3.class).setup().get();
        Dialog tips = ShadowDialog.getLatestDialog();
        System.out.println("[Splash3] dialog: " + text(tips.getWindow().getDecorView()));
        screenshot(tips.getWindow().getDecorView(), "1-splash3-tips");

        tips.findViewById(R.id.btnContinue).performClick();
        // Runs every main-looper task due within five seconds of simulated time. If Splash3 starts
        // its next activity later than that, next is null and the print below throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following intent or null.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("[Splash3] Continue, the spin ends, opens " + next.getComponent().getShortClassName());

        // The class comes from the intent's component, and the same intent is passed on, so its
        // extras reach the new activity.
        Activity welcome = start(welcomeClass(next), next);
        next = shadowOf(welcome).getNextStartedActivity();
        // A null intent means the welcome screen opened nothing, so the login steps are skipped
        // and the first welcome instance is the one reported.
        if (next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            System.out.println("[Welcome] no stored token: opens LoginActivity");
            Activity login = start(LoginActivity.class, next);
            ((EditText) login.findViewById(R.id.etUsername)).setText(System.getProperty("user", "amaka"));
            ((EditText) login.findViewById(R.id.etPassword)).setText(System.getProperty("password", "amaka123"));
            screenshot(login.getWindow().getDecorView(), "2-login");
            login.findViewById(R.id.btnLogin).performClick();
            runTasks();
            next = shadowOf(login).getNextStartedActivity();
            System.out.println("[LoginActivity] signed in as " + System.getProperty("user", "amaka")
                    + ", opens " + next.getComponent().getShortClassName());
            // This second welcome instance replaces the first, so the text and screenshot below
            // come from the post-login screen.
            welcome = start(welcomeClass(next), next);
        }
        System.out.println("[Welcome] shows: " + text(welcome.getWindow().getDecorView()));
        for (String file : new String[]{"MyPrefs", "CelebSplashPref", "NavDrawerNotify"}) {
            // Mode 0 is MODE_PRIVATE. A file that was never written gives an empty map and prints
            // as {}.
            Map<String, ?> cached = app.getSharedPreferences(file, 0).getAll();
            System.out.println("[Welcome] cached from the server in " + file + ": " + cached);
        }
        screenshot(welcome.getWindow().getDecorView(), "3-welcome");
        System.out.println("Screenshots in target/start/");
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> welcomeClass(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked. Class.forName throws if the name is not on the classpath, while a
        // class that is not an Activity fails only later, when it is started.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        // Each segment starts with " | ", and trim drops only the leading space: TextViews "Hi"
        // and "Go" give "| Hi | Go".
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        // Returning here also skips the children, so a visible child of an INVISIBLE or GONE
        // parent contributes nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts extend TextView, so their text is included too. Newlines are
        // flattened so that each view stays one segment.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    private static void screenshot(View decor, String name) throws Exception {
        int w = 480, h = 800;
        // EXACTLY forces the decor to 480x800 whatever its layout parameters ask for. Without
        // measure and layout, views that were never sized would draw nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this canvas draw real pixels.
        decor.draw(new Canvas(bitmap));
        File out = new File("target/start/" + name + ".png");
        // mkdirs creates target/start relative to the working directory and is harmless when the
        // folder already exists. A file with the same name is overwritten on each run.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }
}
