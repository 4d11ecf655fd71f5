/*
 * Reads incoming SMS broadcasts and joins the bodies of all PDUs into one text. If that text
 * contains either of two resource strings, it takes the segment after the first full-width colon
 * and passes its first four characters to the SmsCodeCallback. setCallback must be called before a
 * matching message arrives.
 */
package com.syviria.dreambook.broadcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.syviria.dreambook.R;

public class SmsReceiver extends BroadcastReceiver {
	private SmsCodeCallback callback;

	public void setCallback(SmsCodeCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
			StringBuilder sb = new StringBuilder();
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// A long message can arrive as several PDUs, and appending them in order rebuilds
				// the full body.
				Object[] pdus = (Object[]) bundle.get("pdus"); 
				SmsMessage[] msg = new SmsMessage[pdus.length];
				for (int i=0; i<pdus.length; i++){
					msg[i] = SmsMessage.createFromPdu((byte[])pdus[i]);       
				}
				for (SmsMessage message : msg) {
					sb.append(message.getDisplayMessageBody());
				}
				if(sb.toString().contains(context.getString(R.string.sms_text))){
					// TextUtils.split on the full-width colon leaves the code in element 1, so
					// text after any second colon is not part of the code.
					String[] messages = TextUtils.split(sb.toString() , "：");
					String code = messages[1].trim();
					// Shorter codes are dropped. For example, " 123456 " trims to "123456" and the
					// callback gets "1234".
					if (code.length() >= 4){
						String serverCode = code.substring(0,4);
						callback.onCodeReceived(serverCode);
					}
				}else if (sb.toString().contains(context.getString(R.string.sms_text_two))){
					String[] messages = TextUtils.split(sb.toString() , "：");
					String code = messages[1].trim();
					if (code.length() >= 4){
						String serverCode = code.substring(0,4);
						callback.onCodeReceived(serverCode);
					}
				}
			}
		}
	}
	
	
	
	public interface SmsCodeCallback { 
        void onCodeReceived(String code); 
    }

}
