/*
 * Serializable result of a question bank: its name and ID, the linked book, a ranking list, the
 * current user's rank and accuracy, the number of people surpassed, and the questions. Nothing
 * here parses JSON, so every field is filled through setters. Both lists start as empty
 * ArrayLists, so their getters return a list unless a setter is given null.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**题库的创作+排名对象*/
public class ExamReactData implements Serializable {

	/**
	 * Uses the same value as ExamRecommend, ExamTest and GiveMXB, which are the shown classes that
	 * declare it.
	 */
	private static final long serialVersionUID = -10330003510086189L;
	private int qaId;
	private String name;
	private String bookGuid; // 对应书籍GUID
	/**
	 * ExamRecommend also implements Serializable, so a non-null book does not block serializing
	 * this object on its own.
	 */
	private ExamRecommend bookVo; // 书籍信息
	/**
	 * The setter replaces the list reference; the getter returns the live list, so additions go
	 * straight into this object.
	 */
	private List<QaRanking> rankingList = new ArrayList<QaRanking>();// 排行榜信息
	private int currentRankingSort;// 当前用户排名
	private List<Question> questionArray = new ArrayList<Question>(); // question结构数组
	private int accuracy;// 当前用户正确率
	private int surpassPersons; // 超过人数

	
	public int getAccuracy() {
		return accuracy;
	}

	public String getBookGuid() {
		return bookGuid;
	}

	public ExamRecommend getBookVo() {
		return bookVo;
	}

	public int getCurrentRankingSort() {
		return currentRankingSort;
	}

	public String getName() {
		return name;
	}

	public int getQaId() {
		return qaId;
	}

	public List<Question> getQuestionArray() {
		return questionArray;
	}

	public List<QaRanking> getRankingList() {
		return rankingList;
	}

	public int getSurpassPersons() {
		return surpassPersons;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public void setBookGuid(String bookGuid) {
		this.bookGuid = bookGuid;
	}

	public void setBookVo(ExamRecommend bookVo) {
		this.bookVo = bookVo;
	}

	public void setCurrentRankingSort(int currentRankingSort) {
		this.currentRankingSort = currentRankingSort;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQaId(int qaId) {
		this.qaId = qaId;
	}

	public void setQuestionArray(List<Question> questionArray) {
		this.questionArray = questionArray;
	}

	public void setRankingList(List<QaRanking> rankingList) {
		this.rankingList = rankingList;
	}

	public void setSurpassPersons(int surpassPersons) {
		this.surpassPersons = surpassPersons;
	}

}
