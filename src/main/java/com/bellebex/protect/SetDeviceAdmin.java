/*
 * A one-button screen that asks the system to make AdminReceiver a device administrator, passing
 * the app's explanation text for the system's confirmation screen, and then closes itself.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class SetDeviceAdmin extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setdeviceadmin);
        findViewById(R.id.setdeviceadmin_button).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        new ComponentName(SetDeviceAdmin.this, AdminReceiver.class));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.deviceadmin_info));
                startActivity(intent);
                // Finishing right after the request means that, once the system prompt closes, the
                // user returns to whatever lay under this screen.
                finish();
            }
        });
    }
}
