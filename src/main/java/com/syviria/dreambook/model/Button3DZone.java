/*
 * Adds nothing to Button3D; it differs only in its type.
 */
package com.syviria.dreambook.model;

public class Button3DZone extends Button3D {

	public Button3DZone() {
	}
}
