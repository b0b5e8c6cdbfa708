/*
 * Checks ExplorerActivity, which lists the folder given as "shownDirPath", filtered by
 * "showContentOption". A tap opens a subfolder, back goes up and then leaves, and DONE returns the
 * one checked entry as the result data. setUp builds a start folder whose dot names and ".bak"
 * names must stay hidden and whose mixed-case names test the sort order.
 */
package com.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.app.TestSupport;
import com.app.common.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Explorer: browse from a start folder and pick one entry with its check box and DONE. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerActivityTest {
    private File start;

    @Before
    public void setUp() throws Exception {
        TestSupport.device();
        start = new File(Environment.getExternalStorageDirectory(), "start");
        // Dot-prefixed and ".bak" entries, both folders and files, must never appear in the list.
        for (String d : new String[]{"b_dir", "A_dir", ".hidden", "old.bak"}) assertTrue(new File(start, d).mkdirs());
        for (String f : new String[]{"z.txt", "c.jpg", "x.bak", ".nomedia", "b_dir/inner.txt"}) assertTrue(new File(start, f).createNewFile());
    }

    private ExplorerActivity open(int option) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExplorerActivity.class)
                .putExtra("shownDirPath", start.getAbsolutePath()).putExtra("showContentOption", option);
        return Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
    }

    /**
     * Builds a new row view from the adapter on each call, so clicks go through the adapter's
     * listeners and later calls read the state back from fresh views.
     */
    private static View row(Activity a, int position) {
        GridView grid = a.findViewById(R.id.privateFilesGridView);
        return grid.getAdapter().getView(position, null, grid);
    }

    private static List<String> names(Activity a) {
        ListAdapter adapter = ((GridView) a.findViewById(R.id.privateFilesGridView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((TextView) row(a, i).findViewById(R.id.fileName)).getText().toString());
        return names;
    }

    @Test
    public void listsVisibleFoldersThenFilesByNameForEachOption() {
        // Folders come before files, and names sort without regard to case, so A_dir precedes
        // b_dir; each option drops the other kind.
        assertEquals(Arrays.asList("A_dir", "b_dir", "c.jpg", "z.txt"), names(open(Constants.PICK_FILE_AND_FOLDER)));
        assertEquals(Arrays.asList("A_dir", "b_dir"), names(open(Constants.PICK_FOLDER_OLNY)));
        assertEquals(Arrays.asList("c.jpg", "z.txt"), names(open(Constants.PICK_FILE_OLNY)));
    }

    @Test
    public void tapOpensFolderAndBackGoesUpThenLeaves() {
        ExplorerActivity activity = open(Constants.PICK_FILE_AND_FOLDER);
        // Position 1 is b_dir, whose only entry is inner.txt.
        row(activity, 1).performClick();
        assertEquals(Arrays.asList("inner.txt"), names(activity));
        // The first back returns to the start folder; back at the start folder finishes the
        // screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("A_dir", "b_dir", "c.jpg", "z.txt"), names(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneReturnsTheCheckedEntryAndNeedsOne() {
        ExplorerActivity activity = open(Constants.PICK_FILE_AND_FOLDER);
        // DONE with nothing checked only shows a toast and leaves the screen open.
        shadowOf(activity).clickMenuItem(R.id.menu_action_bar_done);
        assertEquals("Select any file or folder first and then tap DONE.", ShadowToast.getTextOfLatestToast());

        // Checking and then unchecking z.txt (row 3) leaves nothing selected again.
        row(activity, 3).findViewById(R.id.checkBox).performClick();
        row(activity, 3).findViewById(R.id.checkBox).performClick();
        // Clears earlier toasts so the next assertion sees a new one.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_action_bar_done);
        assertEquals("Select any file or folder first and then tap DONE.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Only one entry stays checked: checking c.jpg clears z.txt.
        row(activity, 3).findViewById(R.id.checkBox).performClick();
        row(activity, 2).findViewById(R.id.checkBox).performClick();
        assertTrue(((CheckBox) row(activity, 2).findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) row(activity, 3).findViewById(R.id.checkBox)).isChecked());
        shadowOf(activity).clickMenuItem(R.id.menu_action_bar_done);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.parse(new File(start, "c.jpg").getAbsolutePath()), shadowOf(activity).getResultIntent().getData());
    }
}
