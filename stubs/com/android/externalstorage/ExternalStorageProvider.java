package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's external-storage documents provider (authority
 * com.android.externalstorage.documents), so the Android 11+ storage branch runs under
 * Robolectric. It serves the folder in {@link #root} as the primary volume: a document id is
 * "primary:" plus the path below that folder. It is a plain ContentProvider rather than a
 * DocumentsProvider because Robolectric's ContentResolver calls the pre-O query form, which
 * DocumentsProvider refuses; deletion arrives through call(), as DocumentsContract sends it.
 * The persisted tree grant needs nothing here: Robolectric's ContentResolver keeps it.
 */
public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The folder served as the primary volume; set before the provider is queried. */
    public static File root;

    private static File fileOf(String documentId) {
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String mimeTypeOf(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeTypeOf(file))
                .add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A children uri lists the folder's entries; any other document uri gives its one row, or
     * none when the file is gone.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = fileOf(documentId);
        MatrixCursor cursor = new MatrixCursor(projection);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            String prefix = documentId.endsWith(":") ? documentId : documentId + "/";
            for (File child : children != null ? children : new File[0]) {
                addRow(cursor, prefix + child.getName(), child);
            }
        } else if (file.exists()) {
            addRow(cursor, documentId, file);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:deleteDocument".equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri uri = extras.getParcelable("uri");
        if (!fileOf(DocumentsContract.getDocumentId(uri)).delete()) {
            throw new IllegalStateException("Failed to delete " + uri);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return mimeTypeOf(fileOf(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
