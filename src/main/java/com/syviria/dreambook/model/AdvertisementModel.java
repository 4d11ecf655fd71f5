/*
 * Serializable record of one advertisement entry: ids and names, banner and link addresses, and
 * the book, channel, category, module, topic, zone and template it refers to, plus a type key and
 * value. Every field is a plain value stored without checks. No serialVersionUID is declared, so
 * Java derives one from the class's shape, and adding or removing fields makes copies serialized
 * earlier unreadable.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

public class AdvertisementModel implements Serializable {
    /**
     * adId and id are separate fields; each accessor reads or writes only its own field.
     */
    private int adId;               //编号id
    private String bannerUrl;
    private String bookAuthor;
    private String bookGuid;
    private String bookName;
    private int bookType;               //书本类型
    private int channelParam;           //频道参数
    private String channelSearch;       //频道搜索词
    private int channelType;
    /**
     * class1, class2 and class3 each pair an int id with a String name; nothing keeps an id
     * matched with its name.
     */
    private int class1Id;
    private String class1Name;
    private int class2Id;
    private String class2Name;
    private int class3Id;
    private String class3Name;
    private String homePageName;
    private int homePageTempId;
    private int id;
    private int moduleId;               //模块ID
    private String moduleName;          //模块名称
    private String name;                //广告名称
    private int publishId;              //出版社id
    private int qaId;
    private String qaName;
    private int region;                 //地区
    private String search;
    private int tempId;                 //模版id
    private String tempName;            //模版名称
    private int topicId;                //专题id
    private String topicName;           //专题名称
    /**
     * typeKey and typeValue are set together only by the four-argument constructor, and separately
     * everywhere else.
     */
    private int typeKey;                //类型键
    private String typeValue;
    private String url;                 //网址
    private int zoneId;
    private String zoneName;

    /**
     * Leaves every int at 0 and every String null, so an unset id cannot be told apart from a real
     * 0.
     */
    public AdvertisementModel() {
    }

    /**
     * Builds a minimal entry from a name, banner and type pair; every other field stays at its
     * default.
     */
    public AdvertisementModel(String name, String bannerUrl, int typeKey, String typeValue) {
        this.name = name;
        this.bannerUrl = bannerUrl;
        this.typeKey = typeKey;
        this.typeValue = typeValue;
    }

    /**
     * @return 编号id
     */
    public int getAdId() {
        // Getters return stored values directly; any String may be null if it was never set.
        return adId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBookGuid() {
        return bookGuid;
    }

    public String getBookName() {
        return bookName;
    }

    /**
     * @return 书本类型
     */
    public int getBookType() {
        return bookType;
    }

    /**
     * @return 频道参数
     */
    public int getChannelParam() {
        return channelParam;
    }

    /**
     * @return 频道搜索词
     */
    public String getChannelSearch() {
        return channelSearch;
    }

    public int getChannelType() {
        return channelType;
    }

    public int getClass1Id() {
        return class1Id;
    }

    public String getClass1Name() {
        return class1Name;
    }

    public int getClass2Id() {
        return class2Id;
    }

    public String getClass2Name() {
        return class2Name;
    }

    public int getClass3Id() {
        return class3Id;
    }

    public String getClass3Name() {
        return class3Name;
    }

    public int getHomePageTempId() {
        return homePageTempId;
    }

    public int getId() {
        return id;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getName() {
        return name;
    }

    public int getQaId() {
        return qaId;
    }

    public String getQaName() {
        return qaName;
    }

    public int getRegion() {
        return region;
    }

    public String getSearch() {
        return search;
    }

    public int getTempId() {
        return tempId;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    /**
     * @return 类型键
     */
    public int getTypeKey() {
        return typeKey;
    }

    public String getTypeValue() {
        return typeValue;
    }

    /**
     * @return 网址
     */
    public String getUrl() {
        return url;
    }

    public int getZoneId() {
        return zoneId;
    }

    /**
     * Setters store values as given, with no trimming, range checks or null checks.
     */
    public void setAdId(int adId) {
        this.adId = adId;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookGuid(String bookGuid) {
        this.bookGuid = bookGuid;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    public void setChannelParam(int channelParam) {
        this.channelParam = channelParam;
    }

    public void setChannelSearch(String channelSearch) {
        this.channelSearch = channelSearch;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setClass1Id(int class1Id) {
        this.class1Id = class1Id;
    }

    public void setClass1Name(String class1Name) {
        this.class1Name = class1Name;
    }

    public void setClass2Id(int class2Id) {
        this.class2Id = class2Id;
    }

    public void setClass2Name(String class2Name) {
        this.class2Name = class2Name;
    }

    public void setClass3Id(int class3Id) {
        this.class3Id = class3Id;
    }

    public void setClass3Name(String class3Name) {
        this.class3Name = class3Name;
    }

    public void setHomePageName(String homePageName) {
        this.homePageName = homePageName;
    }

    public void setHomePageTempId(int homePageTempId) {
        this.homePageTempId = homePageTempId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublishId(int publishId) {
        this.publishId = publishId;
    }

    public void setQaId(int qaId) {
        this.qaId = qaId;
    }

    public void setQaName(String qaName) {
        this.qaName = qaName;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setTypeKey(int typeKey) {
        this.typeKey = typeKey;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    /**
     * url is stored apart from bannerUrl; setting one does not change the other.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
