package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Config: scanner setting names for ImageScanner.setConfig.
 */
public class Config {

    /** Scan every n-th pixel column. */
    public static final int X_DENSITY = 0x100;
    /** Scan every n-th pixel row. */
    public static final int Y_DENSITY = 0x101;
}
