package com.android.externalstorage;

import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Registers the ExternalStorageProvider stand-in with Robolectric, for tests and the start
 * example.
 */
public final class ExternalStorageProviders {
    private ExternalStorageProviders() {
    }

    /**
     * Serves root as the primary volume and returns its tree uri, the one a folder pick of that
     * volume's top gives. Robolectric accepts the provider only with a full, exported ProviderInfo.
     */
    public static Uri register(File root) {
        ExternalStorageProvider.root = root;
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:");
    }
}
