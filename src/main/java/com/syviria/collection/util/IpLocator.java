/*
 * Singleton that fetches a text page over HTTP and returns the part between its first '[' and last
 * ']'. It returns null when the request throws, the status is not 200, or either bracket is
 * missing.
 */
package com.syviria.collection.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IpLocator {
    private static IpLocator instance = null;

    private IpLocator() {
    }

    public synchronized static IpLocator getInstance() {
        if (null == instance) {
            instance = new IpLocator();
        }
        return instance;
    }

    /**
     *  拉取地址
     */
    public String fetchLocation() {
        HttpURLConnection conn = null;
        InputStream is = null;
        String result = null;

        try {
            // The host comes from a system property when set, otherwise from a fixed default.
            URL url = new URL(System.getProperty("dreambook.host", "http://city.ip138.com") + "/ip2city.asp");
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 15 seconds.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // readStream joins the lines and drops the first character before the brackets are
                // searched.
                result = AppStorage.getInstance().readStream(is);
                if (!TextUtils.isEmpty(result)) {
                    int start = result.indexOf("[");
                    int end = result.lastIndexOf("]");
                    if (start == -1 || end == -1) {
                        result = null;
                    } else {
                        // For "ab[xyz]c", start is 2 and end is 6, giving "xyz".
                        result = result.substring(start + 1, end);
                    }
                }
            } else {
                result = null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection and the stream are released on every path, including after an
            // exception.
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
