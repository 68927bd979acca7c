/*
 * Runs the storage layer's repositories against two stores, one over file paths and one over the
 * document provider registered on a second copy of the same tree. Both stores must give the same
 * results. The tree holds image files of 5, 5, 5, 5, 1 and 2 bytes, a 5-byte voice note and a
 * 2-byte database, with one hidden file and Private and Sent subfolders. Every expected size below
 * is a sum of these lengths. forBoth builds both trees and grants persistent read and write on the
 * document tree. It then runs the body on each store, prefixing any failure with that store's
 * class name.
 */
package unnamed

import android.app.Application
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import com.android.externalstorage.ExternalStorageProvider
import com.android.externalstorage.ExternalStorageProviders
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Each test runs once on LegacyDataStore over java.io.File paths and once on DocumentApi over
 * the ExternalStorageProvider stand-in, each on a fresh tree.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageLayerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    private val images = "WhatsApp/Media/WhatsApp Images/"
    private val voice = "WhatsApp/Media/WhatsApp Voice Notes/"

    /**
     * base is the root path for the file store and empty for the document store, so folder() gives
     * each store its own form of the same relative folder; uriOf gives the uri form that each
     * store expects.
     */
    class Fixture(val store: DocumentRepository, val root: File, val base: String, val uriOf: (String) -> Uri) {
        fun folder(relative: String) = store.joinPath(base, relative)
    }

    /**
     * Each call makes a fresh folder, so deletions made through one store never touch the other
     * store's tree.
     */
    private fun tree(): File = temp.newFolder().also { root ->
        mapOf(
            "$images/a.jpg" to "same!", "$images/b.jpg" to "same!", "$images/c.jpg" to "diff!",
            "$images/.hidden.jpg" to "same!", "$images/Private/p.jpg" to "p", "$images/Sent/s.jpg" to "ss",
            "$voice/202401/v.opus" to "same!", "WhatsApp/Databases/msgstore.db" to "db"
        ).forEach { (path, text) -> File(root, path).apply { parentFile!!.mkdirs() }.writeText(text) }
    }

    private fun forBoth(body: suspend (Fixture) -> Unit) = runBlocking {
        val legacyRoot = tree()
        val documentRoot = tree()
        // register serves documentRoot as the primary volume and returns the tree uri of its top.
        val treeUri = ExternalStorageProviders.register(documentRoot)
        // The document store can reach the tree only once this read and write permission is held.
        app.contentResolver.takePersistableUriPermission(
            treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        listOf(
            Fixture(LegacyDataStore(app), legacyRoot, legacyRoot.path) { Uri.fromFile(File(legacyRoot, it)) },
            Fixture(DocumentApi(app), documentRoot, "") {
                // A document id is the volume name, a colon and the relative path.
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:$it")
            }
        ).forEach {
            try {
                body(it)
            } catch (e: AssertionError) {
                // Names the store the failure happened on and keeps the original error as the
                // cause.
                throw AssertionError("${it.store.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }

    private fun details(f: Fixture, vararg folders: String) =
        MediaDetailRepository(f.store, folders.map(f::folder), true, 7, "Received", "Sent")

    private fun names(items: List<FileItem>) = items.map { it.path.substringAfterLast('/') }

    @Test
    fun detailsListReceivedThenSentUnderHeadersSkippingHiddenAndMissing() = forBoth { f ->
        val items = details(f, images, voice, "WhatsApp/Media/Missing/").loadDetails()
        // The hidden file and the missing folder add nothing, and Private/p.jpg counts as
        // received. Sent/s.jpg goes under the Sent header, which comes after all received items
        // from both folders.
        assertEquals(listOf("Received", "a.jpg", "b.jpg", "c.jpg", "p.jpg", "v.opus", "Sent", "s.jpg"), names(items))
        assertEquals(listOf(true, false), listOf(items[0].isHeader, items[1].isHeader))
        assertEquals(7, items[1].placeholder)
        // A null folder list yields no items at all, not even headers.
        assertTrue(MediaDetailRepository(f.store, null, true, 7, "Received", "Sent").loadDetails().isEmpty())
    }

    @Test
    fun duplicatesOfTheFirstFolderGroupBySizeThenContent() = forBoth { f ->
        val groups = details(f, images, voice).loadDuplicates().values
        // Only the first folder is searched, so v.opus is absent although it matches a.jpg and
        // b.jpg. a, b and c share a size of 5; content then splits c into its own group, while p
        // and s have unique sizes and form no group.
        assertEquals(listOf(listOf("a.jpg", "b.jpg"), listOf("c.jpg")),
            groups.map { g -> g.map { it.path.substringAfterLast('/') }.sorted() }.sortedBy { it.size }.reversed())
    }

    @Test
    fun deleteTreeDeletesOnDiskAndReportsFreedSize() = forBoth { f ->
        val repository = FileSystemRepository(app, f.store)
        val folder = listOf(f.folder(images))
        // 18 is 5 each for a, b and c plus 1 for p and 2 for s; the 5-byte hidden file is not
        // counted.
        assertEquals(18L, repository.updateTreeSize(folder))
        val items = details(f, images).loadDetails().filter { names(listOf(it))[0] in listOf("a.jpg", "c.jpg") }
        val result = repository.deleteTree(items.map { it.path })
        assertEquals(2, result.paths.size)
        // Freed size is a plus c, 5 + 5 = 10.
        assertEquals(10L, result.size)
        assertFalse(File(f.root, "$images/a.jpg").exists() || File(f.root, "$images/c.jpg").exists())
        // 18 minus 10 leaves 8, for b, p and s.
        assertEquals(8L, repository.updateTreeSize(folder))
        assertEquals(0L, repository.deleteTree(emptyList()).size)
    }

    @Test
    fun folderSummaryScansAndDeletesRootFolders() = forBoth { f ->
        val scan = FolderSummaryRepository(f.store, listOf(f.folder(images), f.folder(voice), f.folder("WhatsApp/Missing/")))
        // 23 is the 18 bytes under images plus 5 for v.opus; the missing folder adds nothing.
        assertEquals(23L, scan.loadFolderSummary().sumOf { it.size })
        // Deleting the images folder removes five files: a, b, c, p and s.
        assertEquals(5L, scan.deleteFolders(listOf(f.folder(images))).paths.size.toLong())
        assertEquals(listOf("v.opus"), scan.loadFolderSummary().map { it.path.substringAfterLast('/') })
        // The hidden file survives and the Sent folder itself remains, so deletion removes visible
        // files but leaves folders in place.
        assertTrue(File(f.root, "$images/.hidden.jpg").exists() && File(f.root, "$images/Sent").isDirectory)
    }

    @Test
    fun recognisesTheWhatsAppFolderAndReadsDurations() = forBoth { f ->
        val repository = FileSystemRepository(app, f.store)
        val required = listOf("Databases/", "Media/")
        // The top folder holds both Databases and Media; its Media child does not.
        assertTrue(repository.isWhatsAppFolder(f.uriOf("WhatsApp"), required))
        assertFalse(repository.isWhatsAppFolder(f.uriOf("WhatsApp/Media"), required))
        val note = details(f, voice).loadDetails().first { !it.isHeader }
        // Items from the document store carry a uri and items from the file store only a path, so
        // the duration is registered under the data source that matches each.
        val source = note.uri?.let { DataSource.toDataSource(app, it) } ?: DataSource.toDataSource(note.path)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        assertEquals(1500, repository.loadSoundDuration(note.path))
        // A file with no registered duration reads as 0.
        assertEquals(0, repository.loadSoundDuration(f.folder("$images/a.jpg")))
        repository.determineStorageOptions()
        // After storage options are determined in this environment, one path and one name are
        // present.
        assertEquals(listOf(1, 1), listOf(StoragePaths.paths!!.size, StoragePaths.names!!.size))
    }
}
