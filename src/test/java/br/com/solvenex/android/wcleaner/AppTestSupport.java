package br.com.solvenex.android.wcleaner;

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
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.externalstorage.ExternalStorageProviders;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a phone's WhatsApp folder served through the documents-provider stand-in, the
 * app started as the launcher does, the system folder picker answered, snackbars read.
 */
final class AppTestSupport {

    /** Writes files (path below the WhatsApp folder, size) into volume/Android/media/com.whatsapp/WhatsApp. */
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

    /**
     * Runs the storage request main made at start: the chooser, the picker answered with the
     * folder, and the chooser's result handed back to main. Waits for the first scan first.
     */
    static void grant(MainActivity main, File folder) throws InterruptedException {
        waitFor(() -> snackbars(main).contains(main.getString(R.string.unable_to_load)));
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(RootFolderChooserActivity.class, ask.intent).setup().get();
        pick(chooser, folder);
        shadowOf(main).receiveResult(ask.intent, shadowOf(chooser).getResultCode(),
            shadowOf(chooser).getResultIntent());
        waitFor(() -> main.findViewById(R.id.whatsapp_total_progress).getVisibility() == View.GONE);
    }

    /** Resolves MAIN/LAUNCHER from the merged manifest and starts that activity to resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    /** Idles the main looper until the condition holds; IO coroutines run on real threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Texts of the snackbars now attached to the activity's views. */
    static List<String> snackbars(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
