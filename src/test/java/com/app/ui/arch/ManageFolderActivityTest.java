/*
 * Robolectric tests for the folder-management screen. Each test lays out folders on disk under
 * root, then starts ManageFolderActivity through start() with a login mode, a user name and that
 * root as "hiddenfolderpath". It then checks the grid adapter's rows, dialogs, toasts, started
 * services and the activity's result. folder() and start() both read the root field, so any test
 * that changes it must do so before calling either. row() renders rows straight from the adapter.
 * answer() fills and confirms the latest AlertDialog, then idles the main looper so the activity's
 * follow-up work and toasts land before the assertions.
 */
package com.app.ui.arch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.app.TestSupport;
import com.app.common.util.Constants;
import com.app.common.util.Utils;
import com.app.database.Vault;
import com.app.ui.FolderViewActivityTest;
import com.app.ui.LauncherBaseActivity;
import com.app.ui.R;
import com.app.ui.UnHideService;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Manage folders, opened as the vault screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ManageFolderActivityTest {
    private Application app;
    /**
     * Hidden-folder root shared by folder() and start(); setUp points it at the cached-images dir
     * for the user id "", and unhidesFolderOfLoggedInUser repoints it at the logged-in user's dir.
     */
    private File root;

    @Before
    public void setUp() {
        app = TestSupport.device();
        root = Utils.toCachedImagesDir(app, "");
    }

    private ManageFolderActivity start(String mode, String userName) {
        Intent intent = new Intent(app, ManageFolderActivity.class).putExtra(Constants.LOGIN_MODE_KEY, mode)
                .putExtra("userName", userName).putExtra("hiddenfolderpath", root.getAbsolutePath());
        // setup() runs create, start, postCreate, resume and visible, so the grid adapter is
        // already filled from disk when the activity comes back.
        return Robolectric.buildActivity(ManageFolderActivity.class, intent).setup().get();
    }

    /**
     * Creates root/name and its thumbnail twin from Utils.mapActualFileToThumbnail, then the given
     * entries, and returns the folder.
     */
    private File folder(String name, String... entries) throws Exception {
        File dir = new File(root, name);
        // mkdirs gives false for a folder that already exists, so calling folder() twice with one
        // name fails the test; the && also skips the thumbnail folder when the first mkdirs fails.
        assertTrue(dir.mkdirs() && Utils.mapActualFileToThumbnail(dir).mkdirs());
        for (String e : entries) {
            // A trailing slash makes a subfolder, as with "a_dir/"; any other entry becomes a
            // one-byte file.
            if (e.endsWith("/")) new File(dir, e).mkdir();
            else try (FileOutputStream out = new FileOutputStream(new File(dir, e))) { out.write(1); }
        }
        return dir;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.privateFilesGridView);
    }

    private static View row(Activity a, int position) {
        // A null convertView makes the adapter inflate a new row on each call, so the view shows
        // the adapter's current data; rows fetched earlier are not updated after a rename or
        // delete.
        return grid(a).getAdapter().getView(position, null, grid(a));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void answer(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Types into the first child of the dialog's custom view, which must be the EditText; null
        // leaves the dialog untouched, as for the delete confirmation.
        if (name != null) ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, such as the grid refresh and
        // toasts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsDefaultFirstThenFoldersByNameWithPreviews() throws Exception {
        folder("zeta");
        folder("Banana", "b.jpg", "a_dir/", "c.mp4", "d.txt", "e.jpg");
        folder("default", "x.png");
        folder("apple");
        // A loose file in root, not a folder; the count of 4 below shows that only folders become
        // rows.
        new FileOutputStream(new File(root, "loose.jpg")).close();
        ManageFolderActivity activity = start("2", "");

        assertEquals(4, grid(activity).getAdapter().getCount());
        // default comes first, then the rest by name ignoring case: a plain compare would put
        // "Banana" ahead of "apple" because 'B' sorts before 'a'.
        String[] names = {"default", "apple", "Banana", "zeta"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], text(row(activity, i), R.id.photoInfo));

        View banana = row(activity, 2);
        // Banana's five entries in name order are a_dir, b.jpg, c.mp4, d.txt, e.jpg; only the
        // first three get preview slots, with a folder labelled DIR and files labelled by
        // upper-cased extension.
        String[][] preview = {{"a_dir", "DIR"}, {"b.jpg", "JPG"}, {"c.mp4", "MP4"}};
        for (int i = 0; i < 3; i++) {
            // Slot ids are looked up by their names, folderContentItem_0 to folderContentItem_2.
            View item = banana.findViewById(app.getResources().getIdentifier("folderContentItem_" + i, "id", app.getPackageName()));
            assertEquals(View.VISIBLE, item.getVisibility());
            assertEquals(preview[i][0], text(item, R.id.folder_entry_name));
            assertEquals(preview[i][1], text(item, R.id.folder_entry_text));
        }
        // Five entries minus three shown gives 2.
        assertEquals("2 more items ....", text(banana, R.id.moreDetail));
        assertEquals(View.GONE, banana.findViewById(R.id.hasNoItem).getVisibility());

        // default, with one entry, fills slot 0 only, leaves moreDetail blank and has no delete or
        // rename listener, so it cannot be removed or renamed from its row.
        View def = row(activity, 0);
        assertEquals("x.png", text(def.findViewById(R.id.folderContentItem_0), R.id.folder_entry_name));
        assertEquals(View.GONE, def.findViewById(R.id.folderContentItem_1).getVisibility());
        assertEquals("", text(def, R.id.moreDetail));
        assertFalse(def.findViewById(R.id.deleteContainer).hasOnClickListeners());
        assertFalse(def.findViewById(R.id.renameContainer).hasOnClickListeners());

        // An empty folder shows the hasNoItem label instead of the preview container, and it keeps
        // its delete and rename actions.
        View zeta = row(activity, 3);
        assertEquals(View.VISIBLE, zeta.findViewById(R.id.hasNoItem).getVisibility());
        assertEquals(View.GONE, zeta.findViewById(R.id.folderContainer).getVisibility());
        assertTrue(zeta.findViewById(R.id.deleteContainer).hasOnClickListeners());
        assertTrue(zeta.findViewById(R.id.renameContainer).hasOnClickListeners());
    }

    @Test
    public void createsFolderWithThumbnailFolderAndRefusesEmptyOrTakenName() {
        ManageFolderActivity activity = start("2", "");
        // No folders are on disk, so the grid starts empty.
        assertEquals(0, grid(activity).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        // Surrounding spaces are trimmed, so the folder is created as "Trips".
        answer("  Trips ");
        File trips = new File(root, "Trips");
        assertTrue(trips.isDirectory());
        assertTrue(Utils.mapActualFileToThumbnail(trips).isDirectory());
        assertEquals(1, grid(activity).getAdapter().getCount());
        assertEquals("Trips", text(row(activity, 0), R.id.photoInfo));

        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        // A name made only of spaces counts as no name and gives a toast, not a folder.
        answer("   ");
        assertEquals("Please provide a valid folder name", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        answer("Trips");
        assertEquals("'Trips' folder already exists.", ShadowToast.getTextOfLatestToast());
        // Neither refused name added a row.
        assertEquals(1, grid(activity).getAdapter().getCount());
    }

    @Test
    public void renamesFolderWithItsThumbnailFolderAndRefusesTakenName() throws Exception {
        folder("default");
        File old = folder("old", "a.jpg");
        File other = folder("other");
        // A vault record for a.jpg pointing into old/ lets the test check that renaming the folder
        // rewrites the stored paths.
        Vault hidden = new Vault();
        hidden.setFileName("a.jpg");
        hidden.setFilePath(new File(old, "a.jpg").getAbsolutePath());
        hidden.setLargeThumbnailPath(Utils.mapActualFileToLargeThumbnailWithOutDot(new File(old, "a.jpg")).getAbsolutePath());
        hidden.setSmallThumbnailPath(Utils.mapActualFileToSmallThumbnailWithOutDot(new File(old, "a.jpg")).getAbsolutePath());
        Vault.save(app, hidden);
        ManageFolderActivity activity = start("2", "");

        // Rows are default, old, other, so row 1 is old; after the rename it becomes new and stays
        // at row 1.
        row(activity, 1).findViewById(R.id.renameContainer).performClick();
        answer("new");
        File renamed = new File(root, "new");
        assertFalse(old.exists());
        assertTrue(new File(renamed, "a.jpg").exists());
        assertFalse(Utils.mapActualFileToThumbnail(old).exists());
        assertTrue(Utils.mapActualFileToThumbnail(renamed).isDirectory());
        assertEquals("new", text(row(activity, 1), R.id.photoInfo));
        // The record is read back by file name and must now hold the renamed folder's paths.
        hidden = Vault.getVault(app, "a.jpg");
        assertEquals(new File(renamed, "a.jpg").getAbsolutePath(), hidden.getFilePath());
        assertEquals(Utils.mapActualFileToLargeThumbnailWithOutDot(new File(renamed, "a.jpg")).getAbsolutePath(), hidden.getLargeThumbnailPath());

        row(activity, 1).findViewById(R.id.renameContainer).performClick();
        // Renaming to an existing folder's name is refused with a toast and leaves both folders in
        // place.
        answer("other");
        assertEquals("'other' folder already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(renamed, "a.jpg").exists());
        assertTrue(other.isDirectory());

        // With other's thumbnail twin removed, renaming row 2 (other) must still succeed.
        assertTrue(Utils.mapActualFileToThumbnail(other).delete());
        row(activity, 2).findViewById(R.id.renameContainer).performClick();
        answer("third");
        assertTrue(new File(root, "third").isDirectory());
    }

    @Test
    public void deletesAfterConfirmationOrAtOnceWhenConfirmationIsOff() throws Exception {
        folder("default");
        File a = folder("a", "1.jpg");
        File b = folder("b", "2.jpg");
        ManageFolderActivity activity = start("2", "");

        // Rows are default, a, b; row 1 is a, and clicking delete only opens the confirmation.
        row(activity, 1).findViewById(R.id.deleteContainer).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 'a'", shadowOf(confirm).getTitle().toString());
        assertTrue(a.exists());
        // null clicks the positive button without typing anything.
        answer(null);
        assertFalse(a.exists());
        assertFalse(Utils.mapActualFileToThumbnail(a).exists());
        assertEquals("a successfully deleted", ShadowToast.getTextOfLatestToast());
        // default and b remain.
        assertEquals(2, grid(activity).getAdapter().getCount());

        // commit() writes at once, so the next click already sees confirmation turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showConfirmationMessageOnDelete", false).commit();
        row(activity, 1).findViewById(R.id.deleteContainer).performClick();
        // No new dialog was shown, since the latest one is still the earlier confirmation, and b
        // (now row 1) is deleted at once.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(b.exists());
        assertFalse(Utils.mapActualFileToThumbnail(b).exists());
        assertEquals(1, grid(activity).getAdapter().getCount());
    }

    @Test
    public void unhidesFolderOfLoggedInUser() throws Exception {
        // Logs in a user; root must point into that user's dir before folder() runs.
        ParseUser user = TestSupport.logIn();
        root = Utils.toCachedImagesDir(app, user.getObjectId());
        File trips = folder("trips", "a.jpg");
        ManageFolderActivity activity = start("1", user.getUsername());

        assertEquals("trips", text(row(activity, 0), R.id.photoInfo));
        row(activity, 0).findViewById(R.id.unhideContainer).performClick();
        // The click only starts UnHideService with the folder path and user id; the service is run
        // separately below.
        Intent service = shadowOf(activity).peekNextStartedService();
        assertEquals(UnHideService.class.getName(), service.getComponent().getClassName());
        assertEquals(trips.getAbsolutePath(), service.getStringExtra(UnHideService.SOURCE_FILE_PATH));
        assertEquals(user.getObjectId(), service.getStringExtra(UnHideService.USER_ID));

        // Running the service removes the folder, toasts completion and leaves the grid empty.
        FolderViewActivityTest.runService(activity, UnHideService.class);
        assertEquals(Constants.UNHIDING_PROCESS_COMPLETED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(activity).getAdapter().getCount());

        // Without a hiddenfolderpath extra the activity still lists a folder: it creates default
        // under the user's root and shows it.
        Intent noFolder = new Intent(app, ManageFolderActivity.class).putExtra(Constants.LOGIN_MODE_KEY, "1").putExtra("userName", user.getUsername());
        activity = Robolectric.buildActivity(ManageFolderActivity.class, noFolder).setup().get();
        assertEquals("default", text(row(activity, 0), R.id.photoInfo));
        assertTrue(new File(root, "default").isDirectory());
    }

    @Test
    public void returnsTappedFolderOrRootOnBack() throws Exception {
        File trips = folder("trips");
        ManageFolderActivity activity = start("2", "");
        // Tapping a row finishes with RESULT_OK and that folder's path in the hiddenfolderpath
        // extra.
        row(activity, 0).findViewById(R.id.mainContainer).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(trips.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("hiddenfolderpath"));

        activity = start("2", "");
        // Back instead returns the root path that was passed in.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(root.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("hiddenfolderpath"));
    }

    @Test
    public void unknownUserIsSentToLogin() {
        // Mode "0" with a user name that matches no one opens LauncherBaseActivity and finishes
        // this screen.
        ManageFolderActivity activity = start("0", "nobody");
        assertEquals(LauncherBaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
