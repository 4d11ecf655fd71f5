package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer of a course test: text, or an image when imgPath is set.
 */
public class Option implements Parcelable {

	private int id;
	private String answer;
	private String imgPath;
	private boolean correct;

	public Option() {
	}

	protected Option(Parcel in) {
		id = in.readInt();
		answer = in.readString();
		imgPath = in.readString();
		correct = in.readByte() != 0;
	}

	public static final Creator<Option> CREATOR = new Creator<Option>() {
		@Override
		public Option createFromParcel(Parcel in) {
			return new Option(in);
		}

		@Override
		public Option[] newArray(int size) {
			return new Option[size];
		}
	};

	public int getId() {
		return id;
	}

	public String getAnswer() {
		return answer;
	}

	public String getImgPath() {
		return imgPath;
	}

	public boolean isCorrect() {
		return correct;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(answer);
		dest.writeString(imgPath);
		dest.writeByte((byte) (correct ? 1 : 0));
	}
}
