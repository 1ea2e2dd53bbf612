/*
 * Covers the path from launch to the hub: the splash tips and spin, login, and the Welcome screen
 * that caches user data in SharedPreferences. It then checks the buttons that fan out to other
 * screens, the celebrity splash, the main menu's list modes, the game mode tabs and push
 * notifications. Most tests sign in first so later screens find the preferences Welcome cached.
 * Targets are checked through the next started intent rather than by rendering the target screen.
 * Row tables pair each control with its expected target and extra so one loop checks them all.
 */
package com.selvovia.aloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.selvovia.aloc.SoloMode.student.SoloActivity;
import com.selvovia.aloc.SoloMode.student.SoloTable;
import com.selvovia.aloc.authentication.LoginActivity;
import com.selvovia.aloc.bragrite.student.BragActivity;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.firebase.FirebaseMessagingService;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mainmenu.GameMode;
import com.selvovia.aloc.mainmenu.GameStoryFrag;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.selvovia.aloc.mainmenu.MainMenuFrag;
import com.selvovia.aloc.mchats.Chats;
import com.selvovia.aloc.mchats.MChats;
import com.selvovia.aloc.mystuff.MyStuff;
import com.selvovia.aloc.splash.Splash3;
import com.selvovia.aloc.splash.SplashCeleb;
import com.selvovia.aloc.splash.Welcome;
import com.selvovia.aloc.talkzone.TalkZone;
import com.selvovia.aloc.zero2hero.student.PredictWin;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, sign-in, hub, celebrity splash, main menu, game mode, notifications. */
public class LaunchHubTest extends ServerTestBase {

    /**
     * Compares class names with a null-safe next intent, so a screen that starts nothing fails as
     * an assertion rather than with a NullPointerException.
     */
    private void assertStarted(Activity a, Class<?> cls) {
        Intent next = nextStarted(a);
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /**
     * MODE_PRIVATE is 0, so these are the same preference files other tests open with mode 0.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void splash3TipsThenSpinOpensWelcome() {
        // setup() takes the activity through to resumed, which is when the tips dialog appears.
        Activity splash = Robolectric.buildActivity(Splash3.class).setup().get();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted(splash)); // nothing moves until Continue

        tips.findViewById(R.id.btnContinue).performClick();
        assertFalse(tips.isShowing());
        // Continue starts a rotate animation on the image; idling past it opens Welcome and
        // finishes the splash.
        assertTrue(splash.findViewById(R.id.imageView).getAnimation() instanceof RotateAnimation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStarted(splash, Welcome.class);
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(Splash3.class).setup().get();
        ShadowDialog.getLatestDialog().onBackPressed(); // Back closes the tips as Continue does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStarted(splash, Welcome.class);
    }

    @Test
    public void welcomeCachesUserData() throws Exception {
        // A message sent to this user beforehand is what makes the cached DM count 1.
        call("POST", "directmessage?function=send&to=amaka&message=hi&token=bolaji-token");
        signInThroughWelcome("amaka");
        assertEquals(1, prefs("MyPrefs").getInt("id", 0));
        assertEquals("amaka", prefs("MyPrefs").getString("username", null));
        assertEquals("Paper", prefs("MyPrefs").getString("bragStatus", null));
        assertEquals("Explorer", prefs("MyPrefs").getString("status", null));
        // Welcome also caches the celebrity, with its points stored as a string.
        assertEquals("tobi", prefs("CelebSplashPref").getString("username", null));
        assertEquals("480", prefs("CelebSplashPref").getString("points", null));
        // The default of -1 tells a written zero apart from a missing key.
        assertEquals(1, prefs("NavDrawerNotify").getInt("countDM", -1));
        assertEquals(0, prefs("NavDrawerNotify").getInt("countFriendRequest", -1));
    }

    @Test
    public void welcomeWithBadTokenOpensLogin() {
        // An unknown token makes Welcome fail: it finishes, opens login, toasts, and caches no
        // user data.
        app.getSharedPreferences("Token", 0).edit().putString("Token", "bad-token").commit();
        Welcome welcome = start(Welcome.class);
        assertStarted(welcome, LoginActivity.class);
        assertTrue(welcome.isFinishing());
        assertEquals("Whoops! Check internet connection or login again", ShadowToast.getTextOfLatestToast());
        assertNull(prefs("MyPrefs").getString("username", null));
    }

    @Test
    public void loginStoresTokenAndOpensWelcome() {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUsername)).setText("bolaji");
        ((EditText) login.findViewById(R.id.etPassword)).setText("bolaji123");
        click(login, R.id.btnLogin);
        String token = prefs("Token").getString("Token", null);
        // The stored token maps on the server to user id 2, the account that just logged in.
        assertEquals(Integer.valueOf(2), server.tokens.get(token));
        assertStarted(login, Welcome.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = start(LoginActivity.class);
        EditText user = (EditText) login.findViewById(R.id.etUsername);
        EditText pass = (EditText) login.findViewById(R.id.etPassword);
        String required = app.getString(R.string.error_field_required);
        // Both empty fields get the required error; filling the username clears only that field's
        // error.
        click(login, R.id.btnLogin);
        assertEquals(required, String.valueOf(user.getError()));
        assertEquals(required, String.valueOf(pass.getError()));
        user.setText("amaka");
        click(login, R.id.btnLogin);
        assertNull(user.getError());
        assertEquals(required, String.valueOf(pass.getError()));
        assertNull(ShadowDialog.getLatestDialog()); // no request was started

        // A wrong password is refused with a toast, no token is stored and the login screen stays
        // open.
        pass.setText("wrong");
        click(login, R.id.btnLogin);
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertNull(prefs("Token").getString("Token", null));
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void welcomeButtonsOpenTheirScreens() {
        Welcome welcome = signInThroughWelcome("amaka");
        // Each row holds the button, the expected activity and the expected type extra; null means
        // no type extra, because getStringExtra returns null for a missing key.
        Object[][] rows = {
                {R.id.ibMainMenu, MainMenu.class, "default"}, {R.id.ibGetSocial, MainMenu.class, "getSocial"},
                {R.id.ibTask, MainMenu.class, "task"}, {R.id.ibMyStuff, MyStuff.class, null},
                {R.id.ibPredict, SplashCeleb.class, null}, {R.id.ibTalkZone, TalkZone.class, null},
                {R.id.ibPlay, GameMode.class, null}};
        for (Object[] row : rows) {
            welcome.findViewById((Integer) row[0]).performClick();
            Intent next = nextStarted(welcome);
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            assertEquals(row[2], next.getStringExtra("type"));
        }
    }

    @Test
    public void splashCelebShowsCachedCelebAndItsButtons() {
        signInThroughWelcome("chidi");
        SplashCeleb celeb = start(SplashCeleb.class);
        // Shows the celebrity cached by the sign-in above.
        assertEquals("ALOC Celeb: tobi", text(celeb, R.id.tvUsername));
        assertEquals("Location: Abuja", text(celeb, R.id.tvLocation));
        assertEquals("He has earned 480 points in the Solo realm", text(celeb, R.id.tvMessage1));
        assertEquals("The pride of Abuja. Can you beat him?", text(celeb, R.id.tvMessage2));
        assertEquals("Message to Fans: Top of the solo table three weeks running", text(celeb, R.id.tvFanMessage));

        // btnMenu is expected to finish without starting anything, hence its null target.
        Object[][] buttons = {{R.id.btnTakeest, SoloActivity.class}, {R.id.btnMenu, null},
                {R.id.btnTopCadet, SoloTable.class}, {R.id.btnGenPredict, PredictWin.class}};
        for (Object[] b : buttons) {
            // A fresh SplashCeleb is built for each button because every click here finishes the
            // activity.
            SplashCeleb s = Robolectric.buildActivity(SplashCeleb.class).setup().get();
            s.findViewById((Integer) b[0]).performClick();
            Intent next = nextStarted(s);
            assertEquals(b[1] == null ? null : ((Class<?>) b[1]).getName(),
                    next == null ? null : next.getComponent().getClassName());
            assertTrue(s.isFinishing());
        }
    }

    @Test
    public void mainMenuShowsPictureTaskAndStory() {
        // The default type shows the picture and hides the list.
        MainMenu menu = start(MainMenu.class, new Intent(app, MainMenu.class).putExtra("type", "default"));
        assertTrue(shown(menu) instanceof MainMenuFrag);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ivPhoto).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.lvMyList).getVisibility());

        MainMenu task = start(MainMenu.class, new Intent(app, MainMenu.class).putExtra("type", "task"));
        assertTrue(shown(task) instanceof GameStoryFrag);
        assertEquals(View.VISIBLE, task.findViewById(R.id.layoutTask).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.layoutGameStory).getVisibility());
        // The toolbar story action swaps the task layout for the game story; runTasks lets the
        // switch complete before visibility is checked.
        assertTrue(((Toolbar) task.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.story, 0));
        runTasks();
        assertEquals(View.VISIBLE, task.findViewById(R.id.layoutGameStory).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.layoutTask).getVisibility());
    }

    @Test
    public void mainMenuGetSocialRowsOpenTheirTargets() {
        MainMenu menu = start(MainMenu.class, new Intent(app, MainMenu.class).putExtra("type", "getSocial"));
        ListView lv = list(menu);
        // Seven rows: four open screens, one only toasts, and two open links with ACTION_VIEW.
        assertEquals(7, lv.getAdapter().getCount());
        Object[] targets = {TalkZone.class, FriendFinder.class, DirectMessage.class, MChats.class, null,
                "https://facebook.com/exampleapp", "https://twitter.com/exampleapp"};
        for (int pos = 0; pos < targets.length; pos++) {
            shadowOf(lv).performItemClick(pos);
            Intent next = nextStarted(menu);
            if (targets[pos] == null) {
                assertNull(next);
                assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
            } else if (targets[pos] instanceof String) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals(targets[pos], next.getDataString());
            } else {
                assertEquals(((Class<?>) targets[pos]).getName(), next.getComponent().getClassName());
            }
        }
        // Row 1 opens FriendFinder in finder mode.
        shadowOf(lv).performItemClick(1);
        assertEquals("finder", nextStarted(menu).getStringExtra("request_type"));
    }

    @Test
    public void mainMenuRewardBoostAndAdvanceRows() {
        // Reward mode lists three rows: the first opens solo play and the other two toast Coming
        // soon.
        MainMenu menu = start(MainMenu.class, new Intent(app, MainMenu.class).putExtra("type", "reward"));
        ListView lv = list(menu);
        assertEquals(3, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        assertStarted(menu, SoloActivity.class);
        for (int pos = 1; pos < 3; pos++) {
            // Clearing toasts first keeps an older toast from satisfying the check.
            ShadowToast.reset();
            shadowOf(lv).performItemClick(pos);
            assertNull(nextStarted(menu));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Coming soon"));
        }

        Menu options = ((Toolbar) menu.findViewById(R.id.toolbar)).getMenu();
        // Toolbar actions switch the list to another mode, so the ListView is read again after
        // each one.
        assertTrue(options.performIdentifierAction(R.id.boost, 0));
        lv = list(menu);
        assertEquals(3, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(2);
        assertNull(nextStarted(menu));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Web App"));

        // Advance has two rows: the first opens predictions, the second toasts Coming soon.
        assertTrue(options.performIdentifierAction(R.id.advance, 0));
        lv = list(menu);
        assertEquals(2, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        assertStarted(menu, PredictWin.class);
        ShadowToast.reset();
        shadowOf(lv).performItemClick(1);
        assertNull(nextStarted(menu));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Coming soon"));
    }

    /**
     * Selects a tab and, after runTasks lets the pager attach its page, finds that page by the
     * android:switcher:<container>:<position> tag FragmentPagerAdapter assigns.
     */
    private View page(GameMode mode, int position) {
        ((TabLayout) mode.findViewById(R.id.tabs)).getTabAt(position).select();
        runTasks();
        return mode.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    @Test
    public void gameModeTabsOpenSoloAndUnlockedBrag() {
        signInThroughWelcome("amaka");
        GameMode mode = start(GameMode.class);
        TabLayout tabs = (TabLayout) mode.findViewById(R.id.tabs);
        // Three tabs in fixed order, with BRAG at index 1.
        assertEquals(3, tabs.getTabCount());
        assertEquals("SOLO", tabs.getTabAt(0).getText().toString());
        assertEquals("BRAG", tabs.getTabAt(1).getText().toString());
        assertEquals("CHALLENGE", tabs.getTabAt(2).getText().toString());
        page(mode, 0).findViewById(R.id.btnEnter).performClick();
        assertStarted(mode, SoloActivity.class);
        page(mode, 1).findViewById(R.id.btnEnter).performClick();
        assertStarted(mode, BragActivity.class);
    }

    @Test
    public void gameModeBragLockedWithoutBragStatus() {
        signInThroughWelcome("chidi");
        // This user's cached brag status is empty, which keeps the Brag tab locked.
        assertEquals("", prefs("MyPrefs").getString("bragStatus", null));
        ActivityController<GameMode> controller = Robolectric.buildActivity(GameMode.class).setup();
        GameMode mode = controller.get();
        page(mode, 1).findViewById(R.id.btnEnter).performClick();
        assertNull(nextStarted(mode));
        assertEquals("Attain Explore status in Solo realm to unlock", ShadowToast.getTextOfLatestToast());

        controller.pause().stop(); // chidi leaves, reaches Explorer, and comes back to this screen
        // Raising solo points on the server and signing in again refreshes the cached status;
        // restarting the controller brings the same GameMode back to the front so it reads the new
        // value.
        server.user("chidi").soloPoints = 20;
        signInThroughWelcome("chidi");
        controller.restart().start().resume();
        page(mode, 1).findViewById(R.id.btnEnter).performClick();
        assertStarted(mode, BragActivity.class);
    }

    @Test
    public void notificationOpensTheScreenNamedByCalledBy() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each case gives the calledBy value, the target activity, an extra key and its value;
        // passInteger 7 reaches the chat screen as postID 7, and an unknown calledBy falls back to
        // TalkZone.
        Object[][] cases = {
                {"request", FriendFinder.class, "request_type", "request"},
                {"accept", DirectMessage.class, null, null},
                {"directmessage", DirectMessage.class, null, null},
                {"mchatResponse", Chats.class, "postID", 7},
                {"bragChallenge", BragActivity.class, "Tagged", true},
                {"bragResult", BragActivity.class, "BragResult", true},
                {"somethingElse", TalkZone.class, null, null}};
        for (Object[] c : cases) {
            service.onMessageReceived(new RemoteMessage.Builder("1234567890@gcm.googleapis.com")
                    .addData("message", "msg " + c[0]).addData("calledBy", (String) c[0])
                    .addData("passInteger", "7").build());
            // The count stays 1 across all cases, so each message replaces the previous
            // notification.
            assertEquals(1, shadowOf(nm).size());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("msg " + c[0], String.valueOf(shadowOf(n).getContentText()));
            // The shadow exposes the intent wrapped in the notification's PendingIntent.
            Intent target = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(((Class<?>) c[1]).getName(), target.getComponent().getClassName());
            if (c[2] != null) {
                // Extras are compared as objects, so the Integer 7 and Boolean true must match in
                // type as well as value.
                assertEquals(c[3], target.getExtras().get((String) c[2]));
            }
        }
    }
}
