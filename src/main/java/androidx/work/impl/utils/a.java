package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.k;
import androidx.work.n;

import java.util.LinkedList;
import java.util.List;

import unnamed.DependencyDao;
import unnamed.WorkSpecDao;

/**
 * Cancels work together with everything that depends on it and reports the outcome through an operation.
 */
public abstract class a implements Runnable {

    /**
     * d() returns this same holder for the runnable's whole life, and run() sets it once per call.
     */
    private final androidx.work.impl.b n_3 = new androidx.work.impl.b();

    /**
     * Cancels every id from y().m(tag). f is called afterwards even when no id matched.
     */
    public static a c(final String tag,
            final androidx.work.impl.h workManagerImpl) {
        return new a() {
            @Override
            void g() {
                WorkDatabase workDatabase = workManagerImpl.n();
                workDatabase.c();
                try {
                    List<String> ids = workDatabase.y().m(tag);
                    for (String id : ids) {
                        a(workManagerImpl, id);
                    }
                    workDatabase.q();
                } finally {
                    // g() is in finally so it follows c() even when a cancellation throws.
                    workDatabase.g();
                }
                // f runs only after that bracket is closed, and is skipped if the cancellations
                // threw.
                f(workManagerImpl);
            }
        };
    }

    public static a b(
            final String name, final androidx.work.impl.h workManagerImpl, final boolean alsoReschedule) {

        return new a() {
            @Override
            void g() {
                WorkDatabase workDatabase = workManagerImpl.n();
                workDatabase.c();
                try {
                    List<String> ids = workDatabase.y().e(name);
                    for (String id : ids) {
                        a(workManagerImpl, id);
                    }
                    workDatabase.q();
                } finally {
                    workDatabase.g();
                }
                // Unlike c, this variant calls f only when alsoReschedule is set.
                if (alsoReschedule) {
                    f(workManagerImpl);
                }
            }
        };
    }

    private void e(WorkDatabase workDatabase, String workSpecId) {
        WorkSpecDao workSpecDao = workDatabase.y();
        DependencyDao dependencyDao = workDatabase.s();
        LinkedList<String> queue = new LinkedList<>();
        queue.add(workSpecId);
        // Walks the dependents breadth-first; finished work keeps its state.
        while (!queue.isEmpty()) {
            String id = queue.remove();
            n state = workSpecDao.g(id);
            if (state != n.SUCCEEDED && state != n.FAILED) {
                workSpecDao.a(n.CANCELLED, id);
            }
            // Dependents are queued even when their parent had already finished, so the whole
            // chain is reached. An id reachable by two paths is visited twice.
            queue.addAll(dependencyDao.d(id));
        }
    }

    /**
     * Only the given id, not its dependents, is passed to l().h and to each scheduler from m().
     */
    void a(androidx.work.impl.h workManagerImpl, String workSpecId) {
        e(workManagerImpl.n(), workSpecId);
        workManagerImpl.l().h(workSpecId);
        for (androidx.work.impl.d scheduler : workManagerImpl.m()) {
            scheduler.b(workSpecId);
        }
    }

    abstract void g();

    public k d() {
        return n_3;
    }

    void f(androidx.work.impl.h workManagerImpl) {
        androidx.work.impl.e.b(workManagerImpl.h(),
                workManagerImpl.n(),
                workManagerImpl.m());
    }

    @Override
    public void run() {
        // Any Throwable from g() is reported through n_3 as k.b.a instead of being rethrown. k.a
        // is set only when g() returns normally.
        try {
            g();
            n_3.a(k.a);
        } catch (Throwable throwable) {
            n_3.a(new k.b.a(throwable));
        }
    }
}
