package unnamed;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ad SDK once per process; subclasses say how ad requests are built.
 */
public abstract class BaseAdApplication extends Application {

    public abstract AdRequest createAdRequest();

    public abstract String getAdMobAppId();

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this);
    }
}
