/*
 * Shows a screen whose button opens a store listing taken from a string resource. Flurry sessions
 * and events are sent only when Setting.isUseStatistics is true. The activity finishes whenever it
 * is paused, so leaving for the store closes it, and back opens Main instead of returning to the
 * caller.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.flurry.android.FlurryAgent;

public class Feedback extends Activity {
    private Setting setter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedbackview);
        // Created in onCreate because onStart, onResume and onStop all read it.
        setter = new Setting(getApplicationContext());
        findViewById(R.id.feedback_clutch).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (setter.isUseStatistics()) {
                    FlurryAgent.logEvent("EVENT-MORE-CLICK");
                }
                buyClutch();
            }
        });
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Flurry's own logging is switched on even when statistics are off; only the session and
        // the events depend on the setting.
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        if (setter.isUseStatistics()) {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        } 
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (setter.isUseStatistics()) {
            FlurryAgent.logEvent("EVENT-MORE-OPEN");
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (setter.isUseStatistics()) {
            FlurryAgent.onEndSession(this);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Finishing here means this screen does not stay in the back stack behind the store or any
        // other activity.
        this.finish();
    }
    
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Main.class));
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key down starts Main and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, Main.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void buyAP() {
        Intent buyI = new Intent();
        buyI.setAction(Intent.ACTION_VIEW);
        buyI.setData(Uri.parse(getString(R.string.market_ap)));
        this.startActivity(buyI);
    }
    
    private void buyClutch() {
        Intent buyI = new Intent();
        buyI.setAction(Intent.ACTION_VIEW);
        // ACTION_VIEW hands the URI to whichever app handles it; with no handler installed,
        // startActivity throws ActivityNotFoundException.
        buyI.setData(Uri.parse(getString(R.string.market_clutch)));
        this.startActivity(buyI);
    }
    
}
