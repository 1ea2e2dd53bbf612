/*
 * Drives the brag game mode through the app under Robolectric. Users sign in, tag each other, play
 * the seven-question brag quiz through the UI or through direct server calls, and then read
 * status, results and the table. The inherited server's exam list is read directly so helpers can
 * choose right or wrong answers, and the last exam in that list is taken to be the one in play.
 * BragChallenge preferences carry the chosen opponent from tagging to BragStarter, so challenge()
 * must run before BragStarter starts whenever no tag row was tapped.
 */
package com.selvovia.aloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvovia.aloc.SoloMode.student.HowToPlay;
import com.selvovia.aloc.bragrite.BragResultFrag;
import com.selvovia.aloc.bragrite.exam.CreateTestBragFrag;
import com.selvovia.aloc.bragrite.exam.ExamResultFrag;
import com.selvovia.aloc.bragrite.exam.TagUserFrag;
import com.selvovia.aloc.bragrite.exam.UsersTaggedFrag;
import com.selvovia.aloc.bragrite.exam.VersusCadetFrag;
import com.selvovia.aloc.bragrite.exam.YouWereTagFrag;
import com.selvovia.aloc.bragrite.student.BragActivity;
import com.selvovia.aloc.bragrite.student.BragClassesFrag;
import com.selvovia.aloc.bragrite.student.BragRite;
import com.selvovia.aloc.bragrite.student.BragStarter;
import com.selvovia.aloc.bragrite.student.BragStatusFrag;
import com.selvovia.aloc.bragrite.student.BragTableFrag;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mainmenu.MainMenu;

import gameserver.GameServer;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Brag mode: hub, tagging, the brag quiz, status, results and table. */
public class BragTest extends ServerTestBase {

    /**
     * Writes the same four BragChallenge keys that tapping a tag row stores, as checked in the
     * tagging test, so a test can open BragStarter against a chosen opponent without going through
     * the lists; the photo path is built as photos/<username>.png to match that row.
     */
    private void challenge(int id, String username, String opponentClass) {
        app.getSharedPreferences("BragChallenge", 0).edit().putInt("challenged", id).putString("username", username)
                .putString("photo", "photos/" + username + ".png").putString("opponentclass", opponentClass).commit();
    }

    /**
     * Strips HTML markup so expected strings compare equal to a TextView's plain displayed text.
     */
    private static String html(String s) {
        return Html.fromHtml(s).toString();
    }

    /**
     * Builds expected text the way the screens show it: the resource is formatted with the
     * arguments first, then its markup is dropped.
     */
    private String s(int id, Object... args) {
        return html(String.format(app.getString(id), args));
    }

    /**
     * Returns the resource id the ImageView's current drawable was created from, read through the
     * Robolectric shadow, so tests compare against R.drawable ids rather than Drawable objects.
     */
    private static int drawable(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private BragActivity brag() {
        return start(BragActivity.class);
    }

    /** On BragStarter as the signed-in user, creates a test in subject (unless one is pending): the versus screen. */
    private BragStarter versus(BragStarter starter, int subject) {
        // A negative subject skips creation; with an exam already pending, the starter is expected
        // to open straight on the versus screen.
        if (subject >= 0) {
            assertTrue(shown(starter) instanceof CreateTestBragFrag);
            ((Spinner) starter.findViewById(R.id.spinner)).setSelection(subject);
            // Lets queued work run so the spinner selection takes effect before Create is clicked.
            runTasks();
            click(starter, R.id.btnCreateTest);
        }
        assertTrue(shown(starter) instanceof VersusCadetFrag);
        assertEquals("amaka vs bolaji", text(starter, R.id.tvContenders));
        return starter;
    }

    /** Plays the signed-in user's 7 brag questions from the versus screen, all right or all wrong. */
    private BragStarter play(BragStarter starter, boolean right) {
        click(starter, R.id.btnStartTest);
        // A letter maps to its radio button by pick - 'a', so 'c' gives index 2, rdOptionC.
        int[] options = {R.id.rdOptionA, R.id.rdOptionB, R.id.rdOptionC, R.id.rdOptionD};
        for (int i = 0; i < 7; i++) {
            // The newest server exam is the one this user is sitting, and answered counts the
            // questions already marked, so it indexes the question now on screen.
            GameServer.Exam exam = server.exams.get(server.exams.size() - 1);
            char answer = exam.served.get(exam.answered).answer.charAt(0);
            // A wrong pick is 'a' unless the key is 'a', in which case it is 'b'; for key 'c' the
            // wrong pick is 'a'.
            char pick = right ? answer : answer == 'a' ? 'b' : 'a';
            ((RadioButton) starter.findViewById(options[pick - 'a'])).setChecked(true);
            click(starter, R.id.btnSubmit);
            assertEquals(-1, server.lastQuery.indexOf("answer=")); // the marking key stays with the server
        }
        // After the seventh submit the quiz gives way to the result fragment.
        assertTrue(shown(starter) instanceof ExamResultFrag);
        return starter;
    }

    /** Another user's whole brag side through direct calls: choose a subject, answer 7 questions. */
    private void playByCall(String user, int challenged, boolean right) throws Exception {
        // Direct calls authenticate with a <user>-token query parameter instead of the token
        // stored in the app's preferences.
        String token = "&token=" + user + "-token";
        JSONObject exam = call("POST", "brag/create?function=createExams&subject=english&challenged=" + challenged + token)
                .getJSONArray("examDetails").getJSONObject(0);
        // The created exam's id is passed back as examnub on every answer.
        int id = exam.getInt("id");
        JSONObject q = call("GET", "brag/" + id + "?function=examroom&subject=english" + token);
        // The server keeps returning questionDetails until the last question is answered, so the
        // loop ends on the first response without it; a wrong answer is sent as the option x.
        while (q.has("questionDetails")) {
            GameServer.Exam e = server.exams.get(server.exams.size() - 1);
            String answer = e.served.get(e.answered).answer;
            q = call("POST", "brag?function=handleExamroom&examnub=" + id + "&subject=english&option="
                    + (right ? answer : "x") + token);
        }
    }

    @Test
    public void bragRiteOpensBragActivityWithHeaderBadgesAndExtras() {
        signInThroughWelcome("amaka");
        // Counts 1 to 5 go to the five badge items in the order of the badges array below, so
        // badge i must read (i + 1)+; countDM 1, for example, shows 1+.
        app.getSharedPreferences("NavDrawerNotify", 0).edit().putInt("countDM", 1).putInt("countFriendRequest", 2)
                .putInt("postReactivated", 3).putInt("countYouWereTag", 4).putInt("countUnseenResult", 5).commit();
        BragRite rite = start(BragRite.class);
        // The rite screen finishes once it has started BragActivity.
        rite.findViewById(R.id.btnEnterBargRite).performClick();
        Intent next = nextStarted(rite);
        assertEquals(BragActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(rite.isFinishing());

        BragActivity a = start(BragActivity.class, next);
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("amaka", ((TextView) header.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("Class: Paper", ((TextView) header.findViewById(R.id.tvStatus)).getText().toString());
        int[] badges = {R.id.direct_message, R.id.friend_request, R.id.m_chat, R.id.u_were_tag, R.id.brag_results};
        for (int i = 0; i < badges.length; i++) {
            assertEquals((i + 1) + "+", ((TextView) nav.getMenu().findItem(badges[i]).getActionView()).getText().toString());
        }
        assertTrue(shown(a) instanceof BragClassesFrag);
        assertEquals(s(R.string.brag_current_class, "Paper"), text(a, R.id.tvCurrentClass));

        // With both extras set the tagged list wins; BragResult alone opens results, and no extras
        // opens the classes hub as above.
        Intent tagged = new Intent(app, BragActivity.class).putExtra("Tagged", true).putExtra("BragResult", true);
        assertTrue(shown(start(BragActivity.class, tagged)) instanceof YouWereTagFrag);
        Intent result = new Intent(app, BragActivity.class).putExtra("BragResult", true);
        assertTrue(shown(start(BragActivity.class, result)) instanceof BragResultFrag);
    }

    @Test
    public void bragDrawerItemsOpenTheirTargets() {
        signInThroughWelcome("amaka");
        BragActivity a = brag();
        assertTrue(shown(drawer(a, R.id.start)) instanceof UsersTaggedFrag);
        assertTrue(shown(drawer(a, R.id.brag_table)) instanceof BragTableFrag);
        assertTrue(shown(drawer(a, R.id.tag_user)) instanceof TagUserFrag);
        assertTrue(shown(drawer(a, R.id.u_were_tag)) instanceof YouWereTagFrag);
        assertTrue(shown(drawer(a, R.id.brag_status)) instanceof BragStatusFrag);
        assertTrue(shown(drawer(a, R.id.brag_results)) instanceof BragResultFrag);
        assertTrue(shown(drawer(a, R.id.how_2_play)) instanceof HowToPlay);
        assertEquals(app.getString(R.string.brag_into), text(a, R.id.tvHeader2));

        // Main menu finishes the brag screen and asks for the default menu type.
        Intent next = nextStarted(drawer(a, R.id.main_main));
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertEquals("default", next.getStringExtra("type"));
        assertTrue(a.isFinishing());
        assertEquals(DirectMessage.class.getName(), nextStarted(drawer(a, R.id.direct_message)).getComponent().getClassName());
        // The three friend items all open FriendFinder and differ only in request_type.
        int[] items = {R.id.friend_finder, R.id.friend_profile, R.id.friend_request};
        String[] types = {"finder", "profile", "request"};
        for (int i = 0; i < items.length; i++) {
            next = nextStarted(drawer(a, items[i]));
            assertEquals(FriendFinder.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getStringExtra("request_type"));
        }
    }

    @Test
    public void taggingShowsOnBothSidesAndARowOpensBragStarter() {
        signInThroughWelcome("amaka");
        BragActivity a = drawer(brag(), R.id.tag_user);
        // One user can be tagged at first; once tagged, that row drops out of the list.
        assertEquals(List.of("bolaji"), rows(a, R.id.tvUsername));
        tapRow(a, 0);
        assertEquals("User tagged", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(a, R.id.tvUsername));

        // The tagged user now appears on the start list; tapping the row stores the opponent in
        // BragChallenge and opens BragStarter.
        assertEquals("bolaji", rows(drawer(a, R.id.start), R.id.tvUsername2).get(0));
        assertEquals(BragStarter.class.getName(), tapRow(a, 0).getComponent().getClassName());
        SharedPreferences c = app.getSharedPreferences("BragChallenge", 0);
        assertEquals(2, c.getInt("challenged", 0));
        assertEquals("bolaji", c.getString("username", null));
        assertEquals("photos/bolaji.png", c.getString("photo", null));
        assertEquals("Wood", c.getString("opponentclass", null));

        // From the tagged user's side the tagger is listed under you-were-tagged, and tapping
        // overwrites the same BragChallenge keys with the tagger's details.
        signInThroughWelcome("bolaji");
        BragActivity b = drawer(brag(), R.id.u_were_tag);
        assertEquals("amaka", rows(b, R.id.tvUsername).get(0));
        assertEquals(BragStarter.class.getName(), tapRow(b, 0).getComponent().getClassName());
        assertEquals(1, c.getInt("challenged", 0));
        assertEquals("amaka", c.getString("username", null));
        assertEquals("Paper", c.getString("opponentclass", null));
    }

    @Test
    public void bragQuizFirstFinisherWaitsSecondLosesAndResultsShowBothSides() throws Exception {
        // Tags through a direct call so the quiz can start without the tagging screens.
        call("POST", "brag?function=taguser&tagged=2&token=amaka-token");
        signInThroughWelcome("amaka");
        challenge(2, "bolaji", "Wood");
        // Subject index 1 appears later as mathematics; playing all right scores 7 of 7 while the
        // opponent has not played yet.
        BragStarter first = play(versus(start(BragStarter.class), 1), true);
        assertEquals("bolaji not ready, send a Direct Message reminder", ShadowToast.getTextOfLatestToast());
        assertEquals("Score: 7 /7", text(first, R.id.tvScore));

        signInThroughWelcome("bolaji");
        challenge(1, "amaka", "Paper");
        BragStarter second = versus(start(BragStarter.class), 2); // challenged after amaka played: each line shows its own player's status and subject
        assertEquals(s(R.string.brag_challenger, "amaka", "Paper", "done", "mathematics"), text(second, R.id.tvChallengerStatus));
        assertEquals(s(R.string.brag_challenged, "bolaji", "Wood", "ready", "physics"), text(second, R.id.tvChallengedStatus));
        // All wrong against a finished 7 loses, shown by the got_beaten image.
        play(second, false);
        assertEquals(R.drawable.got_beaten, drawable(second, R.id.ivPhoto));
        assertEquals(s(R.string.brag_result_message1_lose), text(second, R.id.tvMessage1));
        // Check rank moves on to the table fragment.
        click(second, R.id.btnCheckRank);
        assertTrue(shown(second) instanceof BragTableFrag);

        signInThroughWelcome("amaka");
        // The first player's results now hold the finished brag, 7 - 0 from their side and marked
        // WINNER.
        BragActivity results = start(BragActivity.class, new Intent(app, BragActivity.class).putExtra("BragResult", true));
        assertEquals("You vs bolaji", rows(results, R.id.tvUsername).get(0));
        assertEquals("mathematics: 7 - 0 WINNER", rows(results, R.id.tvStatus).get(0));
    }

    @Test
    public void pendingExamGoesStraightToVersusAndTheSecondFinisherCanWin() throws Exception {
        // The opponent finishes first with no correct answers, then the signed-in user's exam is
        // created by a call, so BragStarter finds it pending and versus is entered with -1.
        call("POST", "brag?function=taguser&tagged=2&token=amaka-token");
        playByCall("bolaji", 1, false);
        call("POST", "brag/create?function=createExams&subject=english&challenged=2&token=amaka-token");
        signInThroughWelcome("amaka");
        challenge(2, "bolaji", "Wood");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // ranks format with a decimal comma
        BragStarter starter = play(versus(start(BragStarter.class), -1), true);
        // Restores the default locale so later tests keep their own number formatting.
        Locale.setDefault(locale);
        // Seven correct against zero gives the congratulation image.
        assertEquals(R.drawable.congratulation, drawable(starter, R.id.ivPhoto));
        assertEquals(s(R.string.brag_result_message1_win), text(starter, R.id.tvMessage1));
    }

    @Test
    public void examArenaOpenedOfflineAsksOnSubmit() throws Exception {
        call("POST", "brag?function=taguser&tagged=2&token=amaka-token");
        signInThroughWelcome("amaka");
        challenge(2, "bolaji", "Wood");
        BragStarter starter = versus(start(BragStarter.class), 1);
        // The arena is opened offline; once back online, Submit must fetch the first question,
        // numbered 1).
        online(false);
        click(starter, R.id.btnStartTest);
        online(true);
        click(starter, R.id.btnSubmit);
        assertTrue(text(starter, R.id.tvQuestion).startsWith("1) "));
    }

    @Test
    public void leavingWhileARequestRunsLeavesNoDialogAndNoCrash() throws Exception {
        call("POST", "brag?function=taguser&tagged=2&token=amaka-token");
        signInThroughWelcome("amaka");
        int[] items = {R.id.brag_status, R.id.start, R.id.u_were_tag};
        // Each item is selected on a fresh BragActivity by calling the listener directly, then
        // that activity is left while its request is still outstanding.
        for (int item : items) {
            BragActivity a = brag();
            a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(item));
            leaveWhileRequestsRun(a);
        }
        challenge(2, "bolaji", "Wood");
        BragStarter starter = versus(start(BragStarter.class), 1);
        click(starter, R.id.btnStartTest);
        // Submitting an answer starts a request, which is abandoned when the starter is left.
        starter.findViewById(R.id.rdOptionA).performClick();
        starter.findViewById(R.id.btnSubmit).performClick();
        leaveWhileRequestsRun(starter);
        // A BragStarter opened from a plain intent is also left while its requests run.
        leaveWhileRequestsRun(open(BragStarter.class, new Intent(app, BragStarter.class)));
    }

    @Test
    public void bragStatusShowsRecordClassAndPointsToNextClass() {
        signInThroughWelcome("amaka");
        BragActivity a = drawer(brag(), R.id.brag_status);
        // A freshly signed-in user's record and class come from the server fixture: Paper class
        // with the paper2 badge.
        assertEquals(s(R.string.brag_results, 1, 1, 0, 10), text(a, R.id.tvBragResult));
        assertEquals("Paper Class", text(a, R.id.tvClass));
        assertEquals(R.drawable.paper2, drawable(a, R.id.ivClass));
        assertEquals(s(R.string.brag_from_premium_class, "amaka", 50, "stable Paper"), text(a, R.id.tvMessage));
    }

    @Test
    public void bragStatusNextClassRuleAndFailure() {
        signInThroughWelcome("amaka");
        BragActivity a = brag();
        // Points are set on the server, and reselecting the drawer item refetches status: 70 shows
        // bronze with 10 to go to Silver, 160 shows gold with 50 to go to Diamond, and 220 is
        // already Diamond.
        int[] points = {70, 160, 220};
        int[] badges = {R.drawable.bronze2, R.drawable.gold2, R.drawable.diamond2};
        String[] messages = {s(R.string.brag_from_premium_class, "amaka", 10, "Silver"),
                s(R.string.brag_from_premium_class, "amaka", 50, "Diamond"),
                html("amaka is already in the <b>Prestigious Diamond Class<b>")};
        for (int i = 0; i < points.length; i++) {
            server.user("amaka").bragPoints = points[i];
            drawer(a, R.id.brag_status);
            assertEquals(badges[i], drawable(a, R.id.ivClass));
            assertEquals(messages[i], text(a, R.id.tvMessage));
        }
        // Replacing the stored token makes the status request fail, which is reported by a toast.
        app.getSharedPreferences("Token", 0).edit().putString("Token", "bad-token").commit();
        drawer(a, R.id.brag_status);
        assertEquals("Brag status currently unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bragResultsAndTableListWhatTheServerHolds() throws Exception {
        call("POST", "brag?function=taguser&tagged=2&token=amaka-token");
        // One brag is played fully by calls, with the signed-in user all wrong and the opponent
        // all right, so the results read 0 - 7 LOSER.
        playByCall("amaka", 2, false);
        playByCall("bolaji", 1, true);
        signInThroughWelcome("amaka");
        BragActivity a = drawer(brag(), R.id.brag_results);
        assertEquals(List.of("You vs bolaji"), rows(a, R.id.tvUsername));
        assertEquals(List.of("english: 0 - 7 LOSER"), rows(a, R.id.tvStatus));

        drawer(a, R.id.brag_table);
        // The table ranks by points, highest first: 30 above 10.
        assertEquals(List.of("1. bolaji", "2. amaka"), rows(a, R.id.tvUsername));
        assertEquals(List.of("Points: 30", "Points: 10"), rows(a, R.id.tvInvite));
    }

    @Test
    public void bragResultsWithNoResultYetSaySo() {
        signInThroughWelcome("amaka");
        // With no finished brag, the results screen toasts instead of listing anything.
        drawer(brag(), R.id.brag_results);
        assertEquals("Whoops! You have no brag result yet. Finish a brag to see it here",
                ShadowToast.getTextOfLatestToast());
    }
}
