/*
 * Encodes strings to and from a Base64 byte layout with a 5-byte header. Byte 0 holds a seed,
 * bytes 1-2 hold the total length low byte first, and the payload starts at byte 5. With a nonzero
 * seed, each payload byte at index j gets (j ^ seed) added mod 256 and is then XORed with
 * (payloadLength - j) ^ seed. decryptString undoes the two steps in reverse order. A zero seed
 * stores the payload unchanged.
 */
package com.syviria.dreambook.util;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.kobjects.base64.Base64;

public class CryptoUtil {

    /**
     * The payload offset is shared by encoding and decoding, so both must agree on it.
     */
    public static int headerLength = 5;
    
    
    /**
     * If the first attempt throws, decrypt retries once without the first character. If the retry
     * also fails, it returns "wrong" instead of throwing.
     */
    public static String decrypt(String content){
    	String value;
		 try {
		   value = CryptoUtil.decryptString(content);
		  } catch (Exception e2) {
		   e2.printStackTrace();
		   // 失败时去掉首字符重试
		   try {
		    value = CryptoUtil.decryptString(content.substring(1, content.length()));
		   } catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		    value = "wrong";
		    return value;
		   } 
		   catch(RuntimeException e1)
		   {
			   e1.printStackTrace();
			   value = "wrong";
			    return value;
		   }
		 
		  }
		  return value;
    }
    
    // 首字节为种子，第1、2字节为总长度，数据从headerLength处开始
    private static String decryptString (String input) throws UnsupportedEncodingException {
        byte[] data;
        int i;
        String out = "";
        // The length bytes in the header are never read, so only the decoded array length matters.
        data = Base64.decode(input);
        // Input shorter than 5 bytes gives a negative array size, which throws a RuntimeException
        // that decrypt catches.
        byte[] outdata = new byte[data.length - headerLength];
        int data_len = data.length;


        // With a zero seed, the result is an empty string and the payload is not read.
        if (data[0] != 0) {
            for (i = headerLength; i < data_len; i++) {
                // data_len - i equals payloadLength - j here, because i = j + 5, which matches the
                // encoder's XOR term. For example, with seed 3 and a 2-byte payload, stored byte
                // 69 at j = 0 XORs with 1 to give 68.
                int res = ((((data[i] & 0xff) ^ ((data_len - i) ^ (data[0] & 0xff))) % 256));
                res = (res < 0) ? (res + 256) : res;
                outdata[i - headerLength] = (byte) res;
                // Subtracting j ^ seed reverses the encoder's addition: 68 - 3 = 65. The wrap
                // below keeps the result in 0-255.
                res = (outdata[i - headerLength] & 0xff) - ((i - headerLength) ^ (data[0] & 0xff));
                res = (res % 256);
                res = (res < 0) ? (res + 256) : res;
                outdata[i - headerLength] = (byte) res;
            }
            out = new String(outdata, "UTF-8");
        }
        return out;
    }


	/**
	 * Returns the encoded bytes as Base64 with no line breaks, or null if anything throws.
	 */
	public static String encryptToString (String input, boolean seed) {
        try {
        	byte[] data;
            int i;
            String out = null;
            data = input.getBytes("UTF-8");
            byte[] outdata = new byte[headerLength + data.length];
            int data_len = data.length;

           // nextInt() % 128 ranges from -127 to 127 and can be 0. A zero result means no
           // scrambling.
           if (seed)
               outdata[0] = (byte) (new Random().nextInt() % 128);
           else
               outdata[0] = 0x00;

           // The length is cast to short and keeps only its low 16 bits. Payloads over 32762 bytes
           // therefore store a wrapped value.
           byte[] lengthHeader = shortToBytes((short)(headerLength+data.length));

           outdata[1] = lengthHeader[0];
           outdata[2] = lengthHeader[1];
           
           // Example: seed 3, payload length 2, byte 65 at j = 0: 65 + (0 ^ 3) = 68, then 68 ^ (2
           // ^ 3) = 69.
           if (outdata[0] != 0) {
                for (i = 0; i < data_len; i++) {
                    int res = ((data[i] & 0xff) + ((i ^ (outdata[0] & 0xff)))) % 256;
                    outdata[headerLength + i] = (byte) (res);
                    res = (outdata[headerLength + i] & 0xff) ^ ((data_len - i) ^ (outdata[0] & 0xff));
                    res %= 256;
                    outdata[headerLength + i] = (byte) (res);
                }
                out = android.util.Base64.encodeToString(outdata, android.util.Base64.NO_WRAP);
            } else {
                // With no seed, the payload is copied unchanged after the header.
                for (i = 0; i < data_len; i++) {
           	        outdata[headerLength + i] = data[i];
	           }
           out = android.util.Base64.encodeToString(outdata, android.util.Base64.NO_WRAP);
            }
           return out;
		} catch (Exception e) {
			
			// Any failure returns null instead of throwing.
			return null;
		} 
    }
	 
    /**
     * Same encoding as encryptToString, but it returns the raw header and payload bytes without
     * Base64.
     */
    public static byte[] encryptToBytes (String input, boolean seed) {
        try {
        	byte[] data;
            int i;
            data = input.getBytes("UTF-8");
            byte[] outdata = new byte[headerLength + data.length];
            int data_len = data.length;

           if (seed)
               outdata[0] = (byte) (new Random().nextInt() % 128);
           else
               outdata[0] = 0x00;

           byte[] lengthHeader = shortToBytes((short)(headerLength+data.length));

           outdata[1] = lengthHeader[0];
           outdata[2] = lengthHeader[1];
           
           if (outdata[0] != 0) {
                for (i = 0; i < data_len; i++) {
                    int res = ((data[i] & 0xff) + ((i ^ (outdata[0] & 0xff)))) % 256;
                    outdata[headerLength + i] = (byte) (res);
                    res = (outdata[headerLength + i] & 0xff) ^ ((data_len - i) ^ (outdata[0] & 0xff));
                    res %= 256;
                    outdata[headerLength + i] = (byte) (res);
                }
            } else {
                for (i = 0; i < data_len; i++) {
           	        outdata[headerLength + i] = data[i];
	           }
            }
           return outdata;
		} catch (Exception e) {
			
			return null;
		} 
    }
    
    /**
     * Stores the low byte first and then the high byte.
     */
    static byte[] shortToBytes(short number)
    {
     return new byte[] {(byte) (number & 0xFF),(byte) ((number >> 8) & 0xFF)};
    }
  
}
