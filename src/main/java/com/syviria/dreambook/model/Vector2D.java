package com.syviria.dreambook.model;

public class Vector2D {

	private float mX = 0.0f;
	private float mY = 0.0f;

	public Vector2D(float x, float y) {
		super();
		this.mX = x;
		this.mY = y;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	@Override
	public String toString() {
		return "(" + mX + "," + mY + ")";
	}
}
