/*
 * Holds one outbound-link click event in link_click_table through ActiveAndroid. The event records
 * the time, the link and its type, the action, the user, the module and entity it came from, and
 * the city, province and IP stored with it. Only the default constructor exists, so callers set
 * each field and then save through the inherited Model methods.
 */
package com.syviria.collection.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 外链点击数据收集
 */
@Table(name = "link_click_table")
public class LinkEntity extends Model {
    /**
     * The creation time is a string, stored unparsed in whatever format the caller supplies.
     */
    @Column(name = "createTime")
    private String createTime;
    /**
     * 外链名称
     */
    @Column(name = "linkName")
    private String linkName;
    /**
     * 外部链接类型
     */
    @Column(name = "linkType")
    private int linkType;
    /**
     * Action type and module entity id are bare ints with no constants in this class; any value
     * that is never set is stored as 0.
     */
    @Column(name = "actionType")
    private int actionType;
    /**
     * 用户id
     */
    @Column(name = "userId")
    private int userId;
    @Column(name = "moduleEntityId")
    private int moduleEntityId;
    /**
     * 模块类型
     */
    @Column(name = "moduleType")
    private int moduleType;
    /**
     * City, province and IP are free-text strings, stored as given and left null when they are
     * never set.
     */
    @Column(name = "city")
    private String city;
    @Column(name = "province")
    private String province;
    @Column(name = "ip")
    private String ip;

    public int getActionType() {
        return actionType;
    }

    public String getCity() {
        return city;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getIp() {
        return ip;
    }

    public String getLinkName() {
        return linkName;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getModuleEntityId() {
        return moduleEntityId;
    }

    public int getModuleType() {
        return moduleType;
    }

    public String getProvince() {
        return province;
    }

    public int getUserId() {
        return userId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public void setModuleEntityId(int moduleEntityId) {
        this.moduleEntityId = moduleEntityId;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
