package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.Locale;

/**
 * Lets Picasso show list thumbnails of videos (file or document uris), which it cannot decode
 * itself: the thumbnail is a frame taken from the video.
 */
public class ThumbnailRequestHandler extends RequestHandler {

    private final Context context;

    public ThumbnailRequestHandler(Context context) {
        this.context = context;
    }

    /**
     * Decided by the extension at the end of the uri; a document uri ends with its encoded path.
     */
    @Override
    public boolean canHandleRequest(Request data) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(data.uri.toString());
        String mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, request.uri);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                throw new IOException("No frame in " + request.uri);
            }
            return new Result(frame, Picasso.LoadedFrom.DISK);
        } catch (RuntimeException ex) {
            throw new IOException(ex);
        } finally {
            retriever.release();
        }
    }
}
