/*
 * Shows one centred text view holding the app title and version, plus a banner that reuses the
 * main screen's ad unit id.
 */
package br.com.solvenex.android.wcleaner;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's title with its version.
 */
public class AboutActivity extends BaseCleanerActivity {

	@Override
	public String getBannerAdUnitId() {
		return getString(R.string.activity_main_banner_unit_id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setGravity(Gravity.CENTER);
		title.setText(getAppTitleWithVersion());
		setContentView(title);
		// Called after setContentView, so the banner joins the title inside the content frame.
		setupBannerAd();
	}
}
