package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands a java.io.File to another app through the FileProvider.
 */
public class FileShareUtil {

    /**
     * Sets the provider's content uri for the file as the intent's data, and lets the receiver
     * read it.
     */
    public static void setDataAndType(Context context, String authority, Intent intent, File file,
                                      String mimeType) {
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
