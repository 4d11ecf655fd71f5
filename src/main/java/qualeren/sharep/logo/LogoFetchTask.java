package qualeren.sharep.logo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoFetchTask extends AsyncTask {
    public interface LogoFetchCallback {
        public void onResult(AppInfoResult result);
    }

    private static final int TIMEOUT_MS = 1000;
    private LogoFetchCallback callback;

    private static final String logTag = LogoFetchTask.class.getName();

    public LogoFetchTask(LogoFetchCallback cb) {
        this.callback = cb;
    }

    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is), 1024);
        StringBuilder jsonBuilder = new StringBuilder();

        try {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return jsonBuilder.toString();
    }

    protected AppInfoResult fetchAppInfo(String... params) {
        int respCode = 0;

        try {
            Log.d(logTag, "FetchLogoPathTask doInBackground");
            URL url = new URL(params[0]);
            Log.d(logTag, "url:" + url);
            URLConnection con = url.openConnection();
            con.addRequestProperty("User-Agent", "SharePlus/Android");
            con.setRequestProperty("connection", "close");
            con.setConnectTimeout(TIMEOUT_MS);

            InputStream is = new BufferedInputStream(con.getInputStream());
            String jsonString = readStream(is);
            is.close();

            Log.d(logTag, "jsonString:" + jsonString);

            if (con instanceof HttpURLConnection) {
                respCode = ((HttpURLConnection) con).getResponseCode();
            }

            JSONObject json = new JSONObject(jsonString);
            return new AppInfoResult(0, respCode, json);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        }

        return new AppInfoResult(
                2, -1, null);
    }

    protected void deliverResult(AppInfoResult result) {
        super.onPostExecute(result);
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchAppInfo((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((AppInfoResult) result);
    }
}
