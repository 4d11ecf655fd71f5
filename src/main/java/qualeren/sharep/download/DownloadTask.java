package qualeren.sharep.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] (a URL) to the file params[1]. The listener gets RESULT_OK, or
 * RESULT_NETWORK_ERROR when the server could not be read, or RESULT_FILE_ERROR when the file could
 * not be written; a half-written file is left for the listener to delete.
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    public static final int RESULT_OK = 1;
    public static final int RESULT_NETWORK_ERROR = -1;
    public static final int RESULT_FILE_ERROR = -2;

    private static final String logTag = DownloadTask.class.getName();
    private static final int TIMEOUT_MS = 5000;

    public interface DownloadListener {
        public void onDownloadResult(int result);
    }

    public interface ProgressListener {
        /**
         * percent is -1 while the length is unknown.
         */
        public void onProgress(int percent);
    }

    private DownloadListener listener;
    private ProgressListener progressListener;

    public DownloadTask(DownloadListener listener, ProgressListener progressListener) {
        this.listener = listener;
        this.progressListener = progressListener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        HttpURLConnection con;
        InputStream is;
        int length;
        try {
            con = (HttpURLConnection) new URL(params[0]).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.addRequestProperty("User-Agent", "SharePlus/Android");
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(logTag, "http " + con.getResponseCode() + " for " + params[0]);
                con.disconnect();
                return RESULT_NETWORK_ERROR;
            }
            length = con.getContentLength();
            is = new BufferedInputStream(con.getInputStream());
        } catch (IOException e) {
            Log.d(logTag, "download failed: " + params[0] + " " + e);
            return RESULT_NETWORK_ERROR;
        }

        File file = new File(params[1]);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream os = null;
        int result = RESULT_OK;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int total = 0;
            int read;
            while (true) {
                try {
                    read = is.read(buffer);
                } catch (IOException e) {
                    result = RESULT_NETWORK_ERROR;
                    break;
                }
                if (read == -1) {
                    break;
                }
                os.write(buffer, 0, read);
                total += read;
                publishProgress(length > 0 ? (int) (total * 100L / length) : -1);
            }
        } catch (IOException e) {
            result = RESULT_FILE_ERROR;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            con.disconnect();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressListener != null) {
            progressListener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.onDownloadResult(result);
        }
    }
}
