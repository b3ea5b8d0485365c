package ru.talmelia.MiragePrivate.Monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Hands each incoming SMS to the running MonitorService.
 */
public class PrivateSMSReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d("---", "Received an SMS");
			// Only SMS_RECEIVED on API 19+ checks the default-app status. Any other action, or an
			// older API level, always goes on to processing.
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")
			        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Log.d("---", "We're on KitKat");
				// We are running on KitKat
				String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
				if (context.getPackageName().equals(defaultApp)) {
					Log.d("---", "We're a defaut app - pass thrue");
					// We are the default SMS app for this device
					return;
				}
			}
			Log.d("---", "Proceed SMS");
			// peekService only returns a binder for a service that is already running; it never
			// starts one.
			MonitorService serv=((MonitorService.ListenerBinder)peekService(context,new Intent(context,MonitorService.class))).getService();
			if (serv==null) return;
			Bundle bundle;
			SmsMessage[] msgs;
			String msg_from,msg_text;
			long msg_time;	
			Object[] pdus;
			bundle = intent.getExtras();			
			if (bundle != null) 
	            {
	                 pdus = (Object[]) bundle.get("pdus");
	               msgs = new SmsMessage[pdus.length];
	               // Each PDU is passed to the service as its own message, so a multipart SMS
	               // arrives as separate texts.
	               for (int i = 0; i < msgs.length; i++) 
	               {
	                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
	                msg_from = msgs[i].getOriginatingAddress();
	                msg_time=msgs[i].getTimestampMillis();
	                msg_text = msgs[i].getMessageBody();       
	                Log.d("---", "SMS: "+msg_text);
	                // A true result stops this ordered broadcast from reaching lower-priority
	                // receivers.
	                if (serv.ReceiveSmsMessage(msg_from,msg_time,msg_text)) abortBroadcast();
	              
	                }
	           }
	
		}
		catch(Exception ex){Log.d("Alarma","Alarma");}
	}


}
