package br.com.solvenex.android.wcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.externalstorage.ExternalStorageProviders;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a phone's WhatsApp folder served through the documents-provider stand-in, the
 * app started as the launcher does, the system folder picker answered, shown texts found.
 */
final class AppTestSupport {

    /** volume/Android/media/com.whatsapp/WhatsApp with the given files (path, size). */
    static File whatsAppFolder(File volume, Object... pathsAndSizes) throws IOException {
        File whatsApp = new File(volume, "Android/media/com.whatsapp/WhatsApp");
        new File(whatsApp, "Databases").mkdirs();
        new File(whatsApp, "Media").mkdirs();
        for (int i = 0; i < pathsAndSizes.length; i += 2) {
            File file = new File(whatsApp, (String) pathsAndSizes[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[(Integer) pathsAndSizes[i + 1]]);
        }
        return whatsApp;
    }

    /** Makes volume the device's primary storage, served by the documents-provider stand-in. */
    static void primaryVolume(File volume) {
        ExternalStorageProviders.register(volume);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
            "emulated;0", volume, "Internal shared storage",
            UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
            .setIsPrimary(true).setIsEmulated(true).build());
    }

    /** The tree uri the system folder picker returns for a folder of the primary volume. */
    static Uri treeUri(File folder) {
        String path = ExternalStorageProvider.root.toPath().relativize(folder.toPath()).toString();
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
    }

    /** Answers the folder picker the chooser opened: RESULT_OK with the folder's tree. */
    static void pick(Activity chooser, File folder) {
        ShadowActivity.IntentForResult picker = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
            .setData(treeUri(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    /** After the first scan, runs main's storage request: chooser, picker answered, result back to main. */
    static void grant(MainActivity main, File folder) throws InterruptedException {
        waitFor(() -> shows(main, R.string.unable_to_load));
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(RootFolderChooserActivity.class, ask.intent).setup().get();
        pick(chooser, folder);
        shadowOf(main).receiveResult(ask.intent, shadowOf(chooser).getResultCode(),
            shadowOf(chooser).getResultIntent());
        waitFor(() -> main.findViewById(R.id.whatsapp_total_progress).getVisibility() == View.GONE);
    }

    /** Resolves MAIN/LAUNCHER from the merged manifest and starts that activity to resumed. */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Idles the main looper until the condition holds; IO coroutines run on real threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether a view of the activity, e.g. a snackbar, now shows the string. */
    static boolean shows(Activity activity, int text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
