package hk.com.lanberel.uiview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import app.auth.ScreenEventListener;

/**
 * Joins the bodies of all PDUs in one broadcast into a single text and passes it to the shared
 * listener (the registration page, which takes the OTP from it).
 */
public class SmsReceiver extends BroadcastReceiver {
	public static ScreenEventListener messageListener = null;
	@Override
	public final void onReceive(Context context, Intent intent) {
		try{
			Bundle bundle = intent.getExtras();        
			// A long SMS arrives as several PDUs, and appending them in order rebuilds the full
			// text.
			Object[] pdus = (Object []) bundle.get("pdus");
			String message = "";
			for (int i = 0; i < pdus.length; i++) {

				SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdus[i]);
				message += currentMessage.getMessageBody();

			}
			// An empty joined body is never passed to the listener.
			if (!message.equals("")){
				messageListener.onSmsText(message);
			}
		}catch(Exception e){
			// a broadcast whose PDUs cannot be read is ignored
		}
	}
}
