/*
 * Picks the server host once, in the static initializer, from a fixed environment selector, then
 * derives all four endpoint URLs from that host; none of them change after the class loads.
 */
package com.syviria.collection.config;

/**
 *  服务器接口
 */
public class ApiUrls {

    public static String host = null;

    private static final int IS_RELEASED = 1;   //  当前环境
    private static final int QA = 2;            //  测试版本
    private static final int CA = 3;            //  预生产版本

    /**
     *  结构分层
     */
    public static final String collectionUrl;
    public static final String baseUrl;
    public static final String configUrl;
    public static final String behaviorsUrl;

    static {
        // With the selector at 1, neither the QA (2) nor the CA (3) case matches, so the default
        // branch reads the host from a system property or falls back to a fixed value.
        switch (IS_RELEASED) {
            case QA:
                host = "http://192.168.0.145:20000";
                break;
            case CA:
                host = "http://192.168.0.125:20000";
                break;
            default:
                host = System.getProperty("dreambook.host", "https://api.example");
        }

        collectionUrl = host + "/datacollection";
        baseUrl = host + "/base";
        configUrl = baseUrl + "/config/client";
        behaviorsUrl = collectionUrl + "/collection/behaviors";
    }
}
