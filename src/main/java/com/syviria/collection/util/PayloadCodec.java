/*
 * Wraps a UTF-8 string in a frame made of a 5-byte prefix and a payload. Byte 0 is a key, bytes
 * 1-2 hold the total frame length little-endian, and bytes 3-4 stay zero. A nonzero key scrambles
 * each payload byte by adding a key-and-index term, then XORing with the key and the distance to
 * the end. decodeBody undoes the two steps in reverse order.
 */
package com.syviria.collection.util;

import java.util.Random;

public class PayloadCodec {

    public static int prefixLength = 5;

    /**
     * Body内容解码。
     */
    public static String decodeBody(String body_base64_data) {
        String result = "";
        byte[] body_bin_data = null;
        byte[] decodeResult = null;

        try {
            body_bin_data = Base642.decode(body_base64_data);
            decodeResult = new byte[body_bin_data.length - prefixLength];
            int payloadLength = body_bin_data.length;

            // Only a nonzero key byte is decoded; otherwise the initial result is returned.
            if(body_bin_data[0]!=0){
                for(int i = prefixLength; i<payloadLength; i++){

                    // For payload index j, payloadLength - i equals dataLength - j, matching the
                    // encoder's XOR term. For example, with key 3 and the single byte 70: 70^3^1 =
                    // 68, then 68 - (0^3) = 65, which is 'A'.
                    int current = ((body_bin_data[i] & 0xff)^ (body_bin_data[0] & 0xff)^(payloadLength-i)) % 256;
                    if(current<0){
                        current += 256;
                    }
                    decodeResult[i-prefixLength] = (byte)current;
                    int current2 = (((decodeResult[i-prefixLength]&0xff)-((i-prefixLength)^(body_bin_data[0]&0xff))) % 256);

                    if(current2<0){
                        current2 += 256;
                    }
                    decodeResult[i-prefixLength] = (byte)current2;
                }

                result = new String(decodeResult, "UTF-8");
            }
        } catch (Exception e) {
            result = "wrong";
            e.printStackTrace();
        }

        return result;
    }

    /*
    * Body内容编码。
    */
    public static byte[] encodeBody(String data, boolean isEncode) {
        byte[] bin_data = null;
        byte[] sum_bin_data = null;

        try {
            bin_data = data.getBytes("UTF-8");
            int dataLength = bin_data.length;
            sum_bin_data = new byte[dataLength+prefixLength];

            if(isEncode){
                // nextInt() % 128 lies in -127..127, so the key is seldom zero. A negative key
                // reads as 129..255 through & 0xff.
                sum_bin_data[0] = (byte)(new Random().nextInt()%128);
            }
            else
                sum_bin_data[0] = 0;
            byte[] lengthBytes = shortToBytes((short)(dataLength+prefixLength));
            sum_bin_data[1] = lengthBytes[0];
            sum_bin_data[2] = lengthBytes[1];

            if(sum_bin_data[0]==0){
                for(int i = 0; i<dataLength; i++){
                    sum_bin_data[prefixLength+i] = bin_data[i];
                }
            }else{
                for (int i = 0; i<dataLength;i++){

                    // Example: key 3 and 'A' (65) at index 0 of a one-byte string: 65 + (3^0) =
                    // 68, then 68 ^ 3 ^ 1 = 70.
                    sum_bin_data[prefixLength+i] = (byte)(((bin_data[i]&0xff) + ((sum_bin_data[0]&0xff)^i)) % 256);
                    sum_bin_data[prefixLength+i] = (byte)(((sum_bin_data[prefixLength+i]&0xff) ^ (sum_bin_data[0]&0xff)^(dataLength-i)) % 256);
                }
            }

        } catch (Exception e) {
            sum_bin_data = null;
        }

        return sum_bin_data;
    }

    /**
     * short到长度为2的字节数组的转换。
     */
    static byte[] shortToBytes(short n) {
        byte[] b = new byte[2];
        // Low byte first; for example, 300 gives {0x2C, 0x01}. A total above 32767 wraps in the
        // short cast, but its low 16 bits still land here.
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n>>8 & 0xff);
        return b;
    }
}
