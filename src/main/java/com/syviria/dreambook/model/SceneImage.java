/*
 * Action that, when triggered on a BaseARActivity context, passes its action ID to the activity as
 * the panorama path and then switches to the online fragment. The audio and image IDs are used
 * only in print's log line.
 */
package com.syviria.dreambook.model;

import android.util.Log;

import com.syviria.dreambook.activity.BaseARActivity;

public class SceneImage extends BaseAction {

	private String mAudioID = "";
	private String mImageID = "";
	
	private Audio mAudio = null;
	private Image2D mImage = null;

	private String mActionID = null;
	public String getActionID() {
		return mActionID;
	}

	@Override
	public void noResponseEvent() {
		super.noResponseEvent();
	}

	@Override
	public void print() {
		super.print();
		Log.v("DreamBook", "mAudioID:" + mAudioID + "|mImageID:" + mImageID);
		
		
	}

	@Override
	public void responseEvent() {
		super.responseEvent();
		
		// Other context types get only the base response.
		if (mContext instanceof BaseARActivity) {
			((BaseARActivity) mContext).setPanoramaPath(mActionID);
			((BaseARActivity) mContext).goOnlineFragment();
		}
		
	}

	public void setActionID(String actionID) {
		this.mActionID = actionID;
	}
	public void setAudioID(String audioID) {
		this.mAudioID = audioID;
	}

	public void setImageID(String imageID) {
		this.mImageID = imageID;
	}
	
}
