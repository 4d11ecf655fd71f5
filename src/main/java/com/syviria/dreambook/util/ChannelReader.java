/*
 * Reads a text tag from the end of the installed package file found through getPackageCodePath.
 * The expected layout is that the last two bytes of the file hold the tag's length, little-endian,
 * and the tag bytes sit immediately before them. The tag is decoded as UTF-8.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 从已生成的apk中读取渠道信息
 */
public class ChannelReader {

    /**
     * 获取apk文件的注释
     * 
     * @param context
     * @return
     */
    public static String getApkComment(Context context) {
        String comment = null;
        if (context != null) {
            String apkFile = context.getPackageCodePath();
            if (apkFile != null) {
                File srcFile = new File(apkFile);
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(srcFile, "r");
                    long index = raf.length();

                    byte[] buffer = new byte[2]; // comment大小
                    // Steps back two bytes from end of file, so a 1000-byte file is read at
                    // offsets 998 and 999.
                    index = index - buffer.length;
                    raf.seek(index);
                    raf.readFully(buffer);

                    // If the file ends with bytes 0x05 0x00, commentSize is 5 and the five bytes
                    // just before them are decoded. A length of zero gives an empty string. Any
                    // read or decode failure is caught and printed, and null is returned.
                    int commentSize = readShortLittleEndian(buffer, 0);
                    buffer = new byte[commentSize];
                    index = index - buffer.length;
                    raf.seek(index);
                    raf.readFully(buffer);
                    comment = new String(buffer, "utf-8");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return comment;
    }

    /**
     * Puts data[offset] in as the low byte and data[offset+1] as the high byte; for example {0x10,
     * 0x01} gives 0x0110, which is 272.
     */
    private static short readShortLittleEndian(byte[] data, int offset) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(data[offset]);
        bb.put(data[offset + 1]);
        return bb.getShort(0);
    }
}
