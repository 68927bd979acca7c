package unnamed;

import android.os.Bundle;

public class PermissionHelper {

    /**
     * Receives the outcome of work started on behalf of a screen.
     */
    public interface Callback {
        void onTaskDone(int requestCode, boolean success, Bundle args);

        void onError(int requestCode, String error, Bundle args);
    }
}
