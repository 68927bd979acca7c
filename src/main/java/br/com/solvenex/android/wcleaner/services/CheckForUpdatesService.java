package br.com.solvenex.android.wcleaner.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import br.com.solvenex.android.wcleaner.R;
import unnamed.UpdatePrefs;
import unnamed.VersionInfo;

/**
 * Asks the update server for the latest version name (the first line of its answer), records the
 * check time and tells the user when that version is newer than the installed one.
 */
public class CheckForUpdatesService extends IntentService {

    private static final String EXTRA_URL = "url";

    public CheckForUpdatesService() {
        super("CheckForUpdatesService");
    }

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, CheckForUpdatesService.class);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String latest;
        try {
            HttpURLConnection connection = (HttpURLConnection)
                new URL(intent.getStringExtra(EXTRA_URL)).openConnection();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                latest = reader.readLine().trim();
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            // No answer: the next check comes after the interval.
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putLong(UpdatePrefs.PREFERENCES_LAST_UPDATE_CHECK, System.currentTimeMillis())
            .apply();
        if (compareVersions(latest, VersionInfo.getVersionName(this)) > 0) {
            final String message = getString(R.string.update_available, latest);
            final Context context = getApplicationContext();
            new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Compares dotted version names number by number ("1.10" is newer than "1.9"); a missing part
     * counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
