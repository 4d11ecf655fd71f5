/*
 * Models one question with its ID, its content (a word and a picture), analysis text, answers, the
 * indexes a user has selected, and a count named MultiCount that starts at 1. parseItem builds a
 * Question from JSON, passing the content object to QuestionContent.parseItem and each answer
 * element to Answer.parseItem. The selection list and MultiCount are not read from JSON and are
 * left for callers to fill.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Serializable{
	
	private static final long serialVersionUID = -10330003510086189L;
	private int questionId;
	private QuestionContent questionContent;
	private String analysis;
	private List<Answer> answer;
	private List<Integer> selectedIndexArray;
	private int MultiCount = 1;
	
	
	/**
	 * Both lists start empty rather than null, so parseItem can append answers through getAnswer()
	 * and callers can add selections without a null check.
	 */
	public Question(){
		selectedIndexArray = new ArrayList<Integer>();
		answer = new ArrayList<Answer>();
		}
	
	
	
	public int getMultiCount() {
		return MultiCount;
	}



	public void setMultiCount(int multiCount) {
		MultiCount = multiCount;
	}



	public List<Integer> getSelectedIndexArray() {
		return selectedIndexArray;
	}



	public void setSelectedIndexArray(List<Integer> selectedIndexArray) {
		this.selectedIndexArray = selectedIndexArray;
	}



	public List<Answer> getAnswer() {
		return answer;
	}
	public String getAnalysis() {
		return analysis;
	}
	public QuestionContent getQuestionContent() {
		return questionContent;
	}
	public int getQuestionId() {
		return questionId;
	}
	public void setAnswer(List<Answer> answer) {
		this.answer = answer;
	}
	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}
	public void setQuestionContent(QuestionContent questionContent) {
		this.questionContent = questionContent;
	}
	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}
	
	
	
	public static class QuestionContent implements Serializable{
		private static final long serialVersionUID = -10330003510086189L;
		private String word;
		private String pic;
		public String getPic() {
			return pic;
		}
		public String getWord() {
			return word;
		}
		public void setPic(String pic) {
			this.pic = pic;
		}
		public void setWord(String word) {
			this.word = word;
		}
		
		
		/**
		 * The nested object is looked up by the given key. If it is missing or not an object,
		 * jsonObject is null, the has call throws, and the catch leads to an empty QuestionContent
		 * being returned rather than null.
		 */
		public static QuestionContent parseItem(JSONObject json,String questionContent){
			
			if(json == null){
				return null;
			}
			
			JSONObject jsonObject = json.optJSONObject(questionContent);
			
			QuestionContent model = new QuestionContent();
			
			try{
				
				if(jsonObject.has("pic")){
					model.setPic(JsonUtils.safeGetString(jsonObject, "pic"));
				}
				
				if(jsonObject.has("word")){
					model.setWord(JsonUtils.safeGetString(jsonObject, "word"));
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			
			return model;
			
		}
	}
	
	
	
	
	public static Question parseItem(JSONObject json){
		
		if(json == null){
			return null;
		}
		Question model = new Question();
		
		try{
			
			if(json.has("questionId")){
				model.setQuestionId(JsonUtils.safeGetInt(json, "questionId"));
			}
			
			if(json.has("questionContent")){
				model.setQuestionContent(QuestionContent.parseItem(json, "questionContent"));
			}
			
			if(json.has("analysis")){
				model.setAnalysis(JsonUtils.safeGetString(json, "analysis"));
			}
			
			// If "answer" is absent or not an array, jsonArray is null and the loop throws into
			// the catch. The question is then returned with its earlier fields set and an empty
			// answer list.
			JSONArray jsonArray = json.optJSONArray("answer");
			for(int i = 0;i < jsonArray.length();i++){
				
				Answer answer = Answer.parseItem(jsonArray.optJSONObject(i));
				// Each result is appended as returned, with no null check.
				model.getAnswer().add(answer);
				
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return model;
	}
	

}
