/*
 * Controls a hint overlay view: the constructor stores the context, bitmap, hint type and show
 * flag, then bindViews wires the click listeners, picks a description background for the hint type
 * and shows or hides the back button and balloon. Whether the whole overlay appears depends on a
 * per-book preference read through AppUtil, which is written back as false as soon as it is read
 * as true. When the back controls are shown, a Timer hides only the balloon after five seconds on
 * the UI thread. hide and setControlsVisible(false) cancel that timer, and setHintType repeats the
 * binding steps on the existing view.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.AppUtil;

import java.util.Timer;
import java.util.TimerTask;

public class HintOverlayController implements View.OnClickListener{
	private Context context=null;
	private MXRConstant.HINT_TYPE hintType = MXRConstant.HINT_TYPE.HAND_DRAW_BOOK;
	private boolean showHint = true;
	private View hintView=null;
	private View backBalloonView=null;
	private View backButton=null;
	private ImageView contentImage=null;
	private Bitmap contentBitmap=null;
	private LinearLayout descriptionLayout=null;
	private Timer hideTimer = null;
	/**
	 * Delay in milliseconds before the balloon is hidden; it restarts each time the back controls
	 * are shown.
	 */
	private final int hideDelayMs=5000;


	public HintOverlayController(Context context, Bitmap contentBitmap, View view, MXRConstant.HINT_TYPE hint_type, boolean showHint) {
		this.context=context;
		this.hintView=view;
		this.hintType = hint_type;
		this.showHint = showHint;
		this.contentBitmap=contentBitmap;
		// The fields must be assigned before this call, because bindViews reads hintType, showHint
		// and contentBitmap.
		bindViews(view);
	}
	
	private void bindViews(View view){
		// Reading the preference here consumes it, so a second controller built for the same book
		// starts hidden.
		refreshVisibility();
		hintView.setOnClickListener(this);
		
		descriptionLayout=((LinearLayout) view.findViewById(R.id.ll_pic_desc));
		contentImage=((ImageView) view.findViewById(R.id.iv_content));
		
		// Hand-draw and 4D books share one description background; any other enum value leaves the
		// background and image as they were.
		switch(hintType){
		case HAND_DRAW_BOOK:
		case FOUR_D_BOOK:
			descriptionLayout.setBackgroundResource(R.drawable.handraw_description);
			contentImage.setImageBitmap(contentBitmap);
			break;
		case PUZZLE_BOOK:
			descriptionLayout.setBackgroundResource(R.drawable.puzzle_description);
			contentImage.setImageBitmap(contentBitmap);
			break;
		}
		
		// The close and back buttons share this object's onClick, which tells them apart by view
		// id.
		view.findViewById(R.id.btn_close).setOnClickListener(this);
		
		backButton=view.findViewById(R.id.iv_back);
		backButton.setOnClickListener(this);
		backBalloonView = view.findViewById(R.id.tv_back_balloon);
		// This uses the constructor's showHint field, not the stored preference, so the back
		// controls can be hidden while the overlay itself is visible.
		if(!showHint){
			backBalloonView.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
		}else{
			backBalloonView.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			// The timer only hides the balloon; the back button stays visible.
			scheduleAutoHide();
		}
	}

	// Shows the hint only once per book, then clears the stored flag
	private void refreshVisibility()
	{
		// If the context is not a BaseARActivity, the preference is read and written under an
		// empty guid.
		String bookGuid = "";
		if (context instanceof BaseARActivity) {
			bookGuid = ((BaseARActivity) context).getBookGuid();
		}
		// This local variable shadows the field, so only the stored preference decides the
		// overlay's visibility here.
		boolean showHint = AppUtil.getInstance().getHandDrawPref(context, bookGuid);
		if(showHint)
		{
			AppUtil.getInstance().saveHandDrawPref(context, bookGuid, false);
			hintView.setVisibility(View.VISIBLE);
		}
		else
		{
			hintView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The activity's online head is shown or hidden together with the back controls.
	 */
	private void applyHeadVisibility(boolean isTrackingHead)
	{
		if(context instanceof BaseARActivity)	
		{
			((BaseARActivity)context).setOnLineHeadVisible(isTrackingHead);
		}
		
		setControlsVisible(isTrackingHead);
	}
	
	@Override
	public void onClick(View view) {
		if(null==view)
		{
			return;
		}
	
		
		// A tap on the overlay background toggles the controls. If the back button is GONE, they
		// are shown; otherwise they are hidden.
		switch(view.getId()){
		// Back hides the overlay first and then finishes the hosting activity.
		case R.id.iv_back:
			hide();
			if(context instanceof BaseARActivity)	
			{
				((BaseARActivity)context).finish();
			}
			break;
		case R.id.fl_hint_view:
			if(backButton.getVisibility()==View.GONE)
			{
				applyHeadVisibility(true);
			}
			else
			{
				applyHeadVisibility(false);
			}
			break;
		case R.id.btn_close:
		// Both close ids only hide the overlay and leave the activity running.
		case R.id.iv_cancel:
			hide();
			break;
		}
	}

	private void scheduleAutoHide() {
		// Cancelling first keeps a single pending task, so an older timer cannot hide a newly
		// shown balloon early.
		cancelAutoHide();
		hideTimer = new Timer();
		hideTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's background thread, so the view change is posted to
				// the UI thread. With any other kind of context, the balloon is never hidden.
				if (context instanceof BaseARActivity) {
					((BaseARActivity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							backBalloonView.setVisibility(View.GONE);
						}
					});
				}
			}
		}, hideDelayMs);
	}

	private void cancelAutoHide() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	public void hide() {
		// The guard makes repeated calls do nothing, and it cancels the pending balloon timer only
		// on a real hide.
		if (hintView != null && hintView.getVisibility() != View.GONE) {
			hintView.setVisibility(View.GONE);
			cancelAutoHide();
		}
	}

	public void setHintType(MXRConstant.HINT_TYPE hint_type, boolean showHint) {
		this.hintType = hint_type;
		this.showHint = showHint;

		if (hintView != null) {
			// This runs the preference check again, which may consume the stored flag a second
			// time for the same book.
			refreshVisibility();
			switch (hintType) {
			case FOUR_D_BOOK:
			case HAND_DRAW_BOOK:
				descriptionLayout.setBackgroundResource(R.drawable.handraw_description);
				contentImage.setImageBitmap(contentBitmap);
				break;
			case PUZZLE_BOOK:
				descriptionLayout.setBackgroundResource(R.drawable.puzzle_description);
				contentImage.setImageBitmap(contentBitmap);
				break;
			}

			if (backButton.getVisibility() != View.VISIBLE) {
				backButton.setVisibility(View.VISIBLE);
			}

			if (!this.showHint) {
				backBalloonView.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
			} else {
				backBalloonView.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
				scheduleAutoHide();
			}
		}
	}

	public void setControlsVisible(boolean visible){
		if(visible){
			if(backButton.getVisibility()!=View.VISIBLE){
			}
		}
		else{
			// Hiding also cancels the timer, so a pending task does not act on an already hidden
			// balloon.
			if(backButton.getVisibility()!=View.GONE){
				backButton.setVisibility(View.GONE);
			}
			cancelAutoHide();
			if (backBalloonView.getVisibility() != View.GONE) {
				backBalloonView.setVisibility(View.GONE);
			}
		}
	}
	
}
