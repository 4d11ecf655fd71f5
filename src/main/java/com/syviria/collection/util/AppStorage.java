/*
 * Singleton helper that keeps collection state as strings in one shared-preferences file, formats
 * timestamps, reads HTTP response streams into text, and checks for a connected network. The
 * regulation version, session ID and read session ID each live under their own key of the same
 * file and default to "0" when unset. Every setter writes synchronously with commit, so a getter
 * called afterwards sees the new value.
 */
package com.syviria.collection.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppStorage {
    private static AppStorage instance = null;

    private AppStorage() {
    }

    public synchronized static AppStorage getInstance() {
        if (null == instance) {
            instance = new AppStorage();
        }
        return instance;
    }
    /**
     * 时间戳转时间
     * @param inputtime 时间戳
     * @return
     */
     public String formatTime(long inputtime) {
         // A new SimpleDateFormat is created per call because that class is not thread-safe. The
         // result uses the default time zone.
         SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         Date d = new Date(inputtime);
         return sf.format(d);
    }

    /**
     * 获取行为规则版本号
             * @param context
     * @return
     */
    public String getCollectRegulation(Context context){
        SharedPreferences sp = context.getSharedPreferences("sp_collect_regulation",Context.MODE_MULTI_PROCESS);
        // Returns "0" until setCollectRegulation has stored a version.
        return sp.getString("collect_regulation","0");
    }

    /*
     * 获取InputStream中的内容。
            */
    public String readStream(InputStream in) {
        BufferedReader reader;
        String result = null;
        try {
            if (in != null) {
                // Decodes the bytes with the platform default charset.
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                StringBuffer buffer = new StringBuffer();

                // readLine strips line terminators, so multi-line content is joined with no
                // separator.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                // Drops the first character of the joined text. On an empty stream the delete does
                // nothing, and the result is an empty string.
                buffer.delete(0, 1); // 去特殊字符
                result = buffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the stream is null or reading throws.
        return result;
    }

    /*
    * 存入行为规则版本号
            * @param context
            * @return
            */
    public void setCollectRegulation(Context context,String value){
        SharedPreferences sp = context.getSharedPreferences("sp_collect_regulation",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("collect_regulation",value);
        // commit writes synchronously, so the call blocks until the value is stored.
        ed.commit();
    }

    /*
    * 获取会话ID。
    *
    */
    public String getSessionId(Context context){
        // Uses the application context, so the same preferences file is opened whichever context
        // the caller passes.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sp_collect_regulation", Context.MODE_MULTI_PROCESS);
        return sp.getString("sessionID", "0");
    }

    /*
    * 设置会话ID。
    */
    public void setSessionId(Context context,String value){
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sp_collect_regulation",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("sessionID", value);
        ed.commit();
    }

        /*
        *   获取阅读会话ID。
        */
    public String getReadSessionId(Context context){
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sp_collect_regulation", Context.MODE_MULTI_PROCESS);
        return sp.getString("readSessionID", "0");

    }

    /*
    * 设置阅读会话ID
    */
    public void setReadSessionId(Context context,String value){
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sp_collect_regulation",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("readSessionID", value);
        ed.commit();
    }


    /*
    * 获取第一个已连接的网络
    */
    public NetworkInfo getActiveNetwork(Context context){
        NetworkInfo result = null;
        if (context != null){
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null){
                // Scans every network that ConnectivityManager reports, in array order, and keeps
                // the first one in CONNECTED state.
                NetworkInfo[] arrNI = cm.getAllNetworkInfo();
                if (arrNI != null) {
                    for (int i = 0; i < arrNI.length; ++i) {
                        NetworkInfo.State state = arrNI[i].getState();
                        if (state == NetworkInfo.State.CONNECTED) {
                            result = arrNI[i]; // 返回第一个connected的网络。
                            break;
                        }
                    }
                }
            }
        }
        // Null when the context or the service is missing, or when no network is connected.
        return result;
    }

    /*
    * 是否有网络。
    */
    public boolean isNetworkAvailable(Context context){
        // True exactly when some network reports CONNECTED.
        NetworkInfo curNetwork = getActiveNetwork(context);
        if (curNetwork != null) {
            return true;
        } else {
            return false;
        }
    }
}
