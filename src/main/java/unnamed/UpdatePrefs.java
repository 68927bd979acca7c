package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

/**
 * When the app looks for a newer version: at most once per check interval, counted from the time
 * stored under PREFERENCES_LAST_UPDATE_CHECK.
 */
public class UpdatePrefs {

    public static final String PREFERENCES_LAST_UPDATE_CHECK = "PREFERENCES_LAST_UPDATE_CHECK";

    // One day between update checks.
    private static final long CHECK_INTERVAL = DateUtils.DAY_IN_MILLIS;

    public static long getCheckInterval() {
        return CHECK_INTERVAL;
    }

    /**
     * Stores the first check time, so a check that fails is not repeated on every start.
     */
    public static void initialize(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(PREFERENCES_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply();
    }
}
