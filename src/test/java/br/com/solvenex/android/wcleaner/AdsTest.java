/*
 * Checks that the main screen adds its banner as the last child of the content view and that
 * interstitials are rate-limited to one per six hours. A fake interstitial served through
 * InterstitialAd.serve counts show calls. Three launches follow: the first shows an interstitial,
 * the second does not, and the third shows one after the stored last-shown time is moved six hours
 * back.
 */
package br.com.solvenex.android.wcleaner;

import static br.com.solvenex.android.wcleaner.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit makes a new instance per test, so the count starts at 0.
     */
    private int shown;

    @After
    public void stopServing() {
        // Clears the served fake so later tests do not see this one.
        InterstitialAd.serve(null);
    }

    @Test
    public void bannerOnTheScreenAndInterstitialAtMostEverySixHours() throws Exception {
        InterstitialAd.serve(new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                shown++;
            }
        });
        MainActivity main = launch().get();
        // Idled so posted ad work runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = main.findViewById(android.R.id.content);
        AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(main.getString(R.string.activity_main_banner_unit_id), banner.getAdUnitId());
        assertEquals(1, shown);

        launch();
        shadowOf(Looper.getMainLooper()).idle();
        // Still 1, since the second launch comes well within six hours of the first.
        assertEquals(1, shown);

        // 6 × 60 × 60 × 1000 ms = 21,600,000 ms. By the next launch, slightly more than six hours
        // have passed, so the interstitial is due again.
        long sixHoursAgo = System.currentTimeMillis() - 21600000L;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putLong("PREFERENCES_LAST_INTERSTITIAL", sixHoursAgo).commit();
        launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shown);
    }
}
