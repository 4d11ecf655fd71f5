/*
 * Builds a popup holding a row of three quality buttons above a row of Start and Pause buttons,
 * and tracks recording and pause flags. The constructor builds the views first and then registers
 * start, stop, pause and resume callbacks on the SharePlus singleton; each callback and click
 * listener receives this panel. show anchors the popup to the activity's decor view when the
 * context is an Activity, and dismiss hides it.
 */
package net.qualeren.sdk.shareplus;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class RecorderControlPanel {
	private Context context;
	private LinearLayout panel;
	private LinearLayout qualityRow;
	private LinearLayout recordRow;
	
	/**
	 * Package-private, so same-package classes such as the listener objects built with this panel
	 * can reach these buttons and the flags below.
	 */
	Button startButton;
	Button pauseButton;
	private Button stopButton;
	private Button svqButton;
	private Button hvqButton;
	private Button uvqButton;
	
	boolean isRecording = false;
	boolean isPaused = false;
	
	private PopupWindow popupWindow;
	final static String TAG = RecorderControlPanel.class.getName();
	
	/**
	 * Field initializers run before the constructor body, so these listeners already exist when
	 * buildLayout attaches them to the buttons.
	 */
	private View.OnClickListener startClickListener = new StartClickListener(this);
	private View.OnClickListener pauseClickListener = new PauseClickListener(this);
	private View.OnClickListener stopClickListener = new StopClickListener(this);
	private View.OnClickListener svqClickListener = new SvqClickListener(this);
	private View.OnClickListener hvqClickListener = new HvqClickListener(this);
	private View.OnClickListener uvqClickListener = new UvqClickListener(this);
	
	public RecorderControlPanel(Context context) {
		this.context = context;
		// The layout is built here so the popup is ready once the object exists; show relies on
		// popupWindow being set.
		buildLayout();
		registerListeners();
	}
	
	private void registerListeners() {
		SharePlus.getInstance().setOnStartListener(new OnStartListenerImpl(this));
		SharePlus.getInstance().setOnStopListener(new OnStopListenerImpl(this));
		SharePlus.getInstance().setOnPauseListener(new OnPauseListenerImpl(this));
		SharePlus.getInstance().setOnResumeListener(new OnResumeListenerImpl(this));
	}
	
	private void buildLayout() {
		// The popup gets no size here; show sets it through update.
		popupWindow = new PopupWindow(context);
		
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		
		qualityRow = new LinearLayout(context);
		qualityRow.setOrientation(LinearLayout.HORIZONTAL);
		qualityRow.setGravity(Gravity.CENTER);
		
		recordRow = new LinearLayout(context);
		recordRow.setOrientation(LinearLayout.HORIZONTAL);
		recordRow.setGravity(Gravity.CENTER);
		
		ViewGroup.LayoutParams qualityButtonParams = 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		svqButton = new Button(context);
		svqButton.setText("SVQ");
		svqButton.setGravity(Gravity.CENTER);
		svqButton.setOnClickListener(svqClickListener);
		qualityRow.addView(svqButton, qualityButtonParams);
		
		hvqButton = new Button(context);
		hvqButton.setText("HVQ");
		hvqButton.setGravity(Gravity.CENTER);
		hvqButton.setOnClickListener(hvqClickListener);
		qualityRow.addView(hvqButton, qualityButtonParams);
		
		uvqButton = new Button(context);
		uvqButton.setText("UVQ");
		uvqButton.setGravity(Gravity.CENTER);
		uvqButton.setOnClickListener(uvqClickListener);
		qualityRow.addView(uvqButton, qualityButtonParams);
		
		ViewGroup.LayoutParams recordButtonParams = 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		startButton = new Button(context);
		startButton.setText("Start");
		startButton.setOnClickListener(startClickListener);
		startButton.setGravity(Gravity.CENTER);
		recordRow.addView(startButton, recordButtonParams);
		
		pauseButton = new Button(context);
		pauseButton.setText("Pause");
		pauseButton.setOnClickListener(pauseClickListener);
		pauseButton.setGravity(Gravity.CENTER);
		recordRow.addView(pauseButton, recordButtonParams);
		
		// FILL_PARENT makes each row as wide as the panel, so each row's Gravity.CENTER centers
		// its buttons horizontally.
		ViewGroup.LayoutParams qualityRowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams recordRowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		panel.addView(qualityRow, qualityRowParams);
		panel.addView(recordRow, recordRowParams);
		
		// Only the vertical panel becomes content; both rows live inside it.
		popupWindow.setContentView(panel);
		
	}
	
	public void show() {
		// Without an Activity, the panel itself is the anchor. The popup is placed at the right
		// edge with 10-pixel offsets, then update sets the position to 0,0 and the size to 300 by
		// 160 pixels.
		popupWindow.showAtLocation(context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : panel,
				Gravity.RIGHT, 10, 10);
		popupWindow.update(0, 0, 300, 160);
	}
	
	public void dismiss() {
		// The content view is kept, so show can be called again later.
		popupWindow.dismiss();
	}
}
