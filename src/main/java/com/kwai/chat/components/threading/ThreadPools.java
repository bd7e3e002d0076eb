/*
 * Provides lazily built shared executors: io and net with small bounded queues, an unbounded
 * cached urgent pool, and a single-thread backup pool built up front. When io or net reject a task
 * because their threads and queue are full, rejectHandler hands it to the backup pool, where it
 * still runs, one task at a time. The submit methods log any exception and return null instead of
 * throwing, and executeTask runs AsyncTasks on the io pool where the API allows.
 */
package com.kwai.chat.components.threading;

import android.os.AsyncTask;
import android.os.Build;

import com.kwai.chat.components.tracer.Tracer;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池，基于Executor的能力对Android线程池进行增强
 * 增加了突发任务的执行能力，以及线程池满时任务的提交处理
 */
public class ThreadPools {

    // 带有较新的Executor任务处理能力的AsyncTask执行能力
    private static ThreadPoolExecutor ioPool;
    private static ThreadPoolExecutor netPool;
    // 集中处理任务提交失败导致的需要执行的任务
    private static final ThreadPoolExecutor backupPool = new ThreadPoolExecutor(
            1, 1, 15, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            createThreadFactory("backup", Thread.NORM_PRIORITY));
    // 使用无缓冲队列直接执行任务的突发任务线程池
    private static ThreadPoolExecutor urgentPool;

    static {
        backupPool.allowCoreThreadTimeOut(true); // 任务较少，可以提前关闭线程
    }

    public static synchronized ThreadPoolExecutor getIoPool() {
        if (ioPool == null) {
            // The first 4 tasks get core threads and the next 4 wait in the queue. Extra threads,
            // up to 8 in all, start only once the queue is full. So 8 running plus 4 queued is the
            // limit, and a 13th concurrent task goes to backupPool. Idle extra threads end after
            // 120 s.
            ioPool = new ThreadPoolExecutor(4, 8, 120, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(4),
                    createThreadFactory("io", Thread.NORM_PRIORITY), rejectHandler);
        }
        return ioPool;
    }

    public static synchronized ThreadPoolExecutor getNetPool() {
        if (netPool == null) {
            // The pool is fixed at 4 threads with 8 queued, so a 13th concurrent task goes to
            // backupPool; allowCoreThreadTimeOut lets all 4 threads end after 60 s idle.
            netPool = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(8),
                    createThreadFactory("net", Thread.NORM_PRIORITY), rejectHandler);
            netPool.allowCoreThreadTimeOut(true);
        }
        return netPool;
    }

    public static synchronized ThreadPoolExecutor getUrgentPool() {
        if (urgentPool == null) {
            // A cached pool has no queue capacity: each task takes an idle thread or a new one, so
            // it is never rejected for being full.
            urgentPool = (ThreadPoolExecutor) Executors.newCachedThreadPool(
                    createThreadFactory("urgent", Thread.MAX_PRIORITY));
        }
        return urgentPool;
    }

    private static ThreadFactory createThreadFactory(final String name, final int priority) {
        return new ThreadFactory() {
            // Each pool gets its own counter, giving thread names such as tp-io-1 and tp-io-2.
            int count = 0;
            @Override
            public Thread newThread(Runnable r) {
                ++count;
                Thread thread = new Thread(r, String.format("tp-%s-%d", name, count));
                thread.setDaemon(false);
                thread.setPriority(priority);
                return thread;
            }
        };
    }

    /**
     * Static initialization finishes before any getter can run, so the lazily built io and net
     * pools always get this handler, not null.
     */
    private static final RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // 当线程池已经满了之后，直接使用备份线程执行
            backupPool.execute(r);
            Tracer.verbose("Thread pool executor: reject work, put into backup pool");
        }
    };

    public static <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task,
                                                              Params... params) {
        try {
            // executeOnExecutor appeared in API 11; older versions fall back to AsyncTask's
            // default executor.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(getIoPool(), params);
            } else {
                task.execute(params);
            }
        } catch (RejectedExecutionException e) {
            // io队列较少，可能会出现队列满的情况
            Tracer.verbose("async io task pool full");
        }
    }


    /**
     * 在io线程池中执行一个任务
     */
    public static Future<?> submitIo(Runnable runnable) {
        Future<?> future = null;
        try {
            // submit wraps the runnable before executing it, so a task that rejectHandler moved to
            // backupPool still completes the Future returned here.
            future = getIoPool().submit(runnable);
        } catch (Exception e) {
            // Any failure is logged and null is returned, so callers of the submit methods must
            // handle a null Future.
            Tracer.errorException(e);
        }

        return future;
    }

    /**
     * 在net线程池中执行一个任务
     */
    public static Future<?> submitNet(Runnable runnable) {
        Future<?> future = null;
        try {
            future = getNetPool().submit(runnable);
        } catch (Exception e) {
            Tracer.errorException(e);
        }

        return future;
    }

    public static Future<?> submitUrgent(Runnable runnable) {
        Future<?> future = null;
        try {
            // The urgent pool never queues, so the task starts at once on an idle or new
            // high-priority thread.
            future = getUrgentPool().submit(runnable);
        } catch (Exception e) {
            Tracer.errorException(e);
        }

        return future;
    }
}
