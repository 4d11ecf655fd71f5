package com.syviria.dreambook.model;

/**
 * A grade (or an age or gender choice shown in the same picker). Two grades are equal when their
 * names are, so a list can be searched with indexOf for the text currently shown.
 */
public class Grade {

	private int mGradeID;
	private String mGradeName;

	public Grade() {
		super();
	}

	public Grade(int gradeID, String gradeName) {
		super();
		this.mGradeID = gradeID;
		this.mGradeName = gradeName;
	}

	public int getGradeID() {
		return mGradeID;
	}

	public String getGradeName() {
		return mGradeName;
	}

	public void setGradeID(int gradeID) {
		this.mGradeID = gradeID;
	}

	public void setGradeName(String gradeName) {
		this.mGradeName = gradeName;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Grade)) {
			return false;
		}
		String name = ((Grade) object).getGradeName();
		return mGradeName == null ? name == null : mGradeName.equals(name);
	}

	@Override
	public int hashCode() {
		return mGradeName == null ? 0 : mGradeName.hashCode();
	}
}
