package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Symbol: one decoded barcode, its type and its text.
 */
public class Symbol {

    public static final int ISBN10 = 10;
    public static final int EAN13 = 13;
    public static final int ISBN13 = 14;
    public static final int QRCODE = 64;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
