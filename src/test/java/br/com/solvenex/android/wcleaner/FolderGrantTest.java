/*
 * Drives the folder chooser activity through one full run under Robolectric. Its launch must open
 * the system tree picker aimed at a fixed initial document. A pick that lacks Databases and Media
 * is refused with a toast, and the activity stays open with no persisted grant. A pick of the
 * prepared folder ends with RESULT_OK and a persisted permission on that tree. A fresh chooser
 * whose picker is cancelled ends with RESULT_CANCELED. The TemporaryFolder rule gives each run its
 * own tree on disk.
 */
package br.com.solvenex.android.wcleaner;

import static br.com.solvenex.android.wcleaner.AppTestSupport.pick;
import static br.com.solvenex.android.wcleaner.AppTestSupport.primaryVolume;
import static br.com.solvenex.android.wcleaner.AppTestSupport.treeUri;
import static br.com.solvenex.android.wcleaner.AppTestSupport.whatsAppFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FolderGrantTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void keepsOnlyTheFolderHoldingDatabasesAndMedia() throws Exception {
        File whatsApp = whatsAppFolder(temp.getRoot());
        primaryVolume(temp.getRoot());
        RootFolderChooserActivity chooser = Robolectric.buildActivity(RootFolderChooserActivity.class).setup().get();
        // peek rather than get leaves the started intent queued, and the same intent is reused at
        // the end as the request that is answered with a cancellation.
        Intent picker = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The initial uri is the document form of a path on the primary volume, with ':' and '/'
        // percent-encoded as %3A and %2F.
        assertEquals("content://com.android.externalstorage.documents/document/"
                + "primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp",
            picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());

        // a folder without Databases and Media: told, and asked again
        pick(chooser, whatsApp.getParentFile());
        assertEquals(chooser.getString(R.string.wrong_root_folder), ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        // An empty list shows that the refused pick took no persistable permission.
        assertTrue(chooser.getContentResolver().getPersistedUriPermissions().isEmpty());

        pick(chooser, whatsApp);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        // get(0) is the new grant because the refused pick before it added none.
        assertEquals(treeUri(whatsApp), chooser.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // the picker cancelled
        RootFolderChooserActivity cancelled = Robolectric.buildActivity(RootFolderChooserActivity.class).setup().get();
        // The picker request started during setup is answered with a cancel and no data, and the
        // chooser must pass that cancellation on as its own result and finish.
        shadowOf(cancelled).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }
}
