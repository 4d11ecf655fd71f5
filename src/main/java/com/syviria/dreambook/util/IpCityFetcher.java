/*
 * Fetches a location page over HTTP and returns the text between its first '[' and last ']' as the
 * city name, using one shared instance. getInstance creates that instance on its first call while
 * holding the class lock. fetchCityName sends a GET with a 15-second connect timeout and reads the
 * body through AppUtil's readBracketContent. It returns null on a non-200 status, an I/O error or
 * a missing bracket.
 */
package com.syviria.dreambook.util;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up the city of the device's public IP address.
 */
public class IpCityFetcher {

    private static IpCityFetcher instance = null;

    public static synchronized IpCityFetcher getInstance() {
        if (instance == null) {
            instance = new IpCityFetcher();
        }
        return instance;
    }

    private IpCityFetcher() {

    }
    public String fetchCityName(){
        URL url = null;
        HttpURLConnection urlConn = null;
        String cityName = null;
        InputStream ins = null;
        try {
            url = new URL(URLS.host("http://city.ip138.com") + "/ip2city.asp");
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(15 * 1000);
            urlConn.setRequestMethod("GET");
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ins = urlConn.getInputStream();
                String location = AppUtil.getInstance().readBracketContent(ins);
                if (!TextUtils.isEmpty(location)){
                    // For a body such as "ab[X]c", first is 2 and last is 4, so substring(3, 4)
                    // yields "X"; if either bracket is absent, cityName stays null.
                    int first = location.indexOf("[");
                    int last = location.lastIndexOf("]");
                    if (first != -1 && last != -1){
                        cityName = location.substring(first+1,last);
                    }
                } else {
                    // An empty or null read result is passed back unchanged, so callers may
                    // receive "" as well as null.
                    cityName = location;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleanup sits in finally so the connection and the stream are released on both the
            // success path and the exception paths.
            if (urlConn != null) {
                urlConn.disconnect();
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cityName;
    }

}
