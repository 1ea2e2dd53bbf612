/*
 * Checks My stuff's list rows, the profile form and the profile photo upload by driving the real
 * activities against the game server that ServerTestBase resets before each test. Each step clicks
 * or fills views, then runTasks drains the queued AsyncTask and the main looper, so toasts,
 * SharedPreferences and server records are read after the reply.
 */
package com.selvovia.aloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.selvovia.aloc.SoloMode.student.SoloTable;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.selvovia.aloc.mystuff.MyStuff;
import com.selvovia.aloc.mystuff.ProfileCat;
import com.selvovia.aloc.mystuff.UploadProfilePhoto;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My stuff's rows, the profile form, the profile photo upload. */
public class MyStuffTest extends ServerTestBase {

    @Test
    public void myStuffRowsOpenTheirTargets() {
        MyStuff stuff = start(MyStuff.class);
        assertEquals(ProfileCat.class.getName(), tapRow(stuff, 0).getComponent().getClassName());
        assertEquals(UploadProfilePhoto.class.getName(), tapRow(stuff, 1).getComponent().getClassName());
        // Row 3 is tapped before row 2 because it hands a web address to a viewer and leaves My
        // stuff open, while row 2 finishes it.
        Intent blog = tapRow(stuff, 3);
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertTrue(blog.getData().toString().startsWith("http"));
        assertFalse(stuff.isFinishing());
        Intent reward = tapRow(stuff, 2);
        assertEquals(MainMenu.class.getName(), reward.getComponent().getClassName());
        assertEquals("reward", reward.getStringExtra("type"));
        assertTrue(stuff.isFinishing());

        // The first activity is finishing, so a fresh one is started for row 4, which also
        // finishes after opening the table.
        stuff = start(MyStuff.class);
        assertEquals(SoloTable.class.getName(), tapRow(stuff, 4).getComponent().getClassName());
        assertTrue(stuff.isFinishing());
    }

    /**
     * Fills the first four fields from the arguments; the fifth always gets the same text, so
     * empty arguments leave exactly four fields blank.
     */
    private ProfileCat form(String name, String username, String phone, String description) {
        ProfileCat form = start(ProfileCat.class);
        set(form, R.id.actvOne, name);
        set(form, R.id.actvTwo, username);
        set(form, R.id.actvThree, phone);
        set(form, R.id.actvFour, description);
        set(form, R.id.actvFive, "Tutors");
        return form;
    }

    private static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /**
     * The click only queues the request; runTasks runs it and its result before any assertion.
     */
    private void save(Activity a) {
        a.findViewById(R.id.btnTap).performClick();
        runTasks();
    }

    @Test
    public void profileFormSavesThroughServer() {
        // The email is set on the server record and typed into no form field, so finding it in
        // MyPrefs shows it came from the server.
        server.user("amaka").email = "amaka+quiz@example.com";
        // Welcome also caches the user's data in MyPrefs, which signIn alone does not do.
        signInThroughWelcome("amaka");
        ProfileCat form = form("AmakaObi", "amakao", "08030001111", "Quizzer");
        form.findViewById(R.id.rbFemale).performClick();
        save(form);
        assertEquals("function=profile", server.lastQuery); // the token and the profile go in the body
        assertEquals("Profile Update was successful", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("MyPrefs", 0);
        assertEquals("amakao", prefs.getString("username", null));
        assertEquals("08030001111", prefs.getString("phone", null));
        assertEquals("F", prefs.getString("sex", null));
        assertEquals("amaka+quiz@example.com", prefs.getString("email", null));
        // The server now finds the user under the new username; joining the three fields lets one
        // assertion cover them, and location and network come from no form field.
        assertEquals("AmakaObi Lagos MTN", server.user("amakao").name + " " + server.user("amakao").location
                + " " + server.user("amakao").network);
    }

    @Test
    public void profileFormRefusesBadFields() throws Exception {
        signIn("amaka", "amaka123");
        ProfileCat form = form("", "", "", "");
        save(form);
        String required = app.getString(R.string.error_field_required);
        assertEquals(required, error(form, R.id.actvOne).toString());
        assertEquals(required, error(form, R.id.actvTwo).toString());
        assertEquals(required, error(form, R.id.actvThree).toString());
        assertEquals(required, error(form, R.id.actvFour).toString());

        set(form, R.id.actvOne, "Ama");
        set(form, R.id.actvTwo, "amakaobi10");
        set(form, R.id.actvThree, "0803abc");
        set(form, R.id.actvFour, "Quizzer");
        // Every field now has text, so the checks turn from required to format: the general
        // invalid message for name and username, the phone message for a number with letters, and
        // none for the description.
        save(form);
        String invalid = app.getString(R.string.error_invalid_entry);
        assertEquals(invalid, error(form, R.id.actvOne).toString());
        assertEquals(invalid, error(form, R.id.actvTwo).toString());
        assertEquals(app.getString(R.string.error_invalid_phone), error(form, R.id.actvThree).toString());
        assertNull(error(form, R.id.actvFour));

        // No toast and an unfinished form mean neither save reported a result, and the server
        // keeps its seeded full name.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals("Amaka Obi", server.user("amaka").name);
    }

    @Test
    public void profileFormTakenUsernameFails() throws Exception {
        signIn("amaka", "amaka123");
        // This username already belongs to another seeded user, so the server refuses the update.
        ProfileCat form = form("AmakaObi", "bolaji", "08030001111", "Quizzer");
        save(form);
        assertEquals("Update failed! Use a different username", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals("amaka", server.user(1).username);
    }

    @Test
    public void profilePhotoUploadsThePickedImage() throws Exception {
        signIn("amaka", "amaka123");
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        Uri uri = Uri.parse("content://com.example.gallery/picked/7");
        // Registering a supplier lets the activity open this content URI as if a gallery had
        // returned it; each open gets a fresh stream over the same bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));

        UploadProfilePhoto upload = start(UploadProfilePhoto.class);
        upload.findViewById(R.id.btnPick).performClick();
        Intent pick = nextStarted(upload);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Answers the pick request with RESULT_OK and the URI, which makes the activity read and
        // upload the bytes.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        runTasks();
        assertEquals("Your profile photo was uploaded", ShadowToast.getTextOfLatestToast());
        // The path is whatever the server assigned, so it is read back and matched against the
        // user record and the uploaded bytes.
        String photo = app.getSharedPreferences("MyPrefs", 0).getString("photo", null);
        assertEquals(server.user("amaka").photo, photo);
        assertArrayEquals(png, server.uploads.get(photo));
    }

    @Test
    public void profilePhotoRefusedWithBadTokenKeepsOldPhoto() {
        // No sign-in here: a token the server rejects is written straight into Token, beside an
        // earlier photo path that the failed upload must keep.
        app.getSharedPreferences("Token", 0).edit().putString("Token", "nope").commit();
        app.getSharedPreferences("MyPrefs", 0).edit().putString("photo", "photos/amaka.png").commit();
        Uri uri = Uri.parse("content://com.example.gallery/picked/8");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[] {1, 2}));
        UploadProfilePhoto upload = start(UploadProfilePhoto.class);
        upload.findViewById(R.id.btnPick).performClick();
        shadowOf(upload).receiveResult(nextStarted(upload), Activity.RESULT_OK, new Intent().setData(uri));
        runTasks();
        assertEquals("Whoops! Your photo could not be uploaded. Try again", ShadowToast.getTextOfLatestToast());
        assertEquals("photos/amaka.png", app.getSharedPreferences("MyPrefs", 0).getString("photo", null));
    }
}
