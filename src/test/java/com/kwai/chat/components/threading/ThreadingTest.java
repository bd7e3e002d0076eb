/*
 * Checks the threading helpers. The first test posts a WeakDelayedTask with a 100 ms delay and
 * then an immediate DelayedTask to the global MessageScheduler, moves Robolectric's clock by 150
 * ms, and waits on a latch for both, checking their order, the scheduler's thread name and the
 * null target. The second runs Runnables on the io and urgent pools, then an AsyncWeakTask owning
 * a StringBuilder, whose result is read through get before onPostExecute is delivered by idling
 * the main looper.
 */
package com.kwai.chat.components.threading;

import android.os.Looper;

import com.kwai.chat.components.context.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreadingTest {

    /**
     * Tasks submitted to the global scheduler run in order on its own thread, delayed ones after
     * their delay.
     */
    @Test
    public void schedulerRunsTasksOnItsThreadInOrder() throws Exception {
        // Synchronized because the scheduler thread adds entries while the test thread reads them.
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final AtomicReference<String> thread = new AtomicReference<>();
        // One count per task; await returns true only once both have run.
        final CountDownLatch done = new CountDownLatch(2);
        MessageScheduler scheduler = GlobalContext.getAsyncThread();
        // No target is passed to the task, so onExecute receives null and records "delayed:null".
        scheduler.postDelayed(new WeakDelayedTask<Object>() {
            @Override
            public void onExecute(Object target) {
                order.add("delayed:" + target);
                done.countDown();
            }
        }, 100);
        scheduler.submit(new DelayedTask() {
            @Override
            public void execute() {
                thread.set(Thread.currentThread().getName());
                order.add("now");
                done.countDown();
            }
        });
        // Robolectric's clock only moves when told, so the delay passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Bounded wait, so a task that never runs fails the test after 5 s instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("global_async_thread", thread.get());
        assertEquals(2, order.size());
        // The immediate task ran first although it was submitted after the delayed one.
        assertEquals("now", order.get(0));
        assertEquals("delayed:null", order.get(1));
    }

    /**
     * The io pool runs plain runnables; an AsyncWeakTask gets its target in the background and
     * delivers the result on the main thread.
     */
    @Test
    public void poolsAndWeakTaskDeliverResults() throws Exception {
        final AtomicReference<String> ioThread = new AtomicReference<>();
        Future<?> future = ThreadPools.submitIo(new Runnable() {
            @Override
            public void run() {
                ioThread.set(Thread.currentThread().getName());
            }
        });
        // Waits for the runnable to finish, rethrowing anything it threw, for up to 5 s.
        future.get(5, TimeUnit.SECONDS);
        // The actual thread name doubles as the failure message.
        assertTrue(ioThread.get(), ioThread.get().startsWith("tp-io-"));
        // The urgent pool only has to run a task to completion.
        ThreadPools.submitUrgent(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);

        final StringBuilder target = new StringBuilder("owner");
        final AtomicReference<String> background = new AtomicReference<>();
        final AtomicReference<String> delivered = new AtomicReference<>();
        // The first, third and fourth type arguments match the params, result and owner types of
        // the overridden methods below.
        AsyncWeakTask<String, Void, String, StringBuilder> task = new AsyncWeakTask<String, Void, String, StringBuilder>(target) {
            @Override
            protected String doInBackground(StringBuilder owner, String... params) {
                background.set(Thread.currentThread().getName());
                // With owner "owner" and param "logout" this returns "owner:logout".
                return owner + ":" + params[0];
            }

            @Override
            protected void onPostExecute(StringBuilder owner, String result) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                delivered.set(result);
            }
        };
        ThreadPools.executeTask(task, "logout");
        // get returns the background result before onPostExecute has run, since that waits for the
        // main looper.
        assertEquals("owner:logout", task.get(5, TimeUnit.SECONDS));
        // The background work ran on a thread other than the main thread.
        assertNotEquals(Looper.getMainLooper().getThread().getName(), background.get());
        // Runs the onPostExecute delivery queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Checked for null first, so a delivery that never happened fails with a clear message.
        assertNotNull(delivered.get());
        assertEquals("owner:logout", delivered.get());
    }
}
