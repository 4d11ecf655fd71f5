package net.tsz.afinal.core;

/**
 * Stand-in for afinal's core.AsyncTask, afinal's copy of Android's AsyncTask: the platform class
 * does the same work (doInBackground on a worker, onPreExecute/onPostExecute on the main thread).
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
