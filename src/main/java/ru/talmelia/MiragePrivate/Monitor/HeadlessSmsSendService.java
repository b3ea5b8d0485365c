package ru.talmelia.MiragePrivate.Monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * onBind returns null, so clients cannot bind to this service.
 */
public class HeadlessSmsSendService extends Service {
	@Override
	public IBinder onBind(Intent i)
	{
		return(null);
	}
	
	

}
