/*
 * A middle page of the intro sequence: previous returns to Intro0 and next moves to Intro2. The
 * back key does nothing, so only the buttons move between pages.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class Intro1 extends Activity {
    
    private Button preB;
    private Button nexB;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro1);
        preB = (Button)findViewById(R.id.intro1_pre);
        nexB = (Button)findViewById(R.id.intro1_next);
        preB.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The new page is flagged NO_HISTORY and this one finishes, so only one intro page
                // exists at a time however often the user pages.
                Intro1.this.startActivity(new Intent(Intro1.this, Intro0.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                Intro1.this.finish();
            }
        });
        nexB.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intro1.this.startActivity(new Intent(Intro1.this, Intro2.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                Intro1.this.finish();
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Left empty so back neither closes the page nor skips the sequence.
     */
    @Override
    public void onBackPressed() {
        
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back on key down as well as in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
}
