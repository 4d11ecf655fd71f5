/*
 * Offers an update check and a background fetch task. checkUpdate does no network work: it calls
 * onSuccess on a non-null listener right away and does not read product, version or url.
 * UpdateTask downloads the body at the URL in params[0], decodes it as UTF-8 and parses it as
 * JSON, and its result is null on every path.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

	private static String TAG = "Updater";
	private static int TIMEOUT_MS = 500;
	private static String ENCODING = "UTF-8";
	private static String PACKAGE_NAME = "net.qualeren.sdk";

	public interface UpdateCallback {
		public void onSuccess();
		public void onFailure();
	}
	private UpdateCallback listener;

	private Context context;

	public UpdateChecker(Context context) {
		this.context = context;
		this.listener = null;
	}

	public void checkUpdate(String product, String version, String url, UpdateCallback listener) {
		if (listener != null) {
			listener.onSuccess();
		}
	}

	public final class UpdateTask extends AsyncTask<String, Integer, String> {

		private Context context;

		public UpdateTask(Context context) {
			this.context = context;
		}

		protected String fetchInBackground(String... params) {
			HttpURLConnection connection = null;
			InputStream in = null;
			try {
				String host = params[0];

				// Get a URLConnection object for a URL connection.
				URL url = new URL(host);
				connection = (HttpURLConnection) url.openConnection();
				// Only the connection phase is bounded, at 500 ms; no read timeout is set.
				connection.setConnectTimeout(TIMEOUT_MS);

				// Get the server's responses as a byte-stream, for either a
				// successful or unsuccessful request
				in = connection.getInputStream();

				BufferedInputStream reader = new BufferedInputStream(in);

				ByteArrayOutputStream output = new ByteArrayOutputStream(8192);

				byte[] data = new byte[4096];

				// Reads 4096-byte chunks until read() returns -1 at end of stream, appending each
				// to a buffer that starts at 8192 bytes and grows as needed.
				while (true) {
					int got = reader.read(data);
					if (got == -1) {
						break;
					}
					output.write(data, 0, got);
				}

				String ret = output.toString(ENCODING);

				// The response is only checked for being valid JSON.
				new JSONObject(ret);
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
			} finally {
				// Runs on every path: the stream is closed, ignoring close errors, and the
				// connection is released.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			return null;
		}

	    protected void onFetched(String result) {
	        // AsyncTask's own onPostExecute does nothing with the result.
	        super.onPostExecute(result);
	    }

		protected void onProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

		@Override
		protected String doInBackground(String... params) {
			return fetchInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onFetched(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onProgress(progress);
		}
	}
}
