/*
 * Splits the query part of a URL into a key-to-value map without URL-decoding.
 */
package com.syviria.dreambook.util;

import java.util.HashMap;
import java.util.Map;

/**
 * URL操作的小工具
 */
public class UrlParamUtils {

    /**
     * 解析URL中?之后的参数<br />
     * 没有?的字符串返回空Map
     * 
     * @param url
     * @return
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        String queryString = extractQueryString(url);
        if (queryString != null) {
            // Each &-separated piece splits at its first =, so a=1=2 gives key a with value 1=2. A
            // piece without = maps to an empty value, and a repeated key keeps its last value.
            String[] paramsArray = queryString.split("[&]");
            for (String params : paramsArray) {
                int indexOfEqualitySign = params.indexOf("=");
                if (indexOfEqualitySign != -1) {
                    String key = params.substring(0, indexOfEqualitySign);
                    String value = params.substring(indexOfEqualitySign + 1, params.length());
                    paramsMap.put(key, value);
                } else {
                    paramsMap.put(params, "");
                }
            }
        }
        return paramsMap;
    }

    private static String extractQueryString(String url) {
        url = url.trim();
        // Only the text between the first and second ? counts, so for a?b=1?c=2 only b=1 is
        // parsed. A URL with nothing after ? gives null.
        String[] params = url.split("[?]");
        return url.length() > 1 && params.length > 1 && params[1] != null ? params[1] : null;
    }

}
