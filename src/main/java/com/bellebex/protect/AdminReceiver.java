/*
 * Shows a short toast when device admin is enabled or disabled, and supplies a warning text before
 * it is removed. Password changes are ignored.
 */
package com.bellebex.protect;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AdminReceiver extends DeviceAdminReceiver {
	@Override
	public void onEnabled(Context context, Intent intent) {
		showToast(context, "APP Device Admin: enabled");
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The returned text is shown to the user in the system's prompt before admin rights are
		// taken away.
		return "Disabling App Protector may allow bypassing of protection.";
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		showToast(context, "APP Device Admin: disabled");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
	}

	void showToast(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
