package ru.talmelia.MiragePrivate.Monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Accepts the broadcast and leaves it entirely unhandled.
 */
public class MmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// There is nothing to do here
	}

}
