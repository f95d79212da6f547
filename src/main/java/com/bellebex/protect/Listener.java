/*
 * Forwards screen-on broadcasts to MService with extra stat set to "screen"; any other action is
 * received but starts nothing.
 */
package com.bellebex.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Listener extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, MService.class);
        if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
        {
            i.putExtra("stat", "screen");
            context.startService(i);
        }
    }
}
