/*
 * Callbacks that tell a listener whether copying assets finished or failed.
 */
package com.syviria.dreambook.model;

public interface CopyAssetsInterface {
	public void onFinishCopyAssets();
	public void onFailedCopyAssets();
}
