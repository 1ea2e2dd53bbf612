/*
 * Checks the social screens, friend lists, public profiles, direct messages, the talk zone and
 * chat threads, by switching between seeded users with signIn and driving each activity against
 * the reset game server. A single test often plays both sides: one user acts, signIn swaps the
 * stored token to another, and a fresh activity shows what the server kept. Lists are read with
 * rows, which returns one string per adapter row and an empty list when no adapter is set.
 */
package com.selvovia.aloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.friendfinder.Profile;
import com.selvovia.aloc.mchats.Chats;
import com.selvovia.aloc.mchats.MChats;
import com.selvovia.aloc.talkzone.TalkZone;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Friends and public profiles, direct messages, talk zone, chats. */
public class SocialTest extends ServerTestBase {

    /**
     * Sets text through EditText so the activity's own send or post handler reads it on the next
     * click.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * FriendFinder serves lists chosen by the request_type extra; these tests use finder, request
     * and profile.
     */
    private FriendFinder finder(String type) {
        return start(FriendFinder.class, new Intent(app, FriendFinder.class).putExtra("request_type", type));
    }

    @Test
    public void friendsRequestAcceptAndProfile() throws Exception {
        signIn("amaka", "amaka123");
        FriendFinder find = finder("finder");
        // The row position is looked up by username rather than assumed.
        int pos = rows(find, R.id.tvUsername).indexOf("bolaji");
        assertTrue(pos >= 0);
        tapRow(find, pos);
        assertEquals("Friend request sent", ShadowToast.getTextOfLatestToast());
        // After the request is sent, the other user drops out of the finder list.
        assertFalse(rows(find, R.id.tvUsername).contains("bolaji"));

        signIn("bolaji", "bolaji123");
        FriendFinder requests = finder("request");
        // Only the sender waits in the second user's request list; accepting puts them in that
        // user's profile list at once.
        assertEquals(List.of("amaka"), rows(requests, R.id.tvUsername));
        tapRow(requests, 0);
        assertEquals("Friend request accepted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("amaka"), rows(finder("profile"), R.id.tvUsername));

        signIn("amaka", "amaka123");
        FriendFinder friends = finder("profile");
        assertEquals(List.of("bolaji"), rows(friends, R.id.tvUsername));
        Intent next = tapRow(friends, 0);
        assertEquals(Profile.class.getName(), next.getComponent().getClassName());
        // The profile intent carries the friend's numeric user id, 2 here, under usersid.
        assertEquals(2, next.getIntExtra("usersid", -1));

        Profile profile = start(Profile.class, next);
        assertEquals("Bolaji Ade", text(profile, R.id.tvFullName));
        assertEquals("Title: Explorer | Class: Wood", text(profile, R.id.tvGameStatus));
        assertEquals("Level: SS2", text(profile, R.id.tvLevel));
        assertEquals("Secondary School: Government College Ibadan", text(profile, R.id.tvSecondarySch));
        assertEquals("University: Ask Me", text(profile, R.id.tvUniversity));
    }

    @Test
    public void publicProfileFallsBackToUsernameAndAskMe() throws Exception {
        signIn("amaka", "amaka123");
        // The override holds for this test only, because the base class installs a new paused
        // executor before the next one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the request starts at once, as it may on a device
        Profile profile = start(Profile.class, new Intent(app, Profile.class).putExtra("usersid", 3));
        // With no full name the profile shows the username, the class after the title is left
        // empty, and missing schools and class read Ask Me.
        assertEquals("chidi", text(profile, R.id.tvFullName));
        assertEquals("Title: Cadet | Class: ", text(profile, R.id.tvGameStatus));
        assertEquals("Secondary School: Ask Me", text(profile, R.id.tvSecondarySch));
        assertEquals("Class: Ask Me", text(profile, R.id.tvClass));
    }

    @Test
    public void friendFinderWithBadTokenSaysSo() {
        app.getSharedPreferences("Token", 0).edit().putString("Token", "nope").commit();
        FriendFinder find = finder("finder");
        assertEquals("Whoops! Could not load the list. Try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(find, R.id.tvUsername).isEmpty());
    }

    @Test
    public void directMessageReachesFriend() throws Exception {
        signIn("amaka", "amaka123");
        DirectMessage dm = start(DirectMessage.class);
        // A recipient without a message is refused locally, and the server's messages list stays
        // empty.
        type(dm, R.id.etTo, "nobody");
        click(dm, R.id.btnSend);
        assertEquals("Type a friend's username and a message", ShadowToast.getTextOfLatestToast());
        assertTrue(server.messages.isEmpty());

        type(dm, R.id.etMessage, "Quiz at noon?");
        click(dm, R.id.btnSend); // refused: no such user
        // The typed message stays in place after the refusal, so only the recipient has to be
        // corrected; a successful send then clears it.
        assertEquals("Quiz at noon?", text(dm, R.id.etMessage));
        type(dm, R.id.etTo, "bolaji");
        click(dm, R.id.btnSend);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(dm, R.id.etMessage));

        signIn("bolaji", "bolaji123");
        DirectMessage inbox = start(DirectMessage.class);
        // The inbox row names sender then recipient, with the message text in its own view.
        assertEquals(List.of("amaka to bolaji"), rows(inbox, R.id.tvUsername));
        assertEquals(List.of("Quiz at noon?"), rows(inbox, R.id.tvMessage));
    }

    @Test
    public void talkZonePostAppears() throws Exception {
        signIn("amaka", "amaka123");
        TalkZone tz = start(TalkZone.class);
        type(tz, R.id.etMessage, "   ");
        click(tz, R.id.btnPost);
        assertEquals("Type a message to post", ShadowToast.getTextOfLatestToast());
        assertTrue(server.talkPosts.isEmpty());

        // Another user posts first through a direct server call, using the seeded username-token
        // form.
        call("POST", "talkzone?function=post&message=first&token=bolaji-token");
        type(tz, R.id.etMessage, "Who is ready for brag?");
        click(tz, R.id.btnPost);
        assertEquals("Posted", ShadowToast.getTextOfLatestToast());
        // Newest post first: the user's own post is listed above the earlier one, with usernames
        // in the same order.
        assertEquals(List.of("Who is ready for brag?", "first"), rows(tz, R.id.tvMessage));
        assertEquals(List.of("amaka", "bolaji"), rows(tz, R.id.tvUsername));
    }

    @Test
    public void chatPostThreadAndReply() throws Exception {
        signIn("amaka", "amaka123");
        MChats mchats = start(MChats.class);
        // Whitespace-only text counts as empty and does not reach the server.
        type(mchats, R.id.etMessage, "   ");
        click(mchats, R.id.btnPost);
        assertEquals("Type a message to post", ShadowToast.getTextOfLatestToast());
        assertTrue(server.chatPosts.isEmpty());

        type(mchats, R.id.etMessage, "Physics help");
        click(mchats, R.id.btnPost);
        assertEquals("Posted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(mchats, R.id.tvMessage).size());
        assertTrue(rows(mchats, R.id.tvMessage).get(0).startsWith("Physics help"));
        Intent next = tapRow(mchats, 0);
        assertEquals(Chats.class.getName(), next.getComponent().getClassName());
        int postID = server.chatPosts.get(0).id;
        // The thread is opened by the server-assigned post id, passed as postID.
        assertEquals(postID, next.getIntExtra("postID", -1));

        signIn("bolaji", "bolaji123");
        Chats chats = start(Chats.class, new Intent(app, Chats.class).putExtra("postID", postID));
        // A second user opens the thread directly and sees the post prefixed by its author.
        assertEquals("amaka: Physics help", text(chats, R.id.tvPost));
        type(chats, R.id.etMessage, "   ");
        click(chats, R.id.btnReply);
        assertEquals("Type a reply first", ShadowToast.getTextOfLatestToast());
        assertTrue(server.chatResponses.isEmpty());
        type(chats, R.id.etMessage, "Newton");
        click(chats, R.id.btnReply);
        assertEquals("Response posted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Newton"), rows(chats, R.id.tvMessage));
        assertEquals(List.of("bolaji"), rows(chats, R.id.tvUsername));
    }

    @Test
    public void chatsForUnknownPostSaysSo() throws Exception {
        signIn("amaka", "amaka123");
        Chats chats = start(Chats.class, new Intent(app, Chats.class).putExtra("postID", 999));
        // An unknown post id gives a toast and leaves the post view empty.
        assertEquals("No such post", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(chats, R.id.tvPost));
    }
}
