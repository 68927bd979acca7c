/*
 * Checks the main screen under Robolectric from two sides. Without a granted folder, launch must
 * start the folder chooser with request code 1 and then show the unable-to-load message. The clear
 * button must answer with the no-files message, and the app must close when the chooser returns
 * cancelled. The drawer test walks five menu items in order, matching each to the uri or activity
 * class of the intent it starts. It then checks the about and translate screens and the message
 * shown when no activity can take the store intent.
 */
package br.com.solvenex.android.wcleaner;

import static br.com.solvenex.android.wcleaner.AppTestSupport.launch;
import static br.com.solvenex.android.wcleaner.AppTestSupport.shows;
import static br.com.solvenex.android.wcleaner.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.DocumentApi;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void withoutFolderAccessAsksForItAndHasNothingToClear() throws Exception {
        MainActivity main = launch().get();
        WhatsAppCleanerApplication app = (WhatsAppCleanerApplication) main.getApplication();
        assertNotNull(app.getPicasso());
        // With no folder granted, the application must still expose an image loader and a store of
        // type DocumentApi.
        assertTrue(app.getDataStore() instanceof DocumentApi);

        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RootFolderChooserActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The cancel delivered later is answered against this same intent, so the request code
        // checked here is the one that makes the main screen close.
        assertEquals(1, ask.requestCode);
        // nothing can be listed yet
        waitFor(() -> shows(main, R.string.unable_to_load));
        main.findViewById(R.id.fab).performClick();
        assertTrue(shows(main, R.string.no_files));

        // the chooser comes back cancelled: the app closes
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsSendTheirIntentsAndAboutShowsTheVersion() throws Exception {
        MainActivity main = launch().get();
        // Clears the intents started at launch, such as the chooser request, so that the loop
        // reads only the intents the drawer items start.
        shadowOf(main).clearNextStartedActivities();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        TextView header = navigation.getHeaderView(0).findViewById(android.R.id.text1);
        assertEquals("Cleaner 1.0", header.getText().toString());

        // items and targets are parallel arrays, and entry i of one is checked against entry i of
        // the other.
        int[] items = {R.id.more_apps, R.id.rate_app, R.id.privacy_policy, R.id.about, R.id.translate_app};
        String[] targets = {"market://search?q=pub:exampledev",
            "market://details?id=br.com.solvenex.android.wcleaner",
            "http://www.exampledev.example/privacy-policy.html",
            AboutActivity.class.getName(), TranslateThisAppActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            Intent sent = shadowOf(main).getNextStartedActivity();
            // Items that open a uri are matched by their data string; items that open a screen
            // carry no data and are matched by their component class name.
            assertEquals(targets[i], sent.getData() != null ? sent.getDataString()
                : sent.getComponent().getClassName());
        }

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        assertEquals("Cleaner 1.0", ((TextView) content.getChildAt(0)).getText().toString());

        TranslateThisAppActivity translate =
            Robolectric.buildActivity(TranslateThisAppActivity.class).setup().get();
        // The translate screen starts a mail intent as soon as it is set up and finishes itself,
        // so it never stays on screen.
        Intent mail = shadowOf(translate).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:translate@developer.example", mail.getDataString());
        assertTrue(translate.isFinishing());

        // no store app on the device
        shadowOf(main.getApplication()).checkActivities(true);
        navigation.getMenu().performIdentifierAction(R.id.rate_app, 0);
        assertTrue(shows(main, R.string.unable_to_show_more_apps));
    }
}
