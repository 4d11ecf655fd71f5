/*
 * A serializable holder of three int fields with plain getters and setters, all starting at 0. No
 * serialVersionUID is declared, so changing the fields changes the stored form.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

public class Mxbz implements Serializable{
    private int mxz;
    private int mxb;
    private int id;

    public int getId() {
        return id;
    }

    public int getMxb() {
        return mxb;
    }

    public int getMxz() {
        return mxz;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMxb(int mxb) {
        this.mxb = mxb;
    }

    public void setMxz(int mxz) {
        this.mxz = mxz;
    }
}
