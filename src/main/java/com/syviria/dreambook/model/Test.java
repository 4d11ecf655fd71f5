package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One course test question with its options. type 0 has text options, 1 image options.
 * selectId is the chosen option's id, -1 while nothing is chosen.
 */
public class Test implements Parcelable {

	private int id;
	private int bookId;
	private int chapterId;
	private int sectionId;
	private String question;
	private int type;
	private int selectId = -1;
	private boolean answerRight;
	private List<Option> options = new ArrayList<Option>();

	public Test() {
	}

	protected Test(Parcel in) {
		id = in.readInt();
		bookId = in.readInt();
		chapterId = in.readInt();
		sectionId = in.readInt();
		question = in.readString();
		type = in.readInt();
		selectId = in.readInt();
		answerRight = in.readByte() != 0;
		options = in.createTypedArrayList(Option.CREATOR);
	}

	public static final Creator<Test> CREATOR = new Creator<Test>() {
		@Override
		public Test createFromParcel(Parcel in) {
			return new Test(in);
		}

		@Override
		public Test[] newArray(int size) {
			return new Test[size];
		}
	};

	public void addOption(Option option) {
		options.add(option);
	}

	/**
	 * The live list, so shuffling it reorders the options shown.
	 */
	public List<Option> getOptions() {
		return options;
	}

	public int getBookId() {
		return bookId;
	}

	public int getChapterId() {
		return chapterId;
	}

	public int getSectionId() {
		return sectionId;
	}

	public String getQuestion() {
		return question;
	}

	public int getType() {
		return type;
	}

	public int getSelectId() {
		return selectId;
	}

	public boolean isAnswerRight() {
		return answerRight;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSelectId(int selectId) {
		this.selectId = selectId;
	}

	public void setAnswerRight(boolean answerRight) {
		this.answerRight = answerRight;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(bookId);
		dest.writeInt(chapterId);
		dest.writeInt(sectionId);
		dest.writeString(question);
		dest.writeInt(type);
		dest.writeInt(selectId);
		dest.writeByte((byte) (answerRight ? 1 : 0));
		dest.writeTypedList(options);
	}
}
