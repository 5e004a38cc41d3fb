/*
 * Base AsyncTask that keeps its target only through a WeakReference, so a running task does not
 * keep that object alive. Each stage re-reads the reference; if the target is gone, the hooks are
 * skipped and the background step returns null. The stage methods are final, so subclasses
 * override the target-taking variants.
 */
package com.obririo.voip.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result>
{
    protected WeakReference<WeakTarget> mTarget;

    public WeakAsyncTask(WeakTarget target)
    {
        mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute()
    {
        WeakTarget target = mTarget.get();
        if (target != null)
        {
            this.onPreExecute(target);
        }
    }

    @Override
    protected final Result doInBackground(Params... params)
    {
        WeakTarget target = mTarget.get();
        return target != null ? this.doInBackground(target, params) : null;
    }

    @Override
    protected final void onPostExecute(Result result)
    {
        WeakTarget target = mTarget.get();
        if (target != null)
        {
            this.onPostExecute(target, result);
        }
    }

    protected void onPreExecute(WeakTarget target)
    {
    }

    /**
     * Runs on the background thread holding a strong local reference, so the target stays
     * reachable for the whole call.
     */
    protected abstract Result doInBackground(WeakTarget target, Params... params);

    protected void onPostExecute(WeakTarget target, Result result)
    {
    }
}
