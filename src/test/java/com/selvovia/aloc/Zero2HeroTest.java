/*
 * Tests the Zero2Hero activity and PredictWin against the in-process game server held in the base
 * class. The tests read that server's public state (exams, predictions, contenders, lastQuery) to
 * choose answers and to check what the app sent. Some tests also set its fields (z2hRound,
 * predictOpen, a contender's round) to put it into later rounds. z2h starts the activity with a
 * "type" extra. play answers a round question by question, and playRound chains registration,
 * round start and play in the order the server requires.
 */
package com.selvovia.aloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.selvovia.aloc.mchats.MChats;
import com.selvovia.aloc.zero2hero.Zero2HeroFrag;
import com.selvovia.aloc.zero2hero.exam.ExamResultFrag;
import com.selvovia.aloc.zero2hero.exam.ExamRoomFrag;
import com.selvovia.aloc.zero2hero.student.MyPredictionFrag;
import com.selvovia.aloc.zero2hero.student.PredictWin;
import com.selvovia.aloc.zero2hero.student.PredictWinFrag;
import com.selvovia.aloc.zero2hero.student.Zero2HeroActivity;

import gameserver.GameServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Zero2Hero (activity, drawer, round, exam room, result, board) and predict and win. */
public class Zero2HeroTest extends ServerTestBase {

    private Zero2HeroActivity z2h(String type) {
        // The "type" extra picks the screen; these tests use "how2play" and "examBoard".
        return start(Zero2HeroActivity.class, new Intent(app, Zero2HeroActivity.class).putExtra("type", type));
    }

    /**
     * Answers the 7 questions of the round in ExamRoomFrag, the first `correct` of them right. From the second
     * question on it first chooses the letter chosen on the question before, which must take, then its answer.
     */
    private void play(Activity a, int userId, int correct) {
        // Indexes 0 to 3 line up with letters a to d, because right is answer.charAt(0) - 'a'. For
        // example, answer "c" gives 2, which selects rdOptionC.
        int[] radios = {R.id.rdOptionA, R.id.rdOptionB, R.id.rdOptionC, R.id.rdOptionD};
        int letter = -1;
        for (int i = 0; i < 7; i++) {
            assertTrue(shown(a) instanceof ExamRoomFrag);
            // Takes the first z2h exam the server holds for this user, so each test plays at most
            // one round per user.
            GameServer.Exam e = server.exams.stream().filter(x -> x.userId == userId && x.kind.equals("z2h")).findFirst().get();
            // served.get(answered) is the question currently being asked. It is read before the
            // answer is submitted, since answering increments answered.
            int right = e.served.get(e.answered).answer.charAt(0) - 'a';
            if (letter >= 0) {
                click(a, radios[letter]);
                assertTrue(((RadioButton) a.findViewById(radios[letter])).isChecked());
            }
            // A wrong answer is the next letter, wrapping around: right d (3) gives (3 + 1) % 4 =
            // 0, which is A, so it never matches. With correct = 5, questions 0 to 4 are right and
            // 5 and 6 are wrong, for a score of 5 of 7.
            letter = i < correct ? right : (right + 1) % 4;
            click(a, radios[letter]);
            click(a, R.id.btnSubmit);
            // lastQuery holds the raw query of the latest call, and the server also strips
            // "answer" from z2h question details, so the app never sends the key back.
            assertEquals(-1, server.lastQuery.indexOf("answer=")); // the marking key stays with the server
        }
    }

    /** Registers, starts the round and plays it as the signed-in user; returns the activity on the result. */
    private Zero2HeroActivity playRound(int userId, int correct) {
        Zero2HeroActivity a = z2h("how2play");
        // Registration must come first; otherwise start_round gets "Register for Zero2Hero first",
        // as the refused-round test shows.
        drawer(a, R.id.reg);
        drawer(a, R.id.start_round);
        play(a, userId, correct);
        return a;
    }

    @Test
    public void zero2HeroRoundFromRegisterToExamBoard() throws Exception {
        signIn("amaka", "amaka123");
        Zero2HeroActivity a = z2h("how2play");
        assertTrue(text(a, R.id.tvMessage).startsWith("How it works:"));
        // One list row per entry of the zero_2_hero string array.
        assertEquals(app.getResources().getStringArray(R.array.zero_2_hero).length,
                ((ListView) a.findViewById(R.id.lvMyList)).getAdapter().getCount());

        drawer(a, R.id.reg);
        assertEquals("You are registered for Zero2Hero", text(a, R.id.tvMessage));
        assertEquals("You are registered for Zero2Hero", ShadowToast.getTextOfLatestToast());

        drawer(a, R.id.start_round);
        SharedPreferences exams = app.getSharedPreferences("MyPrefsExams", 0);
        // get(0) is this round's exam only because no other exam was created earlier in this test.
        assertEquals(server.exams.get(0).id, exams.getInt("examId", 0));
        // The server picks the subject by round, at index (round - 1) mod 7, so round 1 gives
        // english.
        assertEquals("english", exams.getString("subject", null));
        assertEquals("English", text(a, R.id.tvSubject));
        assertTrue(text(a, R.id.tvQuestion).startsWith("1) "));
        // The userId passed to play must be the signed-in user's server id, here 1 for amaka.
        play(a, 1, 5);

        assertTrue(shown(a) instanceof ExamResultFrag);
        assertEquals("Your score: 5 out of 7", text(a, R.id.tvScore));
        assertTrue(text(a, R.id.tvMessage).startsWith("Outstanding!"));
        click(a, R.id.btnCheckRank);
        // Check Rank finishes this activity and asks for a fresh Zero2HeroActivity showing the
        // exam board.
        assertTrue(a.isFinishing());
        Intent next = nextStarted(a);
        assertEquals(Zero2HeroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("examBoard", next.getStringExtra("type"));

        Activity board = start(Zero2HeroActivity.class, next);
        ListView list = board.findViewById(R.id.lvMyList);
        assertEquals(1, list.getAdapter().getCount());
        // The server lists the current round's finished z2h exams by descending score, and the app
        // formats each row as rank, name, score out of 7 and round.
        assertEquals("1. amaka  5/7  (round 1)", list.getAdapter().getItem(0));
    }

    @Test
    public void resultMessageFollowsScoreTiers() throws Exception {
        signIn("amaka", "amaka123");
        // Three right answers select zh_result2_message. Two right answers give the message below,
        // which includes the username.
        Activity a = playRound(1, 3);
        assertEquals(app.getString(R.string.zh_result2_message), text(a, R.id.tvMessage));

        signIn("chidi", "chidi123");
        a = playRound(3, 2);
        assertEquals("Your score: 2 out of 7", text(a, R.id.tvScore));
        assertEquals("chidi, you need to step up next round.", text(a, R.id.tvMessage));
    }

    @Test
    public void refusedRoundShowsTheServersMessageAndStaysOnZero2Hero() throws Exception {
        signIn("amaka", "amaka123");
        // drawer returns the activity, so the calls chain. With no registration, the server
        // refuses createExams.
        Zero2HeroActivity a = drawer(z2h("how2play"), R.id.start_round); // not registered
        assertEquals("Register for Zero2Hero first", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a) instanceof Zero2HeroFrag);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        signIn("amaka", "amaka123");
        Zero2HeroActivity a = z2h("examBoard");
        drawer(a, R.id.how_2_play);
        assertTrue(text(a, R.id.tvMessage).startsWith("How it works:"));

        int[] ids = {R.id.m_chat, R.id.direct_message, R.id.friend_finder, R.id.friend_profile, R.id.friend_request};
        // These three arrays are indexed together. The last three items all open FriendFinder and
        // differ only in request_type, and null asserts that the extra is absent.
        Class<?>[] targets = {MChats.class, DirectMessage.class, FriendFinder.class, FriendFinder.class, FriendFinder.class};
        String[] requestTypes = {null, null, "finder", "profile", "request"};
        for (int i = 0; i < ids.length; i++) {
            drawer(a, ids[i]);
            Intent next = nextStarted(a);
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            assertEquals(requestTypes[i], next.getStringExtra("request_type"));
        }
        // None of these drawer items finished the activity; main_main is the one that both
        // finishes it and opens MainMenu.
        assertTrue(!a.isFinishing());

        drawer(a, R.id.main_main);
        assertTrue(a.isFinishing());
        Intent next = nextStarted(a);
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertEquals("default", next.getStringExtra("type"));
    }

    @Test
    public void quitDialogLeavesTheQuizRoom() {
        signInThroughWelcome("amaka");
        Zero2HeroActivity a = z2h("how2play");
        drawer(a, R.id.reg);
        drawer(a, R.id.start_round);
        click(a, R.id.btnQuit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave Quiz Room ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertTrue(a.isFinishing());
        assertEquals("Babe! You must complete task sooner or later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void predictAndWinSendsAPredictionAndListsIt() throws Exception {
        if (ImageLoader.getInstance().isInited()) {
            // ImageLoader is a process-wide singleton, so an instance set up by an earlier test
            // would hide PredictWin failing to set it up.
            ImageLoader.getInstance().destroy(); // PredictWin, started alone, must set up ImageLoader itself
        }
        signIn("amaka", "amaka123");
        PredictWin a = start(PredictWin.class);
        assertEquals("Round 1: Active", text(a, R.id.tvHeader1));
        assertEquals("Users you predicted: 0", text(a, R.id.tvHeader2));

        click(a, R.id.btnPredict);
        // The count comes from the server's predictionsPerRound, which defaults to 3 when the seed
        // gives none.
        assertEquals("You have 3 predictions left", ShadowToast.getTextOfLatestToast());
        List<String> contenders = rows(a, R.id.tvUsername);
        assertEquals(3, contenders.size());
        assertEquals("dayo", contenders.get(0));

        tapRow(a, 0);
        assertTrue(shown(a) instanceof MyPredictionFrag);
        // The count shown is the contender's countPredict from the server.
        assertEquals("2 players predict that dayo will reach the next round.", text(a, R.id.tvMessage1));
        ((EditText) a.findViewById(R.id.etMessage)).setText("Dayo & co will win");
        click(a, R.id.btnPredict);
        assertEquals(1, server.predictions.size());
        // 101 is dayo's authusersId, sent as contenderID.
        assertEquals(101, server.predictions.get(0).contenderId);
        assertEquals("Dayo & co will win", server.predictions.get(0).message);
        // showedToast checks all toasts, because the "2 predictions left" toast has since become
        // the latest.
        assertTrue(ShadowToast.showedToast("Your prediction for dayo was recorded"));
        assertEquals("You have 2 predictions left", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a) instanceof PredictWinFrag);
        ListView list = a.findViewById(R.id.lvMyList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());

        // A fresh PredictWin is started to reach My Prediction from its first screen.
        a = start(PredictWin.class);
        click(a, R.id.btnMyPrediction);
        assertTrue(shown(a) instanceof MyPredictionFrag);
        assertEquals(List.of("dayo"), rows(a, R.id.tvUsername));
    }

    @Test
    public void predictionStatusFollowsTheRounds() throws Exception {
        // Both predictions are made in round 1 through the raw API. Raising the round and moving
        // only contender 101 to round 2 makes amaka's pick advance and leaves bolaji's busted.
        call("POST", "zero2hero?function=handleMyprediction&contenderID=101&message=go&token=amaka-token");
        call("POST", "zero2hero?function=handleMyprediction&contenderID=102&message=go&token=bolaji-token");
        server.z2hRound = 2;
        server.contender(101).round = 2;

        signIn("amaka", "amaka123");
        Activity a = start(PredictWin.class);
        // The server reports "activeRDNext" because amaka's earlier pick has reached the current
        // round.
        assertEquals("Yep! You made it to next round", text(a, R.id.tvMessage));
        assertEquals("Round 2 : Active", text(a, R.id.tvHeader1));
        assertEquals("Cadets with correct prediction for Round 2", text(a, R.id.tvHeader2));

        signIn("bolaji", "bolaji123");
        a = start(PredictWin.class);
        // The server reports "busted" because contender 102 is still in round 1.
        assertEquals("Aw! You got busted. Try again  next time", text(a, R.id.tvMessage));
        assertEquals("Round 2 : Active", text(a, R.id.tvHeader1));

        // With predictions closed, the server answers predictionzone with status "closed" only.
        // The user is still bolaji.
        server.predictOpen = false;
        a = start(PredictWin.class);
        assertEquals("Nope! Sorry, predict and win has closed for this week.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.layout1).getVisibility());
    }

    @Test
    public void failedOrAbandonedRequestsNeitherCrashNorLeaveADialog() throws Exception {
        signIn("amaka", "amaka123");
        PredictWin a = start(PredictWin.class);
        // Plain performClick is used instead of click, so leaveWhileRequestsRun acts while the
        // request it starts is under way.
        a.findViewById(R.id.btnMyPrediction).performClick();
        leaveWhileRequestsRun(a);

        a = start(PredictWin.class);
        click(a, R.id.btnPredict);
        tapRow(a, 0);
        ((EditText) a.findViewById(R.id.etMessage)).setText("go dayo");
        a.findViewById(R.id.btnPredict).performClick();
        leaveWhileRequestsRun(a);

        Zero2HeroActivity z = z2h("how2play");
        drawer(z, R.id.reg);
        drawer(z, R.id.start_round);
        z.findViewById(R.id.rdOptionA).performClick();
        z.findViewById(R.id.btnSubmit).performClick();
        leaveWhileRequestsRun(z);

        // The server finds no user for the token "bad" and answers every call with "Invalid
        // token".
        app.getSharedPreferences("Token", 0).edit().putString("Token", "bad").commit();
        a = start(PredictWin.class);
        click(a, R.id.btnPredict); // the contenders could not be loaded
        // No adapter was ever set, because the contender list never arrived.
        assertNull(((ListView) a.findViewById(R.id.lvMyList)).getAdapter());
    }

    @Test
    public void emptyCommentAndNoPredictionsAreRefused() throws Exception {
        signIn("amaka", "amaka123");
        PredictWin a = start(PredictWin.class);
        click(a, R.id.btnMyPrediction);
        // This is the server's reply to showmyprediction when the user has no rows.
        assertEquals("You have not made any prediction", ShadowToast.getTextOfLatestToast());

        a = start(PredictWin.class);
        click(a, R.id.btnPredict);
        tapRow(a, 1);
        click(a, R.id.btnPredict);
        assertEquals("Hey Mama, can't see your comment. Type your comment", ShadowToast.getTextOfLatestToast());
        // No prediction is recorded. The screen stays on MyPredictionFrag so the comment can be
        // typed.
        assertTrue(server.predictions.isEmpty());
        assertTrue(shown(a) instanceof MyPredictionFrag);
    }
}
