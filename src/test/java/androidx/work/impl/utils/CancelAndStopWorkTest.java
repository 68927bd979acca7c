/*
 * Checks the cancel-by-tag, cancel-by-name and stop runnables against a WorkManagerImpl whose
 * main, background and configuration executors all run tasks on the calling thread. Because of
 * that, each run() and its database writes finish before the next assertion, and no polling is
 * needed. Every request is delayed an hour, so it stays ENQUEUED unless a runnable changes it or a
 * test sets its state. setUp installs the instance as the global delegate, and tearDown closes its
 * database before clearing that delegate.
 */
package androidx.work.impl.utils;

import static androidx.work.WorkInfo.State.CANCELLED;
import static androidx.work.WorkInfo.State.ENQUEUED;
import static androidx.work.WorkInfo.State.RUNNING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The two runnables against a real WorkManager 2.3.4 on an in-memory database, everything run in place. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CancelAndStopWorkTest {
    /**
     * Public and static with the (Context, WorkerParameters) constructor so WorkManager can create
     * it. With the one-hour delay it is never actually started.
     */
    public static class NoOpWorker extends Worker {
        public NoOpWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    /**
     * Rebuilt before each test, so every test starts from an empty database.
     */
    private WorkManagerImpl wm;

    @Before
    public void setUp() {
        // Runs each task immediately on the caller's thread.
        Executor direct = Runnable::run;
        // Wraps the direct executor, so background tasks stay serialised but still finish inline.
        SerialExecutor background = new SerialExecutor(direct);
        // Every hook runs its task in place, so work posted to the main thread or to background
        // threads completes before the posting call returns.
        TaskExecutor taskExecutor = new TaskExecutor() {
            @Override public void postToMainThread(Runnable runnable) { runnable.run(); }
            @Override public Executor getMainThreadExecutor() { return direct; }
            @Override public void executeOnBackgroundThread(Runnable runnable) { runnable.run(); }
            @Override public SerialExecutor getBackgroundExecutor() { return background; }
        };
        Configuration config = new Configuration.Builder().setExecutor(direct).build();
        wm = new WorkManagerImpl(RuntimeEnvironment.getApplication(), config, taskExecutor, true);
        // Makes WorkManager's static instance lookups return this instance for code inside the
        // runnables.
        WorkManagerImpl.setDelegate(wm);
    }

    @After
    public void tearDown() {
        // Closed while the delegate is still set; the next setUp builds a fresh instance.
        wm.getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    /** Delayed, so no scheduler starts it. */
    private static OneTimeWorkRequest work(String tag) {
        return new OneTimeWorkRequest.Builder(NoOpWorker.class).addTag(tag).setInitialDelay(1, TimeUnit.HOURS).build();
    }

    /**
     * Reads the state straight from WorkSpecDao, without LiveData, so it reflects writes the
     * inline executors have already made.
     */
    private WorkInfo.State state(WorkRequest request) {
        return wm.getWorkDatabase().workSpecDao().getState(request.getStringId());
    }

    @Test
    public void cancelsByTagAndByNameWithDependentsAndReportsSuccess() throws Exception {
        // Only tagged carries "tag"; the other three share "other", so dependent can only be
        // reached through its chain link.
        OneTimeWorkRequest tagged = work("tag"), dependent = work("other"), named = work("other"), kept = work("other");
        // dependent depends on tagged, so cancelling tagged must cascade to it.
        wm.beginWith(tagged).then(dependent).enqueue();
        wm.enqueueUniqueWork("name", ExistingWorkPolicy.KEEP, named);
        wm.enqueue(kept);

        CancelWorkWithDependentsRunnable byTag = CancelWorkWithDependentsRunnable.forTag("tag", wm);
        byTag.run();
        // get() returns at once because the runnable already finished on this thread.
        assertEquals(Operation.SUCCESS, byTag.getOperation().getResult().get());
        assertEquals(CANCELLED, state(tagged));
        assertEquals(CANCELLED, state(dependent));
        // named also carries "other" but not "tag", so cancelling by tag leaves it alone.
        assertEquals(ENQUEUED, state(named));

        CancelWorkWithDependentsRunnable byName = CancelWorkWithDependentsRunnable.forName("name", wm, true);
        byName.run();
        assertEquals(Operation.SUCCESS, byName.getOperation().getResult().get());
        assertEquals(CANCELLED, state(named));
        // kept has neither the name nor the tag, so both cancellations leave it ENQUEUED.
        assertEquals(ENQUEUED, state(kept));
    }

    @Test
    public void failureInsideIsReportedAsFailure() {
        // A null manager makes run() hit a NullPointerException. The runnable reports it through
        // its operation rather than throwing, and get() wraps it in an ExecutionException.
        CancelWorkWithDependentsRunnable broken = CancelWorkWithDependentsRunnable.forTag("tag", null);
        broken.run();
        ExecutionException e = assertThrows(ExecutionException.class, () -> broken.getOperation().getResult().get());
        assertTrue(e.getCause() instanceof NullPointerException);
    }

    @Test
    public void stopPutsRunningWorkBackToEnqueued() {
        OneTimeWorkRequest first = work("stop"), second = work("stop");
        wm.enqueue(first);
        wm.enqueue(second);
        // Both are forced to RUNNING by hand because the delayed requests would never be started.
        wm.getWorkDatabase().workSpecDao().setState(RUNNING, first.getStringId(), second.getStringId());

        // Runs the two-argument constructor directly, while the second request goes through
        // wm.stopWork. Both paths must return the work to ENQUEUED.
        new StopWorkRunnable(wm, first.getStringId()).run();
        // WorkManager's own call: new StopWorkRunnable(wm, id, false) on its background executor.
        wm.stopWork(second.getStringId());

        assertEquals(ENQUEUED, state(first));
        assertEquals(ENQUEUED, state(second));
    }
}
