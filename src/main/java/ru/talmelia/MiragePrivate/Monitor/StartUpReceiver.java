package ru.talmelia.MiragePrivate.Monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts MonitorService after the phone boots. SettingsActivity enables and disables it.
 */
public class StartUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only BOOT_COMPLETED starts the service
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			context.startService(new Intent(context, MonitorService.class));
		}
	}

}
