/*
 * Writes a password carried in a broadcast intent into Setting.
 */
package com.bellebex.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResetReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		// Without this extra, the stored password is left unchanged.
		if (intent.hasExtra("newpassword")){
			Setting s = new Setting(context);
			s.setPasswordNew(intent.getStringExtra("newpassword"));
		}

	}

}
