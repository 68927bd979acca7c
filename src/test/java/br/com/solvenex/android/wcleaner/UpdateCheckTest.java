/*
 * Tests the update check in two stages. On launch, the app starts the check service only when no
 * check time saved within the interval is found. The service, pointed at a local HTTP server, then
 * records the check time and shows a toast only when the served version is newer than the app's
 * own. The saved time in the default shared preferences is the state both stages share, and each
 * run resets it before acting.
 */
package br.com.solvenex.android.wcleaner;

import static br.com.solvenex.android.wcleaner.AppTestSupport.launch;
import static br.com.solvenex.android.wcleaner.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import br.com.solvenex.android.wcleaner.services.CheckForUpdatesService;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void startChecksAtMostOncePerInterval() throws Exception {
        // A check time of now falls inside the interval, so launch must start no service.
        prefs.edit().putLong("PREFERENCES_LAST_UPDATE_CHECK", System.currentTimeMillis()).commit();
        launch();
        assertNull(shadowOf(app).getNextStartedService());

        // Clearing the preferences removes the saved time, so the next launch must start the
        // service and save a fresh time.
        prefs.edit().clear().commit();
        launch();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(CheckForUpdatesService.class.getName(), check.getComponent().getClassName());
        assertEquals(app.getString(R.string.update_url), check.getStringExtra("url"));
        assertTrue(prefs.contains("PREFERENCES_LAST_UPDATE_CHECK"));
    }

    @Test
    public void tellsOnlyOfANewerVersion() throws Exception {
        // 1.0 matches the app's own version and must not toast; 1.10 is newer and must toast
        // exactly once.
        for (String latest : new String[]{"1.0", "1.10"}) {
            // Port 0 lets the system pick a free port, which is read back from the server address.
            HttpServer server = UpdateServer.start(0, latest);
            try {
                // Resetting the saved time to 0 lets the wait below detect when this run's check
                // has finished.
                prefs.edit().putLong("PREFERENCES_LAST_UPDATE_CHECK", 0).commit();
                CheckForUpdatesService.start(app,
                    "http://localhost:" + server.getAddress().getPort() + "/version");
                // start only queues the service intent; building the service from that intent and
                // calling startCommand is what runs the check.
                Robolectric.buildService(CheckForUpdatesService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
                waitFor(() -> prefs.getLong("PREFERENCES_LAST_UPDATE_CHECK", 0) > 0);
                // The toast count is cumulative across the loop: 0 after 1.0 and 1 after 1.10.
                waitFor(() -> ShadowToast.shownToastCount() == (latest.equals("1.0") ? 0 : 1));
            } finally {
                // Stopping in finally frees the port even when an assertion fails.
                server.stop(0);
            }
        }
        assertEquals("A new version (1.10) is available.", ShadowToast.getTextOfLatestToast());
    }
}
