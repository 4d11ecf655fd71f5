package com.syviria.dreambook.model;

import java.util.List;

/**
 * 一级标签：名称、图标、颜色和它的二级标签。
 */
public class ParentLabel {
    /**
     * 标签名称
     */
    private String parentAttentionName;

    /**
     * 标签图标
     */
    private String parentAttentionIcon;

    /**
     * Colour channels, -1 until the label's colour is set (a label without one).
     */
    private int aRgb = -1;
    private int rRgb = -1;
    private int gRgb = -1;
    private int bRgb = -1;

    private List<ChildLabel> childLabelList;

    public String getParentAttentionName() {
        return parentAttentionName;
    }

    public void setParentAttentionName(String parentAttentionName) {
        this.parentAttentionName = parentAttentionName;
    }

    public String getParentAttentionIcon() {
        return parentAttentionIcon;
    }

    public void setParentAttentionIcon(String parentAttentionIcon) {
        this.parentAttentionIcon = parentAttentionIcon;
    }

    public void setaRgb(int aRgb) {
        this.aRgb = aRgb;
    }

    public int getrRgb() {
        return rRgb;
    }

    public void setrRgb(int rRgb) {
        this.rRgb = rRgb;
    }

    public int getgRgb() {
        return gRgb;
    }

    public void setgRgb(int gRgb) {
        this.gRgb = gRgb;
    }

    public int getbRgb() {
        return bRgb;
    }

    public void setbRgb(int bRgb) {
        this.bRgb = bRgb;
    }

    public List<ChildLabel> getChildLabelList() {
        return childLabelList;
    }

    public void setChildLabelList(List<ChildLabel> childLabelList) {
        this.childLabelList = childLabelList;
    }
}
