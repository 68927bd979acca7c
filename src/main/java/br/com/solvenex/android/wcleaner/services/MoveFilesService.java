/*
 * Copies or moves files into one folder on the IntentService worker thread. start packs the paths,
 * target folder and copy flag into the intent, and onHandleIntent reads them back under the same
 * keys. Each file keeps its name in the target folder. An IOException on one file is printed, and
 * the loop goes on with the next file.
 */
package br.com.solvenex.android.wcleaner.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies or moves files into a folder, on the service's worker thread.
 */
public class MoveFilesService extends IntentService {

    private static final String EXTRA_PATHS = "paths";
    private static final String EXTRA_DIRECTORY = "directory";
    private static final String EXTRA_COPY = "copy";

    public MoveFilesService() {
        super("MoveFilesService");
    }

    public static void start(Context context, String[] paths, String directory, boolean copy) {
        Intent intent = new Intent(context, MoveFilesService.class);
        intent.putExtra(EXTRA_PATHS, paths);
        intent.putExtra(EXTRA_DIRECTORY, directory);
        intent.putExtra(EXTRA_COPY, copy);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Precondition: the intent carries all three extras, as start always sets them.
        String[] paths = intent.getStringArrayExtra(EXTRA_PATHS);
        File directory = new File(intent.getStringExtra(EXTRA_DIRECTORY));
        boolean copy = intent.getBooleanExtra(EXTRA_COPY, false);
        for (String path : paths) {
            File source = new File(path);
            File target = new File(directory, source.getName());
            // A move is a rename when both are on one volume; otherwise the file is copied and,
            // for a move, the source deleted after the copy.
            if (copy || !source.renameTo(target)) {
                try {
                    copyFile(source, target);
                    // Only reached after copyFile returned, so a move never deletes a source whose
                    // copy threw.
                    if (!copy) {
                        source.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both streams close through try-with-resources even when read or write throws, and the
     * exception still reaches onHandleIntent.
     */
    private static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KB chunks. read returns -1 at end of file, and only the bytes actually
            // read are written, so a short last chunk adds no padding.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
