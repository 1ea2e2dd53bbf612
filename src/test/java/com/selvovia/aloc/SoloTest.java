/*
 * Plays solo mode end to end: the hub and its drawer, full fifteen-question quests, the question
 * replay after a quest, the ranking table and the how-to-play lists, signed in through Welcome
 * before each test. Quests run through quest and toExamRoom, which pick a subject, create the exam
 * on the server, pick an outlaw and answer each question by reading the expected answer from the
 * server's latest exam record. Every data source handed to a MediaPlayer is recorded in sounds, so
 * tests can count what a step played.
 */
package com.selvovia.aloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvovia.aloc.SoloMode.exam.CreateTestFrag;
import com.selvovia.aloc.SoloMode.exam.ExamReviewFrag;
import com.selvovia.aloc.SoloMode.exam.ExamRoomFrag;
import com.selvovia.aloc.SoloMode.exam.PickOutlawFrag;
import com.selvovia.aloc.SoloMode.exam.SoloResultFrag;
import com.selvovia.aloc.SoloMode.exam.VersusOutlawFrag;
import com.selvovia.aloc.SoloMode.student.HowToPlay;
import com.selvovia.aloc.SoloMode.student.SoloActivity;
import com.selvovia.aloc.SoloMode.student.SoloStarter;
import com.selvovia.aloc.SoloMode.student.SoloTable;
import com.selvovia.aloc.bragrite.BragResultFrag;
import com.selvovia.aloc.bragrite.exam.TagUserFrag;
import com.selvovia.aloc.bragrite.exam.UsersTaggedFrag;
import com.selvovia.aloc.bragrite.exam.YouWereTagFrag;
import com.selvovia.aloc.bragrite.student.BragActivity;
import com.selvovia.aloc.bragrite.student.BragStatusFrag;
import com.selvovia.aloc.databasehandler.Question;
import com.selvovia.aloc.databasehandler.dbQuestionReview;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.selvovia.aloc.mchats.MChats;
import com.selvovia.aloc.splash.SplashCeleb;
import com.selvovia.aloc.zero2hero.student.PredictWin;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Solo mode: hub, quest, review, table, how to play. */
public class SoloTest extends ServerTestBase {
    /**
     * Radio ids in A to D order, so an index from "abcd".indexOf of an answer letter picks that
     * option.
     */
    private static final int[] OPTIONS = {R.id.rdOptionA, R.id.rdOptionB, R.id.rdOptionC, R.id.rdOptionD};
    private final List<Object> sounds = new ArrayList<>();
    private int unanswered = -1; // the question quest() submits with no option chosen

    /**
     * JUnit runs setUpHost first, so the server is already reset for this sign-in, and the
     * provider below replaces the base one while adding each data source to sounds.
     */
    @Before
    public void signInAmaka() {
        signInThroughWelcome("amaka");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { sounds.add(ds); return new ShadowMediaPlayer.MediaInfo(100, 0); });
    }

    @Test
    public void soloHubShowsHeaderBadgesRulesAndRealm() {
        // Counts of three and two show as 3+ and 2+, while zero leaves the badge empty.
        app.getSharedPreferences("NavDrawerNotify", 0).edit().putInt("countDM", 3)
                .putInt("postReactivated", 2).putInt("countFriendRequest", 0).commit();
        SoloActivity a = start(SoloActivity.class);
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertEquals("amaka", text(a, R.id.tvUsername));
        assertEquals("Title: Explorer", text(a, R.id.tvStatus));
        assertEquals("3+", badge(nav, R.id.direct_message));
        assertEquals("2+", badge(nav, R.id.m_chat));
        assertEquals("", badge(nav, R.id.friend_request));
        // The rule checkbox shows the HTML string resource with markup stripped, so it is compared
        // against Html.fromHtml of the same resource.
        assertEquals(Html.fromHtml(a.getString(R.string.solo_rules5)).toString(), text(a, R.id.ckbRule5));
        a.findViewById(R.id.btnSoloReam).performClick();
        String next = nextStarted(a).getComponent().getClassName();
        assertTrue(next, next.equals(SoloStarter.class.getName()) || next.equals(SplashCeleb.class.getName()));
    }

    @Test
    public void everySoloDrawerItemOpensItsTarget() {
        SoloActivity a = start(SoloActivity.class);
        // Each row holds a menu id and the expected target class, and optionally an extra key and
        // its expected value.
        Object[][] items = {{R.id.main_menu, MainMenu.class, "type", "default"}, {R.id.m_chat, MChats.class},
                {R.id.start, SoloStarter.class}, {R.id.top_10, SoloTable.class},
                {R.id.friend_finder, FriendFinder.class, "request_type", "finder"},
                {R.id.friend_profile, FriendFinder.class, "request_type", "profile"},
                {R.id.friend_request, FriendFinder.class, "request_type", "request"},
                {R.id.direct_message, DirectMessage.class}, {R.id.predict_winners, PredictWin.class}};
        for (Object[] item : items) {
            drawer(a, (Integer) item[0]);
            Intent next = nextStarted(a);
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            if (item.length > 2) assertEquals(item[3], next.getStringExtra((String) item[2]));
        }
        drawer(a, R.id.how_2_play);
        assertTrue(shown(a) instanceof HowToPlay);
        assertEquals(7, list(a).getAdapter().getCount());
    }

    @Test
    public void tellAFriendSharesOrSaysWhoops() {
        // With checkActivities on, starting an intent that no installed activity handles fails, so
        // only the sms: view intent registered below resolves.
        shadowOf(app).checkActivities(true); // no WhatsApp here; an SMS app is
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "org.sms";
        sms.activityInfo.name = "org.sms.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), sms);
        SoloActivity a = start(SoloActivity.class);
        drawer(a, R.id.tell_a_friend);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWhatsApp).performClick();
        // The first share button's intent finds no handler, so a toast appears and nothing is
        // started.
        assertEquals("Whoops! Try again later", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(a));
        drawer(a, R.id.tell_a_friend);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.btnText).performClick();
        // The text button closes the share dialog and starts the SMS view intent, with the
        // expected text in sms_body.
        assertFalse(share.isShowing());
        Intent sent = nextStarted(a);
        assertEquals(Uri.parse("sms:"), sent.getData());
        assertTrue(sent.getStringExtra("sms_body").contains("ALOC.NG"));
    }

    @Test
    public void soloQuestIsMarkedAndScored() {
        // Ten right answers out of fifteen give the top tier and the image without a whip, and
        // quest clears sounds before the last submit, so exactly one sound belongs to the result.
        SoloStarter a = quest(10);
        assertTrue(shown(a) instanceof SoloResultFrag);
        assertEquals("Score: 10 /15", text(a, R.id.tvScore));
        assertTrue(text(a, R.id.tvPointAcquire).startsWith("Excellent!"));
        assertEquals(R.drawable.nowhip, photo(a));
        assertEquals(1, sounds.size());
    }

    @Test
    public void scoreTiersAtSevenAndBelow() {
        // Seven is still Good! with no whip; six drops to No points and one of three whip images.
        SoloStarter a = quest(7);
        assertEquals("Score: 7 /15", text(a, R.id.tvScore));
        assertTrue(text(a, R.id.tvPointAcquire).startsWith("Good!"));
        assertEquals(R.drawable.nowhip, photo(a));
        a = quest(6);
        assertEquals("Score: 6 /15", text(a, R.id.tvScore));
        assertTrue(text(a, R.id.tvPointAcquire).startsWith("No points"));
        int whip = photo(a);
        assertTrue(whip == R.drawable.whip1 || whip == R.drawable.whip2 || whip == R.drawable.whip3);
        assertFalse(sounds.isEmpty());
    }

    @Test
    public void questNeedsASubjectAndQuitDialogRunsAway() {
        // Created and started but never resumed, so the subject spinner has not laid out a
        // selection when create is clicked.
        SoloStarter a = Robolectric.buildActivity(SoloStarter.class).create().start().get();
        click(a, R.id.btnCreateTest); // before the spinner has ever laid out a subject
        assertTrue(server.exams.isEmpty());
        assertTrue(shown(a) instanceof CreateTestFrag);
        // With a token the server rejects, exam creation fails and the activity stays on the
        // create screen.
        app.getSharedPreferences("Token", 0).edit().putString("Token", "bad").commit();
        a = start(SoloStarter.class);
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(0);
        runTasks();
        click(a, R.id.btnCreateTest); // the server refuses: no exam, so no outlaw to pick
        assertTrue(shown(a) instanceof CreateTestFrag);
        app.getSharedPreferences("Token", 0).edit().putString("Token", "amaka-token").commit();
        a = start(SoloStarter.class);
        toExamRoom(a);
        click(a, R.id.btnQuit);
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog; the positive one below finishes the activity
        // with a toast.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertFalse(quit.isShowing());
        assertFalse(a.isFinishing());
        click(a, R.id.btnQuit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertTrue(a.isFinishing());
        assertEquals("Babe! You can't run away from this", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void examRoomOpenedOfflineAsksOnSubmitAndLeavingMidAnswerIsSafe() {
        SoloStarter a = start(SoloStarter.class);
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(0);
        runTasks();
        click(a, R.id.btnCreateTest);
        click(a, R.id.ibtnMumuni);
        // The exam room opens even while offline; once back online, submitting brings up question
        // 1.
        online(false);
        click(a, R.id.btnStartTest);
        assertTrue(shown(a) instanceof ExamRoomFrag);
        online(true);
        click(a, R.id.btnSubmit);
        assertTrue(text(a, R.id.tvQuestion).startsWith("1) "));
        // The answer is clicked and submitted without draining tasks, so leaveWhileRequestsRun
        // destroys the activity while that request is still pending.
        a.findViewById(R.id.rdOptionA).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        leaveWhileRequestsRun(a);
    }

    @Test
    public void questReviewReplaysThisQuestInOrder() {
        // A leftover row in the local question store; the replay must still start with this
        // quest's first question and end after fifteen.
        new dbQuestionReview(app).addQuestion(new Question("stale", "", "a", "b", "c", "d", "a", "a", "english"));
        unanswered = 1;
        SoloStarter a = quest(14); // question 1 answered wrong, question 2 left unanswered
        // first is the first question served in the latest exam, whose text and answer the replay
        // must show.
        GameServer.Question first = server.exams.get(server.exams.size() - 1).served.get(0);
        click(a, R.id.btnReview);
        assertTrue(shown(a) instanceof ExamReviewFrag);
        assertTrue(text(a, R.id.tvQuestion).startsWith("1) "));
        assertTrue(text(a, R.id.tvQuestion).endsWith(first.question.substring(1)));
        // chosen repeats quest's wrong pick: for an answer of c, right is 2 and chosen is 3,
        // option D.
        int right = "abcd".indexOf(first.answer), chosen = (right + 1) % 4;
        assertTrue(radio(a, chosen).isChecked());
        // The correct option is shown blue, and the wrong pick stays checked in black.
        assertEquals(Color.BLUE, radio(a, right).getCurrentTextColor());
        assertEquals(Color.BLACK, radio(a, chosen).getCurrentTextColor());
        // Next steps through questions 2 to 15; one more Next past the last question finishes the
        // activity with a toast.
        for (int i = 2; i <= 15; i++) {
            click(a, R.id.btnNext);
            assertTrue(text(a, R.id.tvQuestion).startsWith(i + ") "));
            if (i == 2) { // left unanswered: question 1's choice must not stay checked
                for (int option = 0; option < 4; option++) assertFalse(radio(a, option).isChecked());
            }
        }
        assertFalse(a.isFinishing());
        click(a, R.id.btnNext);
        assertTrue(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test review over"));
    }

    @Test
    public void soloTableRanksByPointsOrSaysWhoops() {
        SoloTable a = start(SoloTable.class);
        List<String> usernames = rows(a, R.id.tvUsername);
        // Three seeded users are listed, numbered from 1, with points and title in their own row
        // views.
        assertEquals(3, usernames.size());
        assertEquals("1. bolaji", usernames.get(0));
        assertEquals("Points: 45", rows(a, R.id.tvInvite).get(0));
        assertEquals("3. chidi", usernames.get(2));
        assertEquals("Title: Cadet", rows(a, R.id.tvClass).get(2));
        app.getSharedPreferences("Token", 0).edit().putString("Token", "bad").commit();
        a = start(SoloTable.class);
        // With a rejected token no adapter is set at all, and a toast starting Whoops! appears.
        assertNull(((ListView) a.findViewById(R.id.lvMyList)).getAdapter());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Whoops!"));
    }

    @Test
    public void howToPlaySoloRowsOpenTheirTargets() {
        SoloActivity a = start(SoloActivity.class);
        drawer(a, R.id.how_2_play);
        for (int row = 0; row < 7; row++) {
            Intent next = tapRow(a, row);
            // Rows 0 to 2 open the starter, rows 3 and 4 start nothing, and rows 5 and 6 open the
            // main menu with type reward.
            if (row < 3) assertEquals(SoloStarter.class.getName(), next.getComponent().getClassName());
            else if (row < 5) assertNull(next);
            else {
                assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
                assertEquals("reward", next.getStringExtra("type"));
            }
        }
    }

    @Test
    public void howToPlayBragRowsOpenTheirFragments() {
        BragActivity a = start(BragActivity.class);
        Class<?>[] targets = {TagUserFrag.class, UsersTaggedFrag.class, HowToPlay.class, BragResultFrag.class,
                BragStatusFrag.class, YouWereTagFrag.class};
        for (int row = 0; row < targets.length; row++) {
            // Each tap replaces the how-to-play fragment, so the drawer item is picked again
            // before every row.
            drawer(a, R.id.how_2_play);
            assertEquals(6, list(a).getAdapter().getCount());
            tapRow(a, row);
            assertEquals(targets[row], shown(a).getClass());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Picks english, creates the test, picks Mumuni and starts: returns in the exam room. */
    private void toExamRoom(SoloStarter a) {
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(0);
        // Selecting index 0 and draining tasks lets the subject settle before the test is created.
        runTasks();
        click(a, R.id.btnCreateTest);
        assertTrue(shown(a) instanceof PickOutlawFrag);
        click(a, R.id.ibtnMumuni);
        assertTrue(shown(a) instanceof VersusOutlawFrag);
        assertEquals("Amaka vs Mumuni", text(a, R.id.tvVersus));
        click(a, R.id.btnStartTest);
        assertTrue(shown(a) instanceof ExamRoomFrag);
    }

    /** Plays a quest answering the last {@code right} questions with the served answer, the others wrong. */
    private SoloStarter quest(int right) {
        SoloStarter a = start(SoloStarter.class);
        toExamRoom(a);
        for (int i = 0; i < 15; i++) {
            assertTrue(text(a, R.id.tvQuestion).startsWith((i + 1) + ") "));
            // The latest exam on the server is this quest's; its answered count indexes the
            // question now on screen.
            GameServer.Exam e = server.exams.get(server.exams.size() - 1);
            int ans = "abcd".indexOf(e.served.get(e.answered).answer);
            // With right at 10, questions at i 5 to 14 get the served answer, and i 0 to 4 get the
            // next option, wrapping from D back to A.
            if (i != unanswered) a.findViewById(OPTIONS[i >= 15 - right ? ans : (ans + 1) % 4]).performClick();
            if (i == 14) sounds.clear();
            click(a, R.id.btnSubmit);
            // A dialog with a continue button may pop up between questions; it is dismissed so the
            // next question shows.
            Dialog breaker = ShadowDialog.getLatestDialog();
            if (breaker.isShowing() && breaker.findViewById(R.id.btnContinue) != null) {
                breaker.findViewById(R.id.btnContinue).performClick();
                runTasks();
            }
        }
        return a;
    }

    private static RadioButton radio(Activity a, int option) {
        return a.findViewById(OPTIONS[option]);
    }

    private static String badge(NavigationView nav, int id) {
        return ((TextView) nav.getMenu().findItem(id).getActionView()).getText().toString();
    }

    private static int photo(Activity a) {
        // Returns the resource id the photo drawable was created from, so tests compare against
        // R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(R.id.ivPhoto)).getDrawable()).getCreatedFromResId();
    }
}
