/*
 * Passes a camera image buffer and its texture details straight to the native mclJNI call.
 */
package com.syviria.mclswig;

public class mcl {
    public static void mclTransferCamImg(int textureID, int w, int h, int format, byte[] rgb) {
    	mclJNI.mclTransferCamImg(textureID, w, h, format, rgb);
    }
}
