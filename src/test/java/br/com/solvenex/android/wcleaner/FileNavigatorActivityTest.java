/*
 * Opens the category browser on a temporary WhatsApp Images tree, using the intent its launch
 * helper builds, and waits until the view model has loaded both tabs. Page 0 lists files under
 * Received and Sent headers; page 1 lists duplicate groups. Tests act through rows, the selection
 * bar's buttons and the FAB, and answer the page's confirmation dialog. For moves and copies they
 * answer the folder picker and run MoveFilesService by hand. Loads and deletions run on real
 * threads, so results are polled with waitFor.
 */
package br.com.solvenex.android.wcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solvenex.android.wcleaner.services.MoveFilesService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ItemViewHolder;

/**
 * The category browser on the File branch (below Android 11), over a folder tree made here; the
 * screen is wide enough for every action of the selection bar to show as a button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 29, qualifiers = "w820dp-h1000dp")
public class FileNavigatorActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File images;
    /**
     * Kept so tests can recreate, pause and resume the same activity.
     */
    private ActivityController<FileNavigatorActivity> controller;
    private FileNavigatorActivity activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test; the permission test revokes it itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        images = new File(tmp.getRoot(), "WhatsApp/Media/WhatsApp Images");
        write(new File(images, "b.jpg"), "bb");
        // a.jpg and Sent/c.jpg both hold "aa", forming one duplicate group. b.jpg holds "bb" and
        // is unique until a test writes another "bb" file.
        write(new File(images, "a.jpg"), "aa");
        write(new File(images, "Sent/c.jpg"), "aa");
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries of 20 ms, about four seconds, idling the main looper so posted results
        // land.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Opens the images category as MainActivity's card does, and waits for both tabs to load.
     */
    private void open() throws InterruptedException {
        ArrayList<String> folders = new ArrayList<>(Arrays.asList(images.getPath() + "/"));
        Activity caller = Robolectric.setupActivity(Activity.class);
        FileNavigatorActivity.launch(caller, folders, 0xFF1E88E5, R.drawable.placeholder_image,
                R.string.whatsapp_images, true, false);
        // launch only starts the screen from the caller; the recorded intent is then used to build
        // the activity under test.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(FileNavigatorActivity.class, intent).setup();
        activity = controller.get();
        // Waits for both the data and the two loading flags, so a tab cannot be read halfway
        // through a load.
        waitFor(() -> activity.viewModel.getDetails().getValue() != null
                && activity.viewModel.getDuplicates().getValue() != null
                && !activity.viewModel.getDetailsLoading().getValue()
                && !activity.viewModel.getDuplicateLoading().getValue());
    }

    private Fragment page(int position) {
        // In these tests page 0 is the files tab and page 1 the duplicates tab.
        return activity.getSupportFragmentManager().getFragments().get(position);
    }

    private ItemViewHolder row(int page, int position) {
        RecyclerView list = page(page).requireView().findViewById(R.id.recycler_view);
        // Scrolling and idling make the list bind a holder for the position; a position that is
        // not bound yields null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (ItemViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private List<String> rowTexts(int page) {
        RecyclerView list = page(page).requireView().findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        // Goes through every adapter position, scrolling each row into view, so rows outside the
        // screen are read too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(row(page, i).text.getText().toString());
        }
        return texts;
    }

    /**
     * Ticks the dialog's option when asked, then presses OK.
     */
    private void answerDialog(int page, boolean option) {
        // Idled first so the dialog the previous click requested has been added.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by tag in the page's child fragment manager. When option is true,
        // its custom view is treated as the checkbox.
        DialogFragment dialog = (DialogFragment) page(page).getChildFragmentManager()
                .findFragmentByTag("br.com.solvenex.android.wcleaner.FRAGMENT_TAG_DIALOG");
        AlertDialog alert = (AlertDialog) dialog.requireDialog();
        if (option) {
            ((CheckBox) shadowOf(alert).getView()).setChecked(true);
        }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesTabListsReceivedThenSentUnderHeaders() throws Exception {
        open();
        // Headers take rows 0 and 3, so a.jpg is row 1, b.jpg row 2 and c.jpg row 4.
        assertEquals(Arrays.asList("Received", "a.jpg", "b.jpg", "Sent", "c.jpg"), rowTexts(0));

        // turned: the list stays, and the freed-space observer (which hides it) gets nothing
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        // Recreating makes a new activity instance, so the reference is taken again.
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page(0).requireView().findViewById(R.id.recycler_view).getVisibility());
        assertNull(activity.viewModel.getFreedSpace().getValue());
    }

    @Test
    public void filesTabOpensSharesDeletesSelectedAndClearsAll() throws Exception {
        open();
        // With nothing selected, a click opens a.jpg through the app's file provider.
        row(0, 1).itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("br.com.solvenex.android.wcleaner.provider", view.getData().getAuthority());

        // The long click starts a selection with a.jpg, and the click on row 2 adds b.jpg.
        row(0, 1).itemView.performLongClick();
        row(0, 2).itemView.performClick();
        activity.findViewById(R.id.action_share).performClick();
        // The share intent is a chooser; the real send intent is inside EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        shadowOf(Looper.getMainLooper()).idle();
        // After sharing, the selection bar is gone and the FAB is shown again.
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.fab)).isOrWillBeShown());

        // select all shares the files, not the headers
        row(0, 1).itemView.performLongClick();
        activity.findViewById(R.id.action_toggle_selection).performClick();
        activity.findViewById(R.id.action_share).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // Three streams: the two header rows are left out of select all.
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // a second toggle unselects every row, and delete then only closes the bar
        row(0, 1).itemView.performLongClick();
        activity.findViewById(R.id.action_toggle_selection).performClick();
        activity.findViewById(R.id.action_toggle_selection).performClick();
        // A transparent background marks the row as unselected.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(0, 1).itemView.getBackground()).getColor());
        activity.findViewById(R.id.action_delete).performClick();

        // a gapped selection: the rows are not removed one run at a time
        row(0, 1).itemView.performLongClick();
        row(0, 4).itemView.performClick();
        // Rows 1 and 4 are a.jpg and c.jpg.
        activity.findViewById(R.id.action_delete).performClick();
        answerDialog(0, false);
        waitFor(() -> !new File(images, "a.jpg").exists() && !new File(images, "Sent/c.jpg").exists());
        // The Sent header stays even though its only file is gone.
        assertEquals(Arrays.asList("Received", "b.jpg", "Sent"), rowTexts(0));

        activity.findViewById(R.id.fab).performClick();
        answerDialog(0, false);
        waitFor(() -> !new File(images, "b.jpg").exists());
        // The empty-state text appears once the last file is deleted.
        waitFor(() -> page(0).requireView().findViewById(R.id.text).getVisibility() == View.VISIBLE);
    }

    /**
     * Selects the rows on the page, picks the folder in the picker, answers the move dialog ("just
     * copy" when copy) and runs the service that the fragment started.
     */
    private void moveOrCopy(int page, File folder, boolean copy, int first, int... more) {
        // Cleared so getNextStartedService below returns the service started by this move.
        shadowOf(app).clearStartedServices();
        row(page, first).itemView.performLongClick();
        for (int position : more) {
            row(page, position).itemView.performClick();
        }
        activity.findViewById(R.id.action_move).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The move button opens the folder picker, which is answered with the chosen path.
        assertEquals(FileExplorerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("extra_direcotry", folder.getPath()));
        controller.pause().resume();
        answerDialog(page, copy);
        // Robolectric records the started service without running it, so it is built from its
        // intent and given start id 1.
        Robolectric.buildService(MoveFilesService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void moveAndCopyPutTheSelectionInTheChosenFolder() throws Exception {
        // With e.jpg, page 0 reads Received, a, b, e, Sent, c at positions 0 to 5.
        write(new File(images, "e.jpg"), "ee");
        open();
        File folder = tmp.newFolder("chosen");
        // Copies a.jpg, so the original stays.
        moveOrCopy(0, folder, true, 1);
        waitFor(() -> new File(folder, "a.jpg").exists());
        assertTrue(new File(images, "a.jpg").exists());

        // a gapped selection: e.jpg takes the row that b.jpg left
        moveOrCopy(0, folder, false, 2, 5);
        // Rows 2 and 5 were b.jpg and c.jpg, moved in one gapped selection.
        waitFor(() -> new File(folder, "b.jpg").exists() && !new File(images, "Sent/c.jpg").exists());
        assertEquals(Arrays.asList("Received", "a.jpg", "e.jpg", "Sent"), rowTexts(0));
    }

    /**
     * Opened without the write permission: an interrupted request (no results) counts as refused,
     * and a grant afterwards reloads both tabs.
     */
    @Test
    public void grantAfterOpeningReloadsBothTabs() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Written after the first load, so it appears only if the grant triggers a reload.
        write(new File(images, "d.jpg"), "bb");
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (int page = 0; page < 2; page++) {
            // Request code 1 with empty arrays, the shape of an interrupted request.
            page(page).onRequestPermissionsResult(1, new String[0], new int[0]);
        }
        shadowOf(app).grantPermissions(write);
        for (int page = 0; page < 2; page++) {
            page(page).onRequestPermissionsResult(1, write, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        waitFor(() -> rowTexts(0).contains("d.jpg"));
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // d.jpg holds "bb" like b.jpg, so the duplicates tab shows the groups {a, c} and {b, d},
        // one row per group.
        waitFor(() -> rowTexts(1).size() == 2);
    }

    @Test
    public void duplicatesTabClearsKeepingOneCopy() throws Exception {
        write(new File(images, "d.jpg"), "dd");
        // d.jpg and Sent/e.jpg hold "dd", giving groups {a, c} and {d, e}.
        write(new File(images, "Sent/e.jpg"), "dd");
        open();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> groups = rowTexts(1);
        assertEquals(2, groups.size());
        // The {d, e} group's row may be labelled with either file, so whichever label is present
        // is used.
        int second = groups.contains("d.jpg") ? groups.indexOf("d.jpg") : groups.indexOf("e.jpg");
        row(1, second).itemView.performLongClick();
        activity.findViewById(R.id.action_delete).performClick();
        answerDialog(1, false);
        // Deleting the group without the option removes both of its files; the {a, c} group is
        // untouched.
        waitFor(() -> !new File(images, "d.jpg").exists() && !new File(images, "Sent/e.jpg").exists());
        assertTrue(new File(images, "a.jpg").exists() && new File(images, "Sent/c.jpg").exists());
        assertEquals(1, rowTexts(1).size());
        row(1, 0).itemView.performLongClick();
        activity.findViewById(R.id.action_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.fab)).isOrWillBeShown());

        activity.findViewById(R.id.fab).performClick();
        answerDialog(1, true);
        // With the option ticked, clearing keeps exactly one copy, so exactly one of a.jpg and
        // c.jpg still exists.
        waitFor(() -> new File(images, "a.jpg").exists() != new File(images, "Sent/c.jpg").exists());
        // b.jpg has no duplicate, so clearing the duplicates tab leaves it.
        assertTrue(new File(images, "b.jpg").exists());
        waitFor(() -> !activity.viewModel.getDeleting().getValue());
        assertEquals(View.VISIBLE, page(1).requireView().findViewById(R.id.text).getVisibility());
        assertFalse(((FloatingActionButton) activity.findViewById(R.id.fab)).isOrWillBeShown());
    }

    @Test
    public void duplicatesTabMovesAGappedSelection() throws Exception {
        write(new File(images, "d.jpg"), "dd");
        write(new File(images, "Sent/e.jpg"), "dd");
        write(new File(images, "f.jpg"), "ff");
        // Three groups, {a, c}, {d, e} and {f, g}. Moving rows 0 and 2 should leave only the
        // middle row, captured beforehand.
        write(new File(images, "Sent/g.jpg"), "ff");
        open();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        String kept = rowTexts(1).get(1);
        moveOrCopy(1, tmp.newFolder("chosen"), false, 0, 2);
        assertEquals(Arrays.asList(kept), rowTexts(1));
    }

    /**
     * Several rows, since a load that returns without suspending used to reach the adapter
     * during the layout that bound its row, and no later row was redrawn.
     */
    @Test
    public void audioRowsShowTheirDurationOnceLoaded() throws Exception {
        for (int i = 0; i < 8; i++) {
            File voice = new File(images, "v" + i + ".mp3");
            write(voice, "mp3");
            // Durations from 60,000 to 67,000 ms; for example, i = 3 gives 63,000 ms, shown as
            // 1:03.
            ShadowMediaMetadataRetriever.addMetadata(voice.getPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "6" + i + "000");
        }
        open();
        for (int i = 0; i < 8; i++) {
            String duration = "1:0" + i;
            // Rows 0 to 2 are Received, a.jpg and b.jpg, so v0 to v7 take rows 3 to 10 before the
            // Sent header.
            int position = 3 + i;
            // text2 holds the duration once its background load has finished.
            waitFor(() -> row(0, position).text2.getText().toString().equals(duration));
        }
    }
}
