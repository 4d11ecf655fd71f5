/*
 * Shows an ongoing notification with the book name, cover, and play/pause and close buttons for
 * read-through playback, and pauses and resumes playback around incoming calls. The constructor
 * posts the notification and registers a call-state listener. The owning activity then reports
 * play state through setPlayPauseView, which swaps the button icon and reposts the notification.
 * It must call cancelNotification to remove the notification and unregister the listener. Call
 * handling never drives the player directly: it sends the same play/pause broadcast action the
 * notification button uses.
 */
package com.syviria.dreambook.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ReadThroughActivity;

public class ReadThroughPlayBack {
	private NotificationManager mNotificationManager;
	private Notification mNotification = null;
	/**
	 * Fixed id shared by every notify and cancel here, so each repost replaces the one
	 * notification instead of adding another.
	 */
	private int mNotificationId = 123;
	private ReadThroughActivity mActivity;
	private RemoteViews mRemoteViews;
	public static final String FROM_INTENT = "fromIntent";
	public static final String ACTION_PLAY_PAUSE = "com.syviria.dreambook.musicplayer.action.PLAY_PAUSE";
	public static final String ACTION_STOP ="com.syviria.dreambook.musicplayer.action.STOP";

	private PhoneStateReceive mPhoneStateReceive = null;
    /**
     * Set true here and in the constructor; the first IDLE callback only clears it and never
     * resumes playback.
     */
    private boolean mIsFirstCall  = true;
    /** Last playing state reported through setPlayPauseView. */
    private boolean mIsPlaying = false;
    /** True while playback is paused because a call rang during playback. */
    private boolean mPausedByCall = false;
	public ReadThroughPlayBack(ReadThroughActivity activity , String bookName){
		mActivity = activity ;
		mIsFirstCall = true;
		mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mPhoneStateReceive = new PhoneStateReceive();
		setUpAsForeground(mActivity.getString(R.string.app_name),bookName);
		// 监听电话呼入
		TelephonyManager tmgr = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateReceive, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
    
	/**
	 * Both button intents use request code 0 and differ only by action, so each resolves to its
	 * own broadcast.
	 */
	private PendingIntent getPlayPauseIntent(){
		return PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_PLAY_PAUSE), 0);
	}
	
	private PendingIntent getStopIntent(){
		return PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_STOP), 0);
	}
	
	/**
	 *发送播放/暂停广播
	 */
    private void sendPlayPauseMessage(){ 
			Intent playIntent = new Intent();
			playIntent.setAction(ACTION_PLAY_PAUSE);
			// Only these call-driven broadcasts carry FROM_INTENT = 1; the notification button's
			// intent has no extras.
			playIntent.putExtra(FROM_INTENT, 1);
			mActivity.sendBroadcast(playIntent);
    }
    
    private class PhoneStateReceive extends PhoneStateListener {
    /**
     * Time of the last handled callback; it starts at 0, so the first callback always passes the
     * 200 ms check.
     */
    private long mCurrentTime = 0 ;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	long now = System.currentTimeMillis();
        	// Callbacks less than 200 ms after the last handled one are dropped whole, without
        	// updating the time: after one handled at t=1000, one at t=1150 is ignored and one at
        	// t=1200 is handled.
        	if(now - mCurrentTime >= 200){
        	mCurrentTime = now;
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // Ringing pauses playback only if it is playing, and the next IDLE resumes only
                // what ringing paused. OFFHOOK changes nothing.
                if (mIsPlaying && !mPausedByCall) {
                	mPausedByCall = true;
                	sendPlayPauseMessage();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
            	if (mIsFirstCall) {
            		mIsFirstCall = false;
				}else if (mPausedByCall) {
					mPausedByCall = false;
					sendPlayPauseMessage();
				}
                break;
             default:
            	break;
            }
            super.onCallStateChanged(state, incomingNumber);
        	}
        }
    }
    
	
	
	private void setUpAsForeground(String text,String bookName) {
		PendingIntent pendingIntent = PendingIntent.getActivity(mActivity
				.getApplicationContext(), 0, new Intent(mActivity.getApplicationContext(),
				ReadThroughActivity.class), 0);
		mNotification = new Notification.Builder(mActivity.getApplicationContext()).getNotification();
		mNotification.tickerText = text;
		mNotification.icon = R.drawable.ic_stat_playing;
		// The ongoing flag keeps the user from dismissing the notification while it is shown.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mRemoteViews = new RemoteViews(mActivity.getPackageName(), R.layout.player_service_layout);
		mNotification.contentView = mRemoteViews;
		// On API 16 and later the same RemoteViews also serves as the expanded layout, so icon
		// changes appear in both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mNotification.bigContentView = mRemoteViews;
		}
		// A null or empty book name leaves the layout's own text; a null cover leaves the layout's
		// own image.
		if (!TextUtils.isEmpty(bookName)) {
			mRemoteViews.setTextViewText(R.id.tv_book_name, bookName);
		}
		Bitmap bitmap = mActivity.getCoverBitmap();
		if (bitmap != null) {
			mRemoteViews.setImageViewBitmap(R.id.iv_icon, bitmap);
		}
		mRemoteViews.setOnClickPendingIntent(R.id.iv_play_pause, getPlayPauseIntent());
		mRemoteViews.setOnClickPendingIntent(R.id.iv_cancel, getStopIntent());
		mNotification.contentIntent = pendingIntent;
		mNotificationManager.notify(mNotificationId, mNotification);
	}
	
	public void cancelNotification(){
		if (mNotificationManager != null) {
			mNotificationManager.cancel(mNotificationId);
		}
		
		// The listener is unregistered and nulled, so a second call only cancels the notification
		// again.
		if (mActivity != null && mPhoneStateReceive != null) {
			TelephonyManager tmgr = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			
			tmgr.listen(mPhoneStateReceive, PhoneStateListener.LISTEN_NONE);
			mPhoneStateReceive = null;
		}
	}
	
	public void setPlayPauseView(boolean play){
		mIsPlaying = play;
		if(mRemoteViews != null){
			if(play){
				mRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.select_pause_icon);
			}else{
				mRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.select_player_icon);
			}
			// RemoteViews changes reach the screen only when the whole notification is posted
			// again under the same id.
			mNotificationManager.notify(mNotificationId, mNotification);
		}
	}
	
}
