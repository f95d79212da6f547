/*
 * Starts MService, with no extras, whenever a broadcast reaches this receiver, and logs the action
 * it got. Which broadcasts arrive depends on how the receiver is registered.
 */
package com.bellebex.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("carrot", "get action in BootListener" + intent.getAction());
		context.startService(new Intent(context, MService.class));

	}

}
