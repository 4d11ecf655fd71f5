/*
 * Mutable width-height pair; a zero Width or Height means no preview size fit.
 */
package com.syviria.mcl;

public final class mclSize {
    public int Width = 0;
    public int Height = 0;

    public mclSize() {
    }

    public mclSize(int W, int H) {
        Width = W;
        Height = H;
    }

    public void Set(int W, int H) {
        Width = W;
        Height = H;
    }
}
