package com.syviria.dreambook.model;

/**
 * A point or scale in page space. Markers place buttons with x across the page and z down it.
 */
public class Vector3D {

	private float mX = 0.0f;
	private float mY = 0.0f;
	private float mZ = 0.0f;

	public Vector3D(float x, float y, float z) {
		super();
		this.mX = x;
		this.mY = y;
		this.mZ = z;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public float getZ() {
		return mZ;
	}

	public void setX(float x) {
		this.mX = x;
	}

	public void setY(float y) {
		this.mY = y;
	}

	public void setZ(float z) {
		this.mZ = z;
	}

	@Override
	public String toString() {
		return "(" + mX + "," + mY + "," + mZ + ")";
	}
}
