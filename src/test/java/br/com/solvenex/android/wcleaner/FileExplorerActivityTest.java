/*
 * Drives the folder picker through its real views. setUp waits for the storage-root list, and the
 * tests enter and leave folders by clicking rows, create folders through the menu dialog and read
 * the chosen path from the activity's result. StoragePaths' static paths and names are reset
 * before each launch so roots are found again. Rows only exist after the RecyclerView is measured
 * and laid out by hand, and snackbar messages are read by searching the coordinator layout's view
 * tree.
 */
package br.com.solvenex.android.wcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import unnamed.StoragePaths;

/** The folder picker, which works on java.io.File paths. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    private FileExplorerActivity activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so creating folders works. The second test reaches the refused branch
        // by calling onRequestPermissionsResult itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both statics persist across tests in one process; clearing them makes the activity look
        // up the roots again.
        StoragePaths.paths = null;
        StoragePaths.names = null;
        activity = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
        // The storage roots are found on Dispatchers.IO, then the list is built on the main thread.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Up to 200 tries with a 10 ms sleep, about two seconds. If the adapter is still missing,
        // the path assertion below fails.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A single storage root is opened directly.
        root = new File(StoragePaths.paths[0]);
        // Comparing with the absolute path shows the single root was opened, not a list of roots.
        assertEquals(root.getAbsolutePath(), pathText());
    }

    @Test
    public void goesIntoAndOutOfFoldersCreatesOneAndReturnsIt() {
        assertTrue(new File(root, "Pictures").mkdirs());
        // The folder is made after the list was built, so the list must be reloaded before the row
        // exists.
        activity.refresh();
        clickRow("Pictures");
        assertEquals(new File(root, "Pictures").getAbsolutePath(), pathText());
        // Clicks the parent-directory row, whose label comes from the app's string resource.
        clickRow(activity.getString(R.string.parent_directory));
        assertEquals(root.getAbsolutePath(), pathText());
        clickRow("Pictures");

        newFolder("Saved");
        File saved = new File(root, "Pictures/Saved");
        assertTrue(saved.isDirectory());
        // Creating a folder also moves into it.
        assertEquals(saved.getAbsolutePath(), pathText());
        assertEquals(activity.getString(R.string.folder_created), snackbarText());

        // The button returns the folder currently shown, here Pictures/Saved.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(saved.getAbsolutePath(),
            shadowOf(activity).getResultIntent().getStringExtra("extra_direcotry"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newFolderRefusesEmptyAndExistingNames() {
        // An empty name gives the failure message rather than the exists message.
        newFolder("");
        assertEquals(activity.getString(R.string.failed_to_create_folder), snackbarText());
        assertTrue(new File(root, "Music").mkdirs());
        newFolder("Music");
        assertEquals(activity.getString(R.string.folder_already_exists), snackbarText());
        // Neither failed attempt changed the folder shown.
        assertEquals(root.getAbsolutePath(), pathText());

        // an interrupted permission request brings no results and counts as refused
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.need_write_to_external_permission), snackbarText());
    }

    private void newFolder(String name) {
        // Opens the dialog from the options menu, then idles so it is shown before ShadowDialog
        // looks it up.
        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        shadowOf(Looper.getMainLooper()).idle();
        // The most recently shown dialog; its custom view is taken to be the name field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pathText() {
        return ((TextView) activity.findViewById(R.id.text_path)).getText().toString();
    }

    /**
     * Lays the list out at a fixed 480 × 800 so rows become child views. Only rows that fit in
     * that space can be found; a missing label fails with an AssertionError.
     */
    private void clickRow(String label) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().equals(label)) {
                row.performClick();
                // Idled so the click's navigation and list rebuild finish before the caller checks
                // the path.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private String snackbarText() {
        return findText(activity.findViewById(R.id.coordinator_layout));
    }

    /**
     * Depth-first search for the snackbar text view.
     */
    private static String findText(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        String found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = findText(((ViewGroup) view).getChildAt(i));
                // A later match replaces an earlier one, so with two snackbars in the tree the one
                // last in child order wins.
                found = text != null ? text : found;
            }
        }
        return found;
    }
}
