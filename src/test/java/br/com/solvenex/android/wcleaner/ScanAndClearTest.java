/*
 * Runs a scan and clear cycle on a granted folder holding three files of 1000, 2000 and 4000
 * bytes, and it also tests the weekly promotion dialog. Each test builds the folder in a temporary
 * tree, launches the main activity and grants the folder before checking anything. confirm idles
 * the main looper before and after the positive click on the latest dialog. The first test also
 * drives the refused storage permission path. The second moves the saved promotion time back past
 * a week so that the dialog appears.
 */
package br.com.solvenex.android.wcleaner;

import static br.com.solvenex.android.wcleaner.AppTestSupport.grant;
import static br.com.solvenex.android.wcleaner.AppTestSupport.launch;
import static br.com.solvenex.android.wcleaner.AppTestSupport.primaryVolume;
import static br.com.solvenex.android.wcleaner.AppTestSupport.shows;
import static br.com.solvenex.android.wcleaner.AppTestSupport.waitFor;
import static br.com.solvenex.android.wcleaner.AppTestSupport.whatsAppFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanAndClearTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File whatsApp;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void startWithFolderAccess() throws Exception {
        // Sizes are chosen so totals trace easily: calls 2000, images 1000, databases 4000, 7000
        // in all.
        whatsApp = whatsAppFolder(temp.getRoot(), "Media/WhatsApp Images/a.jpg", 1000,
            "Media/Calls/c.dat", 2000, "Databases/m.db", 4000);
        primaryVolume(temp.getRoot());
        controller = launch();
        main = controller.get();
        grant(main, whatsApp);
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void confirm() {
        // The first idle lets the dialog show before its button is read; the second runs the work
        // that the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearOneCategoryThenAll() throws Exception {
        startWithFolderAccess();
        // 2000 bytes shown as 2.0 kB, which means the sizes are displayed in units of 1000 bytes.
        assertEquals("2.0 kB", shown(R.id.whatsapp_calls_sub_title_text));
        main.findViewById(R.id.whatsapp_calls_card_view).performClick();
        confirm();
        waitFor(() -> shown(R.id.whatsapp_calls_sub_title_text).equals("0 B"));
        assertFalse(new File(whatsApp, "Media/Calls/c.dat").exists());
        assertEquals("1.0 kB", shown(R.id.whatsapp_images_sub_title_text));
        // The total falls from 7000 to 5000 bytes once the 2000-byte calls file is gone, while the
        // 1000-byte image is untouched.
        assertEquals("5.0 kB", shown(R.id.whatsapp_total_sub_title_text));

        main.findViewById(R.id.fab).performClick();
        confirm();
        // Both conditions are polled, so clearing all counts as done only when the database file
        // is gone and the latest dialog has closed.
        waitFor(() -> !new File(whatsApp, "Databases/m.db").exists() && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(whatsApp, "Media/WhatsApp Images/a.jpg").exists());
        assertEquals("0 B", shown(R.id.whatsapp_total_sub_title_text));
        // A second press with nothing left gets the no-files message instead of a confirmation.
        main.findViewById(R.id.fab).performClick();
        assertTrue(shows(main, R.string.no_files));

        // storage permission refused for good (below Android 11): the snackbar leads to the settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A refused write permission is delivered directly with request code 2, as the system
        // would report it.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows(main, R.string.need_write_to_external_permission));
        // The snackbar's action button is found by the Material library's id.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void duplicateFinderPromoWeeklyUnlessInstalled() throws Exception {
        String promoted = "br.com.exampledev.duplicatedfilesfinder";
        PackageInfo info = new PackageInfo();
        info.packageName = promoted;
        // Installing the promoted package first means the startup scan finds it present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        startWithFolderAccess();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // With the package present, no promotion time is recorded.
        assertFalse(prefs.contains("SAVED_DUPLICATED_FILES_FINDER_TIME"));

        // first scan without it only starts the week
        shadowOf(main.getPackageManager()).removePackage(promoted);
        // pause then resume runs the startup pass again, now with the package absent.
        controller.pause().resume();
        waitFor(() -> prefs.contains("SAVED_DUPLICATED_FILES_FINDER_TIME"));
        // This first pass without the package only records a start time and shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        long week = 1000L * 60 * 60 * 24 * 7;
        // Backdating the saved time by a week plus one minute puts it past the one-week mark, so
        // the next resume shows the dialog.
        prefs.edit().putLong("SAVED_DUPLICATED_FILES_FINDER_TIME", System.currentTimeMillis() - week - 60000).commit();
        controller.pause().resume();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Once the dialog is shown, the remind interval is stored as two weeks, 1209600000 ms.
        assertEquals(2 * week, prefs.getLong("SAVED_DUPLICATED_FILES_FINDER_TIME_TO_REMEMBER", 0));
        confirm();
        // Confirming opens the store page of the promoted package with tracking parameters
        // appended, and utm_term carries the app version.
        assertEquals("market://details?id=" + promoted + "&utm_source=wcleaner&utm_medium=dialog"
                + "&utm_content=startup_dialog&utm_campaign=wcleaner&utm_term=1.0",
            shadowOf(main).getNextStartedActivity().getDataString());
    }
}
