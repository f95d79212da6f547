package com.bellebex.protect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by a tap on the widget: while protection is on it asks for the password or pattern to
 * turn it off; while off it turns protection on and starts MService.
 */
public class WidgetService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Setting setter = new Setting(this);
		if (setter.isEnable()) {
			Intent i = new Intent(this, setter.isUsePattern() ? AskPatternTran.class : AskTran.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			setter.setEnable(true);
			startService(new Intent(this, MService.class));
		}
		stopSelf();
	}
}
