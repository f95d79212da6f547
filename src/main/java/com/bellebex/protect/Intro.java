/*
 * First page of the tutorial: a screen without a title bar whose next button opens Intro0 and
 * closes this page, while Back is swallowed so the button is the only way forward.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class Intro extends Activity {
    
    private Button nexB;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, which would otherwise make it throw.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro);
        nexB = (Button)findViewById(R.id.intro_next);
        nexB.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NO_HISTORY keeps Intro0 off the back stack once the user leaves
                // it, and finishing this page as well leaves no tutorial page behind.
                Intro.this.startActivity(new Intent(Intro.this, Intro0.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                Intro.this.finish();
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        
    }
    /**
     * Back is consumed here and in the empty onBackPressed, so neither the key event nor the
     * callback closes the page; every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
