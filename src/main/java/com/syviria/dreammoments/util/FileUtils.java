/*
 * Reads and writes whole text files by path, creating any missing parent directories and the file
 * itself before either operation. Because of that, reading a path that does not exist returns ""
 * and leaves an empty file behind.
 */
package com.syviria.dreammoments.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/***
 * 文件工具类
 */
public class FileUtils {
    /***
     * 获取文件的内容
     */
    public static String readFile(String path) {
        File file = new File(path);
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        try {
            createFileIfMissing(file);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            String line = null;
            // readLine strips line terminators and nothing is added back, so a file holding "a\nb"
            // reads as "ab".
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(br!=null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // Reached only when an IOException occurred; callers cannot tell this apart from an empty
        // file.
        return "";
    }

    private static void createFileIfMissing(File file) throws IOException {
        File parentDirectory = file.getParentFile();
        if (!parentDirectory.exists()) parentDirectory.mkdirs();
        if (!file.exists()) file.createNewFile();
    }

    /***
     * 写文件
     */
    public static void writeFile(String path, String content) {
        File file = new File(path);
        PrintWriter pw = null;
        try {
            createFileIfMissing(file);
            // FileWriter replaces existing content; println adds a line separator, which readFile
            // later drops.
            FileWriter fw = new FileWriter(file);
            pw = new PrintWriter(fw);
            pw.println(content);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(pw!=null) pw.close();
        }
    }
}
