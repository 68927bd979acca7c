package androidx.work.impl.utils;

import androidx.work.impl.OperationImpl;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.Operation;
import androidx.work.WorkInfo;

import java.util.LinkedList;
import java.util.List;

import androidx.work.impl.model.DependencyDao;
import androidx.work.impl.model.WorkSpecDao;

/**
 * Cancels work together with everything that depends on it and reports the outcome through an operation.
 */
public abstract class CancelWorkWithDependentsRunnable implements Runnable {

    /**
     * getOperation() returns this same holder for the runnable's whole life, and run() sets it once per call.
     */
    private final OperationImpl operation = new OperationImpl();

    /**
     * Cancels every id from workSpecDao().getUnfinishedWorkWithTag(tag). reschedulePendingWorkers is called afterwards even when no id matched.
     */
    public static CancelWorkWithDependentsRunnable forTag(final String tag,
            final WorkManagerImpl workManagerImpl) {
        return new CancelWorkWithDependentsRunnable() {
            @Override
            void runInternal() {
                WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
                workDatabase.beginTransaction();
                try {
                    List<String> ids = workDatabase.workSpecDao().getUnfinishedWorkWithTag(tag);
                    for (String id : ids) {
                        cancel(workManagerImpl, id);
                    }
                    workDatabase.setTransactionSuccessful();
                } finally {
                    // endTransaction() is in finally so it follows beginTransaction() even when a cancellation throws.
                    workDatabase.endTransaction();
                }
                // reschedulePendingWorkers runs only after that bracket is closed, and is skipped if the cancellations
                // threw.
                reschedulePendingWorkers(workManagerImpl);
            }
        };
    }

    public static CancelWorkWithDependentsRunnable forName(
            final String name, final WorkManagerImpl workManagerImpl, final boolean alsoReschedule) {

        return new CancelWorkWithDependentsRunnable() {
            @Override
            void runInternal() {
                WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
                workDatabase.beginTransaction();
                try {
                    List<String> ids = workDatabase.workSpecDao().getUnfinishedWorkWithName(name);
                    for (String id : ids) {
                        cancel(workManagerImpl, id);
                    }
                    workDatabase.setTransactionSuccessful();
                } finally {
                    workDatabase.endTransaction();
                }
                // Unlike forTag, this variant calls reschedulePendingWorkers only when alsoReschedule is set.
                if (alsoReschedule) {
                    reschedulePendingWorkers(workManagerImpl);
                }
            }
        };
    }

    private void iterativelyCancelWorkAndDependents(WorkDatabase workDatabase, String workSpecId) {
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
    void cancel(WorkManagerImpl workManagerImpl, String workSpecId) {
        iterativelyCancelWorkAndDependents(workManagerImpl.getWorkDatabase(), workSpecId);
        workManagerImpl.getProcessor().stopAndCancelWork(workSpecId);
        for (Scheduler scheduler : workManagerImpl.getSchedulers()) {
            scheduler.cancel(workSpecId);
        }
    }

    abstract void runInternal();

    public Operation getOperation() {
        return operation;
    }

    void reschedulePendingWorkers(WorkManagerImpl workManagerImpl) {
        Schedulers.schedule(workManagerImpl.getConfiguration(),
                workManagerImpl.getWorkDatabase(),
                workManagerImpl.getSchedulers());
    }

    @Override
    public void run() {
        // Any Throwable from runInternal() is reported through operation as Operation.State.FAILURE instead of being rethrown. SUCCESS
        // is set only when runInternal() returns normally.
        try {
            runInternal();
            operation.setState(Operation.SUCCESS);
        } catch (Throwable throwable) {
            operation.setState(new Operation.State.FAILURE(throwable));
        }
    }
}
