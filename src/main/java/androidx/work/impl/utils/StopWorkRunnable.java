package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.n;

import unnamed.WorkSpecDao;

/**
 * A {@link Runnable} that stops the work with the given id.
 */
public class StopWorkRunnable implements Runnable {
    private static final String TAG = androidx.work.h.f("StopWorkRunnable");

    private androidx.work.impl.h workManagerImpl;
    private String workSpecId;

    public StopWorkRunnable(androidx.work.impl.h workManagerImpl, String workSpecId) {
        this.workManagerImpl = workManagerImpl;
        this.workSpecId = workSpecId;
    }

    @Override
    public void run() {
        WorkDatabase workDatabase = workManagerImpl.n();
        WorkSpecDao workSpecDao = workDatabase.y();

        // g() is in finally, so it follows c() even if the state update or l().i throws.
        workDatabase.c();
        try {
            // Running work is marked as ENQUEUED so it can be started again later.
            if (workSpecDao.g(workSpecId) == n.RUNNING) {
                workSpecDao.a(n.ENQUEUED, workSpecId);
            }

            // This runs after the state change and inside the same bracket, and its result is only
            // logged. Work in any state other than RUNNING keeps that state.
            boolean isStopped =
                    workManagerImpl.l().i(workSpecId);
            androidx.work.h.c().a(TAG, String.format("StopWorkRunnable for %s; Processor.stopWork = %s",
                    workSpecId,
                    isStopped));
            workDatabase.q();
        } finally {
            workDatabase.g();
        }
    }
}
