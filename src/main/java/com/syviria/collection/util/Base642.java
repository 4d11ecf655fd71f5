/*
 * Standard-alphabet Base64 codec. encodeTo packs each 3 input bytes into 4 characters, inserts a
 * CRLF after every 15 groups (60 characters), and pads a 1- or 2-byte tail with '='. decodeTo
 * reverses this one 4-character group at a time, using decodeChar to map each character back to
 * its 6-bit value.
 */
package com.syviria.collection.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base642 {

    static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Maps a character to its index in ALPHABET. '=' counts as 0 so padded groups still sum
     * correctly; any other character throws.
     */
    static int decodeChar(char c) {
        int v;
        if (c >= 'A' && c <= 'Z') {
            v = (c - 'A');
        } else if (c >= 'a' && c <= 'z') {
            v = (c - 'a') + 26;
        } else if (c >= '0' && c <= '9') {
            v = (c - '0') + 26 + 26;
        } else {
            switch (c) {
                case '+':
                    v = 62;
                    break;
                case '/':
                    v = 63;
                    break;
                case '=':
                    v = 0;
                    break;
                default:
                    throw new RuntimeException("unexpected code: " + c);
            }
        }

        return v;
    }


    /** Encodes a byte array into Base64 format.
     @param in An array containing the data bytes to be encoded.
     @return A String with the Base64 encoded data.
     */
    public static String encode(byte[] in) {
        // Encodes the whole array; an empty array yields an empty string.
        return encodeTo(in, 0, in.length, null).toString();
    }   // end encode


    public static StringBuffer encodeTo(byte[] in, int off, int len, StringBuffer out) {
        // The initial capacity is only a size hint; the buffer grows as needed.
        if (out == null) out = new StringBuffer(in.length * 3 / 2);
        int leftover = len - 3;
        int position = off;
        int maxRow = 0;
        while (position <= off + leftover) {
            // Packs three bytes big-endian into 24 bits. For example, "Man" (77, 97, 110) gives
            // 0x4D616E, which splits into indices 19, 22, 5, 46, giving "TWFu".
            int i = ((in[position] & 0xff) << 16) | ((in[position + 1] & 0xff) << 8) | (in[position + 2] & 0xff);

            out.append(ALPHABET[(i >> 18) & 0x3f]);
            out.append(ALPHABET[(i >> 12) & 0x3f]);
            out.append(ALPHABET[(i >> 6) & 0x3f]);
            out.append(ALPHABET[i & 0x3f]);

            position+=3;

            // maxRow counts groups on the current row. After the 15th group it resets and appends
            // CRLF, including when that group ends the input.
            if(maxRow >= 14){
                maxRow = 0;
                out.append("\r\n");
            } else {
                maxRow++;
            }
        }

        // Two bytes left: their 16 bits fill three characters, and one '=' pads the group.
        if (position == off + len - 2) {

            int i = ((in[position] & 0xff) << 16) | ((in[position + 1] & 0xff) << 8);

            out.append(ALPHABET[(i >> 18) & 0x3f]);
            out.append(ALPHABET[(i >> 12) & 0x3f]);
            out.append(ALPHABET[(i >> 6) & 0x3f]);
            out.append("=");
        } else if (position == off + len - 1) {

            // One byte left: its 8 bits give two characters, followed by "==".
            int i = ((in[position] & 0xff) << 16);

            out.append(ALPHABET[(i >> 18) & 0x3f]);
            out.append(ALPHABET[(i >> 12) & 0x3f]);
            out.append("==");
        }
        return out;
    }   // end encode

    public static void decodeTo(String s, OutputStream out) throws IOException {
        int len = s.length();

        int position = 0;
        for (boolean bail = false; !bail; ) {

            // Whitespace and control characters are skipped only between groups; each group must
            // be four consecutive characters.
            while (position < len && s.charAt(position) <= ' ') {
                position++;  // skip blanks
            }
            if (position == len) break;
            int base64value = decodeChar(s.charAt(position));
            base64value <<= 6;
            position++;

            base64value += decodeChar(s.charAt(position));
            base64value <<= 6;
            position++;

            base64value += decodeChar(s.charAt(position));
            base64value <<= 6;
            position++;

            base64value += decodeChar(s.charAt(position));
            position++;

            //
            //    base64value now contains three 8-bit bytes ...
            //
            out.write((base64value >> 16) & 0xff);

            // An '=' in third place means the group carried one byte; in fourth place, two bytes.
            // Either case ends decoding after this group.
            if (s.charAt(position - 2) == '=') {
                bail = true;
            } else {
                out.write((base64value >> 8) & 0xff);

                if (s.charAt(position - 1) == '=')
                    bail = true;
                else
                    out.write((base64value) & 0xff);
            }

        }
    }

    /** Do the base64 decoding.
     @param s is the String to be decoded.
     @return an byte[] array representing the decoded data bytes.
     **/

    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeTo(s, bos);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so decode declares no exceptions.
            throw new RuntimeException();
        }
        return bos.toByteArray();
    }
}
