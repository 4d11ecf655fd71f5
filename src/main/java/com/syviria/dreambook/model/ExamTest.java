/*
 * A question bank summary built from a server JSON object by parseItem. The nested recommended
 * book is handed to ExamRecommend.parseItem, and each questionList element goes to
 * Question.parseItem. The fields are read in a fixed order inside one try block, so one failure
 * leaves all later fields at their defaults.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**题库模型*/
public class ExamTest implements Serializable {

	private static final long serialVersionUID = -10330003510086189L;
	private int accuracy; //我的正确率
	private String coverUrl; //封面
	private int qaId; //讲题编号
	private String qaName;//讲题名称
	/**
	 * Kept as an int flag exactly as it comes from the JSON.
	 */
	private int isPartIn; //是否参与此讲题
	private int position; //用户排名
	private int userNum; //参与人数
	private ExamRecommend recommendBook; //推荐书籍
	/**
	 * Starts empty, and parseItem appends to it in array order.
	 */
	private List<Question> questionList = new ArrayList<Question>(); //题目列表
	
	
	/**
	 * Returns null only for a null response; otherwise it returns an object even if parsing stops
	 * part-way.
	 */
	public static ExamTest parseItem(JSONObject response) {
		ExamTest param = null;
		if (response == null)
			return param;
		// 从返回的response解析成实体
		try {
			param = new ExamTest();
			if (response.has("accuracy")) {
				// Accuracy is read as a string and then parsed. "85" gives 85, but "85.5" throws
				// NumberFormatException, which the catch below absorbs, so coverUrl and every
				// later field stay unset.
				param.setAccuracy(Integer.parseInt(JsonUtils.safeGetString(response, "accuracy")));
			}
			if (response.has("coverUrl")) {
				param.setCoverUrl(JsonUtils.safeGetString(response, "coverUrl"));
			}
			if (response.has("isPartIn")) {
				param.setIsPartIn(JsonUtils.safeGetInt(response, "isPartIn"));
			}
			if (response.has("name")) {
				param.setQaName(JsonUtils.safeGetString(response, "name"));
			}
			if (response.has("position")) {
				param.setPosition(JsonUtils.safeGetInt(response, "position"));
			}
			if (response.has("qaId")) {
				param.setQaId(JsonUtils.safeGetInt(response, "qaId"));
			}
			if (response.has("userNum")) {
				param.setUserNum(JsonUtils.safeGetInt(response, "userNum"));
			}
			if (response.has("recommendBook")) {
				// Passes the whole response with the key, because ExamRecommend.parseItem looks up
				// the nested object itself.
				param.setRecommendBook(ExamRecommend.parseItem(response,"recommendBook"));
			}
		    // optJSONArray gives null when the key is missing or not an array, and the loop guard
		    // then adds no questions.
		    JSONArray array = response.optJSONArray("questionList");
		    for(int i=0;array != null && i<array.length();i++){
		    	// optJSONObject gives null for an element that is not an object, and whatever
		    	// Question.parseItem returns is appended unchecked.
		    	Question question = Question.parseItem(array.optJSONObject(i));
		    	param.getQuestionList().add(question);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param;
	}
	
	

	public int getAccuracy() {
		return accuracy;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public int getIsPartIn() {
		return isPartIn;
	}

	public int getPosition() {
		return position;
	}

	public int getQaId() {
		return qaId;
	}

	public String getQaName() {
		return qaName;
	}

	public List<Question> getQuestionList() {
		return questionList;
	}

	public ExamRecommend getRecommendBook() {
		return recommendBook;
	}

	public int getUserNum() {
		return userNum;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setIsPartIn(int isPartIn) {
		this.isPartIn = isPartIn;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setQaId(int qaId) {
		this.qaId = qaId;
	}

	public void setQaName(String qaName) {
		this.qaName = qaName;
	}

	public void setQuestionList(List<Question> questionList) {
		this.questionList = questionList;
	}

	public void setRecommendBook(ExamRecommend recommendBook) {
		this.recommendBook = recommendBook;
	}

	public void setUserNum(int userNum) {
		this.userNum = userNum;
	}

	
	
	
}
