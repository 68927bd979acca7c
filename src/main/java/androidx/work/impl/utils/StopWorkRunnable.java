package androidx.work.impl.utils;

import androidx.work.Logger;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.WorkInfo;

import androidx.work.impl.model.WorkSpecDao;

/**
 * A {@link Runnable} that stops the work with the given id.
 */
public class StopWorkRunnable implements Runnable {
    private static final String TAG = Logger.tagWithPrefix("StopWorkRunnable");

    private WorkManagerImpl workManagerImpl;
    private String workSpecId;

    public StopWorkRunnable(WorkManagerImpl workManagerImpl, String workSpecId) {
        this.workManagerImpl = workManagerImpl;
        this.workSpecId = workSpecId;
    }

    public StopWorkRunnable(WorkManagerImpl workManagerImpl, String workSpecId, boolean stopInForeground) {
        this(workManagerImpl, workSpecId);
    }

    @Override
    public void run() {
        WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
        WorkSpecDao workSpecDao = workDatabase.workSpecDao();

        // endTransaction() is in finally, so it follows beginTransaction() even if the state update or stopWork throws.
        workDatabase.beginTransaction();
        try {
            // Running work is marked as ENQUEUED so it can be started again later.
            if (workSpecDao.getState(workSpecId) == WorkInfo.State.RUNNING) {
                workSpecDao.setState(WorkInfo.State.ENQUEUED, workSpecId);
            }

            // This runs after the state change and inside the same bracket, and its result is only
            // logged. Work in any state other than RUNNING keeps that state.
            boolean isStopped =
                    workManagerImpl.getProcessor().stopWork(workSpecId);
            Logger.get().debug(TAG, String.format("StopWorkRunnable for %s; Processor.stopWork = %s",
                    workSpecId,
                    isStopped));
            workDatabase.setTransactionSuccessful();
        } finally {
            workDatabase.endTransaction();
        }
    }
}
