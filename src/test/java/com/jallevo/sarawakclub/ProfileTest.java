/*
 * Exercises the profile page and ActivityUpdateProfile against the backend: showing and editing
 * member fields, the ways a member is signed out, and changing the profile photo. Photos come from
 * ActivityAlbumLibrary, fed by MediaStoreProvider, or from ActivityCamera, and in both cases pass
 * through the cropper before upload; choose opens the picker sheet and returns the intent launched
 * for a result, which the test answers with receiveResult. What the server holds is read back
 * through backendProfile, and app state through stored and rowCount.
 */
package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestSupport {

    /** The device's media store, as far as ActivityAlbumLibrary asks it: one table of images. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so the images exist only while
         * this provider does and nothing reaches disk.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The four columns are the ones the gallery test fills: file path, display name, MIME
            // type and date taken.
            db.execSQL("CREATE TABLE images (_data TEXT, _display_name TEXT, mime_type TEXT, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and sort order go straight to SQLite, so any
            // filtering and ordering the album screen asks for happens here; the URI is ignored.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert lands in the one table whatever the URI, and the given URI is returned
            // for it.
            db.insert("images", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a 40×30 all-blue bitmap as PNG under external storage; the bytes are PNG whatever
     * extension the name carries.
     */
    private static File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static MainActivity profile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchFragment(2);
        // Waits until the username shows or the settings table has been emptied, so the helper
        // serves both live and refused sessions.
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.mem_username).length() > 0 || rowCount() == 0);
        return main;
    }

    private static ActivityUpdateProfile updateScreen() {
        // Started with only the userfname extra, unlike the intent the profile page's edit button
        // builds.
        return Robolectric.buildActivity(ActivityUpdateProfile.class, new Intent().putExtra("userfname", "Demo Member")).setup().get();
    }

    private static JSONObject backendProfile(String session) throws Exception {
        // Reads the first profile entry straight from the backend, without the app, so tests can
        // check what the server holds.
        return new JSONObject(get("http://localhost:8089/clubapi/private/profile.php?u=1&s=" + session)).getJSONArray("profile").getJSONObject(0);
    }

    /** Picks the sheet's choice and returns the intent that it started for a result. */
    private static Intent choose(ActivityUpdateProfile screen, int choice) {
        screen.findViewById(R.id.changeImgBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // getNextStartedActivityForResult removes the record it returns, so each call sees only
        // the latest launch.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** Answers the crop screen that the update screen opened, by tapping its Crop button. */
    private static void crop(ActivityUpdateProfile screen) {
        Intent cropIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, cropIntent).setup().get();
        ViewGroup content = cropper.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void profileShowsTheMemberLogsOutAndOpensEditing() throws Exception {
        signedInMember();
        MainActivity main = profile();
        View page = main.getWindow().getDecorView();

        // All six fields come from the demo member's backend profile.
        assertEquals("member", text(page, R.id.mem_username));
        assertEquals("SC0001", text(page, R.id.mem_memid));
        assertEquals("Demo Member", text(page, R.id.mem_fname));
        assertEquals("Member since 2015-03-01", text(page, R.id.mem_memsince));
        assertEquals("0123456789", text(page, R.id.mem_contact));
        assertEquals("member@example.com", text(page, R.id.mem_email));

        main.findViewById(R.id.editprofilebtn).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        ActivityUpdateProfile update = Robolectric.buildActivity(ActivityUpdateProfile.class, edit).setup().get();
        assertEquals("member@example.com", ((EditText) update.findViewById(R.id.email_v)).getHint().toString());
        assertEquals("Demo Member", ((EditText) update.findViewById(R.id.fname_v)).getHint().toString());

        main.findViewById(R.id.logout_btn).performClick();
        // Logging out empties the settings table at once; ActivityCheckIn follows after a second
        // of looper time.
        assertEquals(0, rowCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ActivityCheckIn.class.getName(), next(main));

        signedInMember();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        again.get().switchFragment(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Signing in again elsewhere ends the session that the page holds; it reloads on resume.
        signedInMember();
        // Pausing and resuming triggers the reload, which the backend refuses for the ended
        // session.
        again.pause().resume();
        waitFor(() -> rowCount() == 0);

        // A page left before its refused answer arrives does no harm; the page shown signs out.
        signedInMember();
        execSQL("UPDATE mst_user_setting SET session_id = 'stale'");
        List<Runnable> background = holdBackgroundWork();
        MainActivity left = Robolectric.buildActivity(MainActivity.class).setup().get();
        left.switchFragment(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to page 1 leaves the profile page before any held task has run.
        left.switchFragment(1);
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rowCount());
    }

    @Test
    public void updateSendsTheTypedFieldsAndShowsTheNewValues() throws Exception {
        String session = signedInMember();
        ActivityUpdateProfile update = updateScreen();
        ((EditText) update.findViewById(R.id.fname_v)).setText("Renamed Member");
        ((EditText) update.findViewById(R.id.email_v)).setText("renamed@example.com");
        ((EditText) update.findViewById(R.id.contact_v)).setText("0199999999");
        ((EditText) update.findViewById(R.id.password_v)).setText("newpass");
        // Saving sends the four typed fields; once the answer arrives the stored member changes
        // and the name field's hint shows the new name.
        update.findViewById(R.id.saveBtn).performClick();

        waitFor(() -> "renamed@example.com".equals(stored("user_email")));
        assertEquals("Renamed Member", stored("user_fullname"));
        assertEquals("0199999999", stored("user_contact"));
        assertEquals("Renamed Member", ((EditText) update.findViewById(R.id.fname_v)).getHint().toString());

        // A username that another member holds is refused, and the screen says so.
        get("http://localhost:8089/clubapi/private/register.php?u=taken&p=x");
        // A second member called taken now exists on the backend, so choosing that username
        // clashes.
        ActivityUpdateProfile clash = updateScreen();
        ((EditText) clash.findViewById(R.id.username_v)).setText("taken");
        clash.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> {
            // Each poll advances the main looper 100 ms so delayed work that posts the toast gets
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("taken");
        });
        assertEquals("Update Failed. Username taken is already taken", ShadowToast.getTextOfLatestToast());

        // The refused change leaves the backend username as it was.
        assertEquals("member", backendProfile(session).getString("username"));

        // Signing in elsewhere ends the session between an update and the reload that follows
        // it: the refused reload leaves the stored member as it was.
        List<Runnable> background = holdBackgroundWork();
        // Two tasks are held: the update and the reload that follows it. Between them a fresh
        // login with the new password, hashed with UtilitiesHandler.md5, ends the session the
        // screen uses.
        updateScreen().findViewById(R.id.saveBtn).performClick();
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        String login = get("http://localhost:8089/clubapi/private/login.php?u=member&p=" + new UtilitiesHandler(update).md5("newpass"));
        assertTrue(login.contains("\"status\":\"YES\""));
        // The reload now runs with the ended session and is refused, so the stored name from the
        // earlier update stays.
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renamed Member", stored("user_fullname"));
        // Robolectric's AsyncTask state is reset before the last part, whose save must run through
        // rather than be held.
        ShadowPausedAsyncTask.reset();

        // A stale session on save empties the settings table and leads to ActivityCheckIn after 2
        // s.
        execSQL("UPDATE mst_user_setting SET session_id = 'stale'");
        ActivityUpdateProfile refused = updateScreen();
        refused.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> rowCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityCheckIn.class.getName(), next(refused));
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndBecomesTheProfilePhoto() throws Exception {
        String session = signedInMember();
        // Registers the provider under the media store authority so the album screen's queries
        // reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // Four media rows: old (100), new (300) and middle (200) are images, and a video carries
        // the latest date (400).
        String[][] images = {{picture("old.jpg").getPath(), "image/jpeg", "100"}, {picture("new.png").getPath(), "image/png", "300"},
                {"/sdcard/clip.mp4", "video/mp4", "400"}, {picture("middle.jpg").getPath(), "image/jpeg", "200"}};
        for (String[] image : images) {
            ContentValues row = new ContentValues();
            row.put("_data", image[0]);
            row.put("_display_name", new File(image[0]).getName());
            row.put("mime_type", image[1]);
            row.put("datetaken", Long.parseLong(image[2]));
            context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        ActivityUpdateProfile update = updateScreen();
        Intent pick = choose(update, R.id.sheet_gallery);

        ActivityAlbumLibrary album = Robolectric.buildActivity(ActivityAlbumLibrary.class, pick).setup().get();
        RecyclerView grid = album.findViewById(R.id.photo_album_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        // Three items, the video left out, newest datetaken first: new (300), then middle (200),
        // so old (100) comes third.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(images[1][0], text(grid.getChildAt(0), R.id.lay_photo_id));
        assertEquals(images[3][0], text(grid.getChildAt(1), R.id.lay_photo_id));
        // Children 0 and 2 share a top edge, so the first three sit in one grid row.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
        grid.getChildAt(0).performClick();
        // Tapping a photo returns its file path in the albums extra.
        assertEquals(images[1][0], shadowOf(album).getResultIntent().getStringExtra("albums"));

        shadowOf(update).receiveResult(pick, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        crop(update);

        // A finished upload leaves a stored cover name beginning upload_, which must equal the
        // backend's cover_photo.
        waitFor(() -> stored("user_cover_url").startsWith("upload_"));
        assertEquals(stored("user_cover_url"), backendProfile(session).getString("cover_photo"));
        // get returns text; ISO-8859-1 maps each character back to one byte, so the array has the
        // downloaded image's length.
        byte[] uploaded = get("http://localhost:8089/images/photo/" + stored("user_cover_url")).getBytes("ISO-8859-1");
        assertTrue(uploaded.length > 0);
        assertNotLogged(session);
    }

    @Test
    public void cameraPictureTakesTheSameWayAndCancellingChangesNothing() throws Exception {
        String session = signedInMember();
        ActivityUpdateProfile update = updateScreen();
        Intent cameraIntent = choose(update, R.id.sheet_camera);
        // Cancelling the camera shows Cancelled, and cancelling the gallery leaves the cover URL
        // empty.
        shadowOf(update).receiveResult(cameraIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        Intent pick = choose(update, R.id.sheet_gallery);
        shadowOf(update).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("", stored("user_cover_url"));

        cameraIntent = choose(update, R.id.sheet_camera);
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, cameraIntent).setup().get();
        // ActivityCamera launches the system capture action, answered here with a 64×48 bitmap in
        // the data extra, where that action returns its thumbnail.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(camera.isFinishing());
        // The camera screen writes the photo into the temporary photo directory and returns only
        // its file name, in the photos extra.
        String saved = shadowOf(camera).getResultIntent().getStringExtra("photos");
        File temp = new File(Environment.getExternalStorageDirectory() + context().getString(R.string.photo_temp_dir), saved);
        assertTrue(temp.length() > 0);

        shadowOf(update).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Intent cropIntent = shadowOf(update).getNextStartedActivityForResult().intent;
        // Cancelling the crop shows Cancelled and uploads nothing, so the backend cover stays
        // empty.
        shadowOf(update).receiveResult(cropIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("", backendProfile(session).getString("cover_photo"));

        // The same camera result is delivered again and this time cropped, which uploads it.
        shadowOf(update).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        crop(update);
        waitFor(() -> stored("user_cover_url").startsWith("upload_"));
        assertNotEquals("", backendProfile(session).getString("cover_photo"));
    }

    @Test
    public void leavingTheProfilePageRemovesTheTemporaryPhotos() throws Exception {
        signedInMember();
        MainActivity main = profile();
        File temp = new File(Environment.getExternalStorageDirectory() + main.getString(R.string.photo_temp_dir), "temp.jpg");
        // A file is created in the temporary photo directory; leaving the profile page for page 1
        // must delete it.
        assertTrue(temp.createNewFile());

        main.switchFragment(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(temp.exists());
    }
}
