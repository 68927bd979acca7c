/*
 * Base activity for the cleaner screens. On creation it applies the app theme and starts an update
 * check when no check time is stored or the stored one is older than the configured interval. It
 * hands out the application's shared data store and Picasso instance, a single non-cancelable
 * progress dialog, a cached versioned title and a status bar tint derived from a toolbar color. On
 * Android 11 and later, storage permission means holding any persisted URI grant, and requesting
 * it opens the root folder chooser instead of the runtime permission prompt.
 */
package br.com.solvenex.android.wcleaner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import br.com.solvenex.android.wcleaner.services.CheckForUpdatesService;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import unnamed.BaseAdActivity;
import unnamed.DocumentRepository;
import unnamed.DialogFactory;
import unnamed.LocaleUtils;
import unnamed.PermissionHelper;
import unnamed.UpdatePrefs;
import unnamed.VersionInfo;

public abstract class BaseCleanerActivity extends BaseAdActivity implements
	DialogFactory.Callback, PermissionHelper.Callback {

	private ProgressDialog progressDialog;

	private String appTitle = null;
	private float[] statusBarHsv;

	private void checkForUpdates() {
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored timestamp the update preferences are initialized first and a check runs
		// at once; otherwise a check runs only when more than the interval has passed.
		if (prefs.contains("PREFERENCES_LAST_UPDATE_CHECK")) {
			long lastCheck = prefs.getLong(
				"PREFERENCES_LAST_UPDATE_CHECK", 0);
			long checkInterval = UpdatePrefs.getCheckInterval();
			if (System.currentTimeMillis() - lastCheck > checkInterval) {
				runUpdateCheck(prefs);
			}
		} else {
			UpdatePrefs.initialize(this);
			runUpdateCheck(prefs);
		}
	}

	private void runUpdateCheck(SharedPreferences prefs) {
		CheckForUpdatesService.start(this, getString(R.string.update_url));
	}

	protected String getAppTitleWithVersion() {
		if (appTitle == null) {
			int layoutDirection = View.LAYOUT_DIRECTION_LTR;
			try {
				// Any failure here, even an Error, leaves the default left-to-right order.
				layoutDirection = LocaleUtils.getLayoutDirection(Locale.getDefault());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Right-to-left locales get the version before the app name; the result is cached in
			// appTitle, so a later locale change does not alter it.
			if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
				appTitle = VersionInfo.getVersionName(this) + " " + getString(
					R.string.app_name);
			} else {
				appTitle = getString(R.string.app_name) + " " +
					VersionInfo.getVersionName(this);
			}
		}
		return appTitle;
	}

	protected DocumentRepository getDataStore() {
		return ( (WhatsAppCleanerApplication) getApplication() )
			.getDataStore();
	}

	public Picasso getPicasso() {
		return ( (WhatsAppCleanerApplication) getApplication() )
			.getPicasso();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void showProgressDialog() {
		// Dismissing first keeps at most one dialog referenced by progressDialog.
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(this, null,
			getString(R.string.deleting), true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	public void applyStatusBarColor(int toolbarColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (statusBarHsv == null) {
				statusBarHsv = new float[3];
			}
			// Status bar uses a darker shade of the toolbar color
			Color.colorToHSV(toolbarColor, statusBarHsv);
			// Scales only the brightness by 0.8: a value of 1.0 becomes 0.8, while hue and
			// saturation stay the same.
			statusBarHsv[2] *= 0.8f;
			int statusBarColor = Color.HSVToColor(statusBarHsv);
			Window window = getWindow();
			// The window must draw system bar backgrounds and must not have a translucent status
			// bar for setStatusBarColor to take effect.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(statusBarColor);
		}
	}

	@Override
	public String getInterstitialAdUnitId() {
		return getString(R.string.activity_main_interstitial_unit_id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is in place before any view is built.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		checkForUpdates();
	}

	@Override
	protected boolean hasStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Any persisted grant counts, whatever folder it covers.
			return getContentResolver().getPersistedUriPermissions()
				.size() > 0;
		} else {
			return super.hasStoragePermission();
		}
	}

	@Override
	protected void requestStoragePermission(int requestId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Intent chooserIntent = new Intent(getApplication(),
				RootFolderChooserActivity.class);
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The chooser's result arrives in onActivityResult under this requestId.
			startActivityForResult(chooserIntent, requestId);
		} else {
			super.requestStoragePermission(requestId);
		}
	}

	@Override
	protected long getAdIntervalMillis() {
		// 21,600,000 ms, which is six hours.
		return 21600000L;
	}
}
