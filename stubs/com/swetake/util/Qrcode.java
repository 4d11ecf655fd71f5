package com.swetake.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for swetake's Qrcode (QR code encoder), computed with zxing's encoder.
 */
public class Qrcode {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private char errorCorrect = 'M';
    private int version;

    /** 'L', 'M', 'Q' or 'H'. */
    public void setQrcodeErrorCorrect(char errorCorrect) {
        this.errorCorrect = errorCorrect;
    }

    /**
     * 'B' (8-bit bytes), 'A' or 'N'. zxing picks the mode from the data itself: bytes that are all
     * digits or alphanumerics are packed in the tighter mode, which reads back the same.
     */
    public void setQrcodeEncodeMode(char encodeMode) {
    }

    /** 1 to 40; 0 picks the smallest version that holds the data. */
    public void setQrcodeVersion(int version) {
        this.version = version;
    }

    /**
     * The modules of the QR code of data, as [x][y], true for dark; an empty matrix when the data
     * does not fit the version.
     */
    public boolean[][] calQrcode(byte[] data) {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, LATIN1.name());
        if (version > 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        ByteMatrix matrix;
        try {
            matrix = Encoder.encode(new String(data, LATIN1), level(), hints).getMatrix();
        } catch (WriterException e) {
            return new boolean[0][0];
        }
        boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                modules[x][y] = matrix.get(x, y) == 1;
            }
        }
        return modules;
    }

    private ErrorCorrectionLevel level() {
        switch (errorCorrect) {
            case 'L':
                return ErrorCorrectionLevel.L;
            case 'Q':
                return ErrorCorrectionLevel.Q;
            case 'H':
                return ErrorCorrectionLevel.H;
            default:
                return ErrorCorrectionLevel.M;
        }
    }
}
