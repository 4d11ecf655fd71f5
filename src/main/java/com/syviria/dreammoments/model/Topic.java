/*
 * Models a discussion topic as a Serializable bean, with its counters, creator, recommend marker
 * and optional bound book or zone content. Two topics count as equal when their names match, and
 * hashCode hashes the name to agree with that, so sets and maps key topics by name alone. toString
 * renders JSON through fastjson.
 */
package com.syviria.dreammoments.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class Topic implements Serializable {
	private int id; //话题id id
	private String description; //话题描述
	private String name; // 话题名称
	private String pic; // 话题图片地址
	private String searchPic; // 话题图片搜索会用到图片
	private int participateUserNum; // 话题参与人数
	private int creatorId; // 话题创建者id
	private long createTime; // 话题创建时间戳
	private int publishDynamicNum; // 发布动态数
	private BindTopicContent bindTopicContent; //热门话题 所包含的活动 书 和 专区的 ID 名称 封面
	private int isRecommend;    //是否是推荐的话题 0:不是 1:推荐, 默认为0
	private String str; //话题的文本搜索向导

	public Topic() {
	}

	/**
	 * Builds a topic holding only a name, which is enough for equals and hashCode, for example
	 * when checking whether a list contains a topic.
	 */
	public Topic(String name) {
		this.name = name;
	}

	public Topic(String pic, String name, int participateUserNum) {
		super();
		this.pic = pic;
		this.name = name;
		this.participateUserNum = participateUserNum;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Topic) {
			Topic topic = (Topic) o;
			return topic.getName().equals(name);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, and equal names give equal hashes, as the name-only equals
		// needs.
		return name == null ? 0 : name.hashCode();
	}

	public BindTopicContent getBindTopicContent() {
		return bindTopicContent;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public int getIsRecommend() {
		return isRecommend;
	}

	public String getName() {
		return name;
	}

	public int getParticipateUserNum() {
		return participateUserNum;
	}

	public String getPic() {
		return pic;
	}

	public int getPublishDynamicNum() {
		return publishDynamicNum;
	}

	public String getSearchPic() {
		return searchPic;
	}

	public String getStr() {
		return str;
	}

	public void setBindTopicContent(BindTopicContent bindTopicContent) {
		this.bindTopicContent = bindTopicContent;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsRecommend(int isRecommend) {
		this.isRecommend = isRecommend;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParticipateUserNum(int participateUserNum) {
		this.participateUserNum = participateUserNum;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setPublishDynamicNum(int publishDynamicNum) {
		this.publishDynamicNum = publishDynamicNum;
	}

	public void setSearchPic(String searchPic) {
		this.searchPic = searchPic;
	}

	public void setStr(String str) {
		this.str = str;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
