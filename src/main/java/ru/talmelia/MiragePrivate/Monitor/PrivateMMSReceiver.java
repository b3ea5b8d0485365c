package ru.talmelia.MiragePrivate.Monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Accepts the broadcast and does no work at all.
 */
public class PrivateMMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// There is nothing to do here
	}

}
