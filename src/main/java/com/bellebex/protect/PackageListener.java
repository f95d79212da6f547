/*
 * Starts MService with a plain intent, without extras, for every broadcast it receives.
 */
package com.bellebex.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageListener extends BroadcastReceiver{
    @Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, MService.class));
	}    
}
