/*
 * Declares the native entry point that receives camera image bytes for a texture.
 */
package com.syviria.mclswig;

public class mclJNI {
	public static final native void mclTransferCamImg(int textureID, int w, int h, int format, byte[] rgb);
}
