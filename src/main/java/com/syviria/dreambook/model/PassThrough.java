package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**闯关结果：排名、参与人数和作答的题目*/
public class PassThrough implements Serializable {

	private static final long serialVersionUID = -10330003510086189L;
	private int position; //用户排名
	private int userNum; //参与人数
	private List<Question> questionArray = new ArrayList<Question>(); //作答的题目

	/**
	 * Returns null only for a null response. Missing keys keep their defaults.
	 */
	public static PassThrough parseItem(JSONObject response) {
		if (response == null) {
			return null;
		}
		PassThrough param = new PassThrough();
		if (response.has("position")) {
			param.position = JsonUtils.safeGetInt(response, "position");
		}
		if (response.has("userNum")) {
			param.userNum = JsonUtils.safeGetInt(response, "userNum");
		}
		return param;
	}

	public void setQuestionArray(List<Question> questionArray) {
		this.questionArray = questionArray;
	}
}
