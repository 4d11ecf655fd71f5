/*
 * Serializable label with a name, a numeric id and a color string, plus separate alpha, red, green
 * and blue int fields and a selection value. The class never converts between the color string and
 * the channel fields, so each must be set on its own.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

public class ChildLabel implements Serializable{
    /**
     * 标签名称
     */
    private String attentionName;

    /**
     * 标签ID
     */
    private int attentionId;

    /**
     * 标签颜色
     */
    private String attentionColor;

    /**
     * Independent of attentionColor; they stay 0 until their setters run.
     */
    private int aRgb;
    private int rRgb;
    private int gRgb;
    private int bRgb;
    
    /**
     * Starts at 0; since it is an int, callers decide which values count as selected.
     */
    private int selected=0;

    public String getAttentionColor() {
        return attentionColor;
    }

    public int getAttentionId() {
        return attentionId;
    }

    public String getAttentionName() {
        return attentionName;
    }

    public int getSelected() {
        return selected;
    }

    public int getaRgb() {
        return aRgb;
    }

    public int getbRgb() {
        return bRgb;
    }

    public int getgRgb() {
        return gRgb;
    }

    public int getrRgb() {
        return rRgb;
    }

    public void setAttentionColor(String attentionColor) {
        this.attentionColor = attentionColor;
    }

    public void setAttentionId(int attentionId) {
        this.attentionId = attentionId;
    }

    public void setAttentionName(String attentionName) {
        this.attentionName = attentionName;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setaRgb(int aRgb) {
        this.aRgb = aRgb;
    }

    public void setbRgb(int bRgb) {
        this.bRgb = bRgb;
    }

    public void setgRgb(int gRgb) {
        this.gRgb = gRgb;
    }

    public void setrRgb(int rRgb) {
        this.rRgb = rRgb;
    }
}
