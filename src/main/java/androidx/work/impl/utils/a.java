package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.Operation;
import androidx.work.WorkInfo;

import java.util.LinkedList;
import java.util.List;

import androidx.work.impl.model.DependencyDao;
import androidx.work.impl.model.WorkSpecDao;

/**
 * Cancels work together with everything that depends on it and reports the outcome through an operation.
 */
public abstract class a implements Runnable {

    /**
     * d() returns this same holder for the runnable's whole life, and run() sets it once per call.
     */
    private final androidx.work.impl.OperationImpl n_3 = new androidx.work.impl.OperationImpl();

    /**
     * Cancels every id from workSpecDao().getUnfinishedWorkWithTag(tag). f is called afterwards even when no id matched.
     */
    public static a c(final String tag,
            final androidx.work.impl.WorkManagerImpl workManagerImpl) {
        return new a() {
            @Override
            void g() {
                WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
                workDatabase.beginTransaction();
                try {
                    List<String> ids = workDatabase.workSpecDao().getUnfinishedWorkWithTag(tag);
                    for (String id : ids) {
                        a(workManagerImpl, id);
                    }
                    workDatabase.setTransactionSuccessful();
                } finally {
                    // endTransaction() is in finally so it follows beginTransaction() even when a cancellation throws.
                    workDatabase.endTransaction();
                }
                // f runs only after that bracket is closed, and is skipped if the cancellations
                // threw.
                f(workManagerImpl);
            }
        };
    }

    public static a b(
            final String name, final androidx.work.impl.WorkManagerImpl workManagerImpl, final boolean alsoReschedule) {

        return new a() {
            @Override
            void g() {
                WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
                workDatabase.beginTransaction();
                try {
                    List<String> ids = workDatabase.workSpecDao().getUnfinishedWorkWithName(name);
                    for (String id : ids) {
                        a(workManagerImpl, id);
                    }
                    workDatabase.setTransactionSuccessful();
                } finally {
                    workDatabase.endTransaction();
                }
                // Unlike c, this variant calls f only when alsoReschedule is set.
                if (alsoReschedule) {
                    f(workManagerImpl);
                }
            }
        };
    }

    private void e(WorkDatabase workDatabase, String workSpecId) {
        WorkSpecDao workSpecDao = workDatabase.workSpecDao();
        DependencyDao dependencyDao = workDatabase.dependencyDao();
        LinkedList<String> queue = new LinkedList<>();
        queue.add(workSpecId);
        // Walks the dependents breadth-first; finished work keeps its state.
        while (!queue.isEmpty()) {
            String id = queue.remove();
            WorkInfo.State state = workSpecDao.getState(id);
            if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.FAILED) {
                workSpecDao.setState(WorkInfo.State.CANCELLED, id);
            }
            // Dependents are queued even when their parent had already finished, so the whole
            // chain is reached. An id reachable by two paths is visited twice.
            queue.addAll(dependencyDao.getDependentWorkIds(id));
        }
    }

    /**
     * Only the given id, not its dependents, is passed to getProcessor().stopAndCancelWork and to each scheduler from getSchedulers().
     */
    void a(androidx.work.impl.WorkManagerImpl workManagerImpl, String workSpecId) {
        e(workManagerImpl.getWorkDatabase(), workSpecId);
        workManagerImpl.getProcessor().stopAndCancelWork(workSpecId);
        for (androidx.work.impl.Scheduler scheduler : workManagerImpl.getSchedulers()) {
            scheduler.cancel(workSpecId);
        }
    }

    abstract void g();

    public Operation d() {
        return n_3;
    }

    void f(androidx.work.impl.WorkManagerImpl workManagerImpl) {
        androidx.work.impl.Schedulers.schedule(workManagerImpl.getConfiguration(),
                workManagerImpl.getWorkDatabase(),
                workManagerImpl.getSchedulers());
    }

    @Override
    public void run() {
        // Any Throwable from g() is reported through n_3 as Operation.State.FAILURE instead of being rethrown. SUCCESS
        // is set only when g() returns normally.
        try {
            g();
            n_3.setState(Operation.SUCCESS);
        } catch (Throwable throwable) {
            n_3.setState(new Operation.State.FAILURE(throwable));
        }
    }
}
