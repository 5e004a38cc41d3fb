/*
 * Provides an AsyncTask with no parameters, progress or result, whose background work is the
 * no-argument doInBackground that subclasses implement.
 */
package com.obririo.voip.utils;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        doInBackground();
        // The null is the Void result passed on to onPostExecute.
        return null;
    }

    abstract protected void doInBackground();

}
