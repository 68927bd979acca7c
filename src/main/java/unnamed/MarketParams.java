package unnamed;

import android.content.Context;
import android.net.Uri;

public class MarketParams {

    /**
     * Appended to a store listing url: tells which version of this app sent the user there.
     */
    public static String getTrackingSuffix(Context context) {
        return "&utm_term=" + Uri.encode(VersionInfo.getVersionName(context));
    }
}
