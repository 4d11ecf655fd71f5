package com.syviria.dreammoments.util;

/**
 * Measures text in full-width characters: a CJK or other wide character counts 1, an ASCII or
 * Latin-1 character counts 0.5.
 */
public class TextWidthUtil {

    public static double getTextWidth(String text) {
        double width = 0;
        if (text == null) {
            return width;
        }
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) > 0xFF ? 1.0 : 0.5;
        }
        return width;
    }
}
