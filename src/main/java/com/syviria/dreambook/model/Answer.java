/*
 * Models one answer option of a quiz question, parsed from JSON: an id, a correct value stored as
 * an int, and content holding pic and word strings. isChoose and isMultiselect start false and are
 * never set by parsing. Parsing reads only the keys that are present, so a missing key leaves its
 * field at 0 or null.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Answer implements Serializable{
	private static final long serialVersionUID = -10330003510086189L;
	private int answerId;
	private int correct;

	private boolean isChoose = false;
	private boolean isMultiselect = false;

	public AnswerContent getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(AnswerContent answerContent) {
		this.answerContent = answerContent;
	}

	public int getAnswerId() {
		return answerId;
	}

	public void setAnswerId(int answerId) {
		this.answerId = answerId;
	}

	public int getCorrect() {
		return correct;
	}

	public void setCorrect(int correct) {
		this.correct = correct;
	}

	public boolean isChoose() {
		return isChoose;
	}

	public void setChoose(boolean isChoose) {
		this.isChoose = isChoose;
	}

	public boolean isMultiselect() {
		return isMultiselect;
	}

	public void setMultiselect(boolean isMultiselect) {
		this.isMultiselect = isMultiselect;
	}

	private AnswerContent answerContent;

	public static class AnswerContent implements Serializable{
		private static final long serialVersionUID = -10330003510086189L;
		private String pic;
		private String word;

		/**
		 * Returns null only when jsonObject is null; otherwise it copies whichever of pic and word
		 * the nested object under key holds. If key holds no object, the exception from the lookup
		 * is caught and printed, and an AnswerContent with both fields null is returned.
		 */
		public static AnswerContent parseItem(final JSONObject jsonObject, String key) {
			AnswerContent answerContent = null;
			if (jsonObject == null) {
				return answerContent;
			} else {
				JSONObject data=jsonObject.optJSONObject(key);
				answerContent = new AnswerContent();
				try {
					if (data.has("pic")) {
						String pic = JsonUtils.safeGetString(data,"pic");
						answerContent.setPic(pic);
					}
					if (data.has("word")) {
						String word = JsonUtils.safeGetString(data,"word");
						answerContent.setWord(word);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return answerContent;
		}

		public String getPic() {
			return pic;
		}

		public void setPic(String pic) {
			this.pic = pic;
		}

		public String getWord() {
			return word;
		}

		public void setWord(String word) {
			this.word = word;
		}
	}
	/**
	 * Returns null for a null object. An exception while reading fields is printed and swallowed,
	 * so the returned Answer keeps whatever fields were set before the failure.
	 */
	public static Answer parseItem(final JSONObject jsonObject) {
		Answer answer = null;
		if (jsonObject != null) {
			answer = new Answer();
			try {
				if (jsonObject.has("answerId")) {
					answer.setAnswerId(JsonUtils.safeGetInt(jsonObject,"answerId"));
				}
				if (jsonObject.has("correct")) {
					answer.setCorrect(JsonUtils.safeGetInt(jsonObject,"correct"));
				}
				if(jsonObject.has("answerContent")){
					// Passes the parent object and key rather than the nested object, because
					// AnswerContent.parseItem does the nested lookup itself.
					AnswerContent answerContent=AnswerContent.parseItem(jsonObject,"answerContent");
					answer.setAnswerContent(answerContent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer;
	}

}
