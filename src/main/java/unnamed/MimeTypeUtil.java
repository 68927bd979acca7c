package unnamed;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Mime types from file name extensions.
 */
public class MimeTypeUtil {

    /**
     * The type for the path's extension, or any type when it is unknown.
     */
    public static String getMimeType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "*/*";
    }
}
