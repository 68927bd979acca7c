/*
 * Application object holding process-wide objects that activities reach by casting
 * getApplication(). These are a Picasso instance with an extra thumbnail request handler, a
 * document data store chosen by Android version, and a sound info map. onCreate builds all three
 * and registers a fixed list of test device ids with the Mobile Ads SDK before any ad request.
 */
package br.com.solvenex.android.wcleaner;

import android.os.Build;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import unnamed.BaseAdApplication;
import unnamed.DocumentRepository;
import unnamed.LegacyDataStore;
import unnamed.DocumentApi;
import unnamed.ThumbnailRequestHandler;

public class WhatsAppCleanerApplication extends BaseAdApplication {

	/**
	 * Static, but replaced with a new empty map each time onCreate runs.
	 */
	private static HashMap<String, Integer> soundInfoCache;

	private DocumentRepository dataStore;

	private Picasso picasso;

	private void initDataStore() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11 and later get DocumentApi and older versions get LegacyDataStore; callers
			// see both only as DocumentRepository.
			dataStore = new DocumentApi(this);
		} else {
			dataStore = new LegacyDataStore(this);
		}
	}

	@Override
	public AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	@Override
	public String getAdMobAppId() {
		return getString(R.string.admob_app_id);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		soundInfoCache = new HashMap<>();

		Picasso.Builder builder = new Picasso.Builder(this);
		builder.addRequestHandler(new ThumbnailRequestHandler(this));
		picasso = builder.build();

		initDataStore();

		List<String> testDevices = Arrays.asList(
			"B3EEABB8EE11C2BE770B684D95219ECB",
			"CAA4EF9DD58E2D011546675EE6EE615C",
			"7D2C30BFDD6991CA00CD569B9F3FD496",
			"0696E4F9857D865878E59E0C9497E183",
			"6CD97242417F5A67B69A35E72B2A596F");
		RequestConfiguration.Builder configBuilder =
			new RequestConfiguration.Builder();
		// Devices in this list receive test ads instead of live ones.
		configBuilder.setTestDeviceIds(testDevices);
		MobileAds.setRequestConfiguration(configBuilder.build());

	}

	public DocumentRepository getDataStore() {
		return dataStore;
	}

	public HashMap<String, Integer> getSoundInfoCache() {
		return soundInfoCache;
	}

	public Picasso getPicasso() {
		return picasso;
	}
}
