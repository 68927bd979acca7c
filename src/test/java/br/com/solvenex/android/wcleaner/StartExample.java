package br.com.solvenex.android.wcleaner;

import static br.com.solvenex.android.wcleaner.AppTestSupport.grant;
import static br.com.solvenex.android.wcleaner.AppTestSupport.launch;
import static br.com.solvenex.android.wcleaner.AppTestSupport.primaryVolume;
import static br.com.solvenex.android.wcleaner.AppTestSupport.whatsAppFolder;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start as a user does it: the launcher starts the app, the app asks for the WhatsApp folder,
 * the system folder picker is answered with -Dstart.folder (a folder holding Databases and Media,
 * served as a folder of the phone's storage), and what each card shows is printed. Without the
 * property it makes a small demo folder and checks the cards against it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static final String[] CARDS = {"images", "audio", "video", "voice", "wallpapers",
        "profile_pictures", "documents", "calls", "databases", "total"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        String given = System.getProperty("start.folder");
        File folder = given != null ? new File(given).getAbsoluteFile() : whatsAppFolder(temp.getRoot(),
            "Media/WhatsApp Images/IMG-1.jpg", 3000, "Media/WhatsApp Images/Sent/IMG-2.jpg", 2000,
            "Media/WhatsApp Video/VID-1.mp4", 10000, "Media/WhatsApp Voice Notes/202401/PTT-1.opus", 1500,
            "Media/WhatsApp Documents/report.pdf", 4000, "Databases/msgstore.db", 8000);
        primaryVolume(folder.getParentFile());

        MainActivity main = launch().get();
        grant(main, folder);

        List<String> shown = new ArrayList<>();
        for (String card : CARDS) {
            ViewGroup views = (ViewGroup) ((ViewGroup) main.findViewById(main.getResources()
                .getIdentifier("whatsapp_" + card + "_card_view", "id", main.getPackageName()))).getChildAt(0);
            StringBuilder line = new StringBuilder();
            for (int i : new int[]{0, 1, 3}) {
                if (i < views.getChildCount()) {
                    line.append(i == 0 ? "" : " | ").append(((TextView) views.getChildAt(i)).getText());
                }
            }
            shown.add(line.toString());
            System.out.println(line);
        }
        if (given == null) {
            assertEquals("Images | 5.0 kB | 2 files", shown.get(0));
            assertEquals("Video | 10 kB | 1 file", shown.get(2));
            assertEquals("Audio | 0 B | 0 files", shown.get(1));
            assertEquals("Total | 29 kB", shown.get(9));
        }
    }
}
