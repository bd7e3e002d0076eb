/*
 * Wraps AsyncTask so that subclasses get a weakly held target in each phase, and the target can be
 * garbage collected while the task runs. The framework callbacks are final. Each one dereferences
 * the target again and calls the hook that takes the target only if the target is still alive.
 */
package com.kwai.chat.components.threading;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 使用弱引用的AsyncTask实现
 */
public abstract class AsyncWeakTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {

    protected WeakReference<WeakTarget> targetRef;

    public AsyncWeakTask(WeakTarget target) {
        targetRef = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute() {
        // Each phase reads the reference again. The target can vanish between phases, so
        // onPreExecute(target) may run while later phases do not.
        WeakTarget target = targetRef.get();
        if (target != null) {
            onPreExecute(target);
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        WeakTarget target = targetRef.get();
        if (target != null) {
            return doInBackground(target, params);
        }
        // Once the target is collected the reference stays null, so onPostExecute receives this
        // null and then skips its hook as well.
        return null;
    }

    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget target = targetRef.get();
        if (target != null) {
            onPostExecute(target, result);
        }
    }

    protected void onPreExecute(WeakTarget weakTarget) {

    }

    /**
     * Runs on AsyncTask's worker thread, while the pre and post hooks run on the main thread.
     */
    protected abstract Result doInBackground(WeakTarget weakTarget, Params... params);

    protected void onPostExecute(WeakTarget weakTarget, Result result) {

    }
}
