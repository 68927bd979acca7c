/*
 * Gives every screen a bottom banner, a rate-limited interstitial ad, write-storage permission
 * checks and a single shared dialog slot. The time of the last interstitial is kept in the default
 * shared preferences, so the interval holds across screens and restarts. onResume and onPause keep
 * inForeground current, so an interstitial that finishes loading late is not shown on a paused
 * screen. The dialog and task callbacks are empty defaults that subclasses override.
 */
package unnamed;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Ads, storage permission and dialogs shared by every screen. The interstitial is shown at most
 * once per getAdIntervalMillis().
 */
public abstract class BaseAdActivity extends AppCompatActivity
    implements DialogFactory.Callback, PermissionHelper.Callback {

    private static final String FRAGMENT_TAG_DIALOG = "unnamed.BaseAdActivity.FRAGMENT_TAG_DIALOG";
    private static final String PREFERENCES_LAST_INTERSTITIAL = "PREFERENCES_LAST_INTERSTITIAL";

    /**
     * Set in onResume and cleared in onPause. The interstitial load callback reads it.
     */
    private boolean inForeground;

    private AdView adView;

    public abstract String getBannerAdUnitId();

    public abstract String getInterstitialAdUnitId();

    protected abstract long getAdIntervalMillis();

    /**
     * Delegates to the application, which must be a BaseAdApplication for the cast to succeed.
     */
    protected AdRequest createAdRequest() {
        return ((BaseAdApplication) getApplication()).createAdRequest();
    }

    /**
     * Adds the banner at the bottom of the content and loads the interstitial when one is due.
     */
    protected void setupBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(getBannerAdUnitId());
        ((ViewGroup) findViewById(android.R.id.content)).addView(adView,
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        adView.loadAd(createAdRequest());
        // The due check runs twice: here, to skip a needless load, and again when the ad arrives,
        // since another screen may have shown one in between.
        if (isInterstitialDue()) {
            InterstitialAd.load(this, getInterstitialAdUnitId(), createAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        if (isInterstitialDue() && isInForeground()) {
                            // The time is saved before show, so the next interval counts from this
                            // showing.
                            getPreferences().edit().putLong(PREFERENCES_LAST_INTERSTITIAL,
                                System.currentTimeMillis()).apply();
                            ad.show(BaseAdActivity.this);
                        }
                    }
                });
        }
    }

    private boolean isInterstitialDue() {
        // With no saved time, last is 0 and the first interstitial is due at once. Example:
        // interval 600000 ms and last shown at 1000000 means it is due again from 1600000.
        long last = getPreferences().getLong(PREFERENCES_LAST_INTERSTITIAL, 0);
        return System.currentTimeMillis() - last >= getAdIntervalMillis();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    protected void setPrimaryColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * Both storage methods forward to the write-permission ones, so WRITE_EXTERNAL_STORAGE is the
     * only permission checked or requested.
     */
    protected boolean hasStoragePermission() {
        return hasWritePermission();
    }

    protected void requestStoragePermission(int requestId) {
        requestWritePermission(requestId);
    }

    protected boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestWritePermission(int requestId) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
    }

    protected boolean shouldShowPermissionRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    protected void showConfirmDialog(int requestId, String title, String message) {
        showMessageDialog(requestId, title, message, true);
    }

    protected void showMessageDialog(int requestId, String title, String message,
                                     boolean showCancel) {
        // Always cancelable, with no check box and no extras. Cancel-enabled and outside-touch
        // cancel are both off; showCancel alone decides the cancel button.
        showDialog(DialogFactory.createDialog(requestId, title, message, true, showCancel,
            false, false, null));
    }

    protected void showInputDialog(int requestId, int title, int message, String text) {
        showDialog(DialogFactory.createInputDialog(requestId, getString(title),
            getString(message), text));
    }

    private void showDialog(DialogFragment dialog) {
        // Keeps at most one dialog under FRAGMENT_TAG_DIALOG: any earlier one is dismissed before
        // the new one is added with the same tag.
        DialogFragment old = (DialogFragment) getSupportFragmentManager()
            .findFragmentByTag(FRAGMENT_TAG_DIALOG);
        if (old != null) {
            old.dismiss();
        }
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
    }

    /**
     * Empty default. MessageDialog calls it when OK is pressed on an input dialog whose target is
     * this activity.
     */
    public void onInputDialogResult(int requestId, String result, Bundle args) {
    }

    @Override
    public void onDialogResult(int requestId, boolean okSelected, Bundle args) {
    }

    @Override
    public void onDialogCancelled(int requestId, boolean okSelected, Bundle args) {
    }

    @Override
    public void onTaskDone(int requestCode, boolean success, Bundle args) {
    }

    @Override
    public void onError(int requestCode, String error, Bundle args) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
    }
}
