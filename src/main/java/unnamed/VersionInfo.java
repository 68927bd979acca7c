package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionInfo {

    /**
     * The installed version name from the manifest, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }
}
