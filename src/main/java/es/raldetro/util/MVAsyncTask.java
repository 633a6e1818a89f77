/*
 * Adapts AsyncTask to a listener: each of the four AsyncTask steps forwards to the matching
 * listener method, passing this task. The context given to the constructor is not kept.
 */
package es.raldetro.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a listener's background step on a worker thread, and its pre, progress and post steps on
 * the UI thread.
 */
public class MVAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface OnMVAsyncTaskListener {
        void onAsyncTaskPreExecute(MVAsyncTask task);

        void onAsyncTaskDoInBackground(MVAsyncTask task);

        void onAsyncTaskProgressUpdate(MVAsyncTask task);

        void onAsyncTaskPostExecute(MVAsyncTask task);
    }

    /**
     * Must be set before execute, since every step calls it without a null check.
     */
    private OnMVAsyncTaskListener listener;

    public MVAsyncTask(Context context) {
    }

    public void setMVAsyncTaskListener(OnMVAsyncTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onAsyncTaskPreExecute(this);
    }

    @Override
    protected Void doInBackground(Void... params) {
        listener.onAsyncTaskDoInBackground(this);
        return null;
    }

    /**
     * Runs only if publishProgress is called during the background step.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        listener.onAsyncTaskProgressUpdate(this);
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onAsyncTaskPostExecute(this);
    }
}
