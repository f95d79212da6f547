/*
 * Lets the user record an unlock pattern by drawing it twice, then saves it through Setting. The
 * pattern listener and the button handler share the state field as a small state machine. State 0
 * waits for the first drawing, and 1 holds that drawing until the button is pressed. State 2 waits
 * for the confirming drawing, 3 means the pattern was saved, and 4 means the two drawings did not
 * match. Input on the pattern view is disabled after each drawing and re-enabled only by the
 * button.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.protect.LockPatternView.Cell;
import com.bellebex.protect.LockPatternView.DisplayMode;
import com.bellebex.protect.LockPatternView.OnPatternListener;

import java.util.List;

public class SetPattern extends Activity{

	private LockPatternView lv;
	private Button button;
	private TextView tv;
	private OnPatternListener pl;
	private Setting setter;

	private String patternString;
	/**
	 * Step of the record-and-confirm flow, from 0 to 4, read and changed by both the button
	 * handler and PListener.
	 */
	private int state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setpattern);

		setter=new Setting(this);

		lv=(LockPatternView) findViewById(R.id.pattern);
		lv.setTactileFeedbackEnabled(setter.isUseFeedback());
		tv=(TextView) findViewById(R.id.setpatterntitle);
		button=(Button) findViewById(R.id.setpatternbutton);
		pl=new PListener();
		lv.setOnPatternListener(pl);

		state=0;
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state==0){
					Toast.makeText(SetPattern.this, getString(R.string.setpattern_first), Toast.LENGTH_SHORT).show();
				}else if (state==1){
					// Clears the first drawing from the view so the confirming drawing starts on a
					// blank grid.
					lv.resetPatternPublic();
					lv.enableInput();
					tv.setText(getString(R.string.setpattern_confirm));
					state=2;
				}else if (state==2){
					Toast.makeText(SetPattern.this, getString(R.string.setpattern_confirm2), Toast.LENGTH_SHORT).show();
				}else if (state==3){
					// The pattern is already saved at this point, so the button only moves on to
					// preferences.
					startActivity(new Intent(SetPattern.this, Pref.class));
					finish();
				}else if (state==4){
					// After a mismatch, this restarts from state 0; patternString is overwritten
					// by the next first drawing.
					lv.resetPatternPublic();
					lv.setDisplayMode(DisplayMode.Correct);
					lv.enableInput();
					state=0;
					tv.setText(getString(R.string.setpattern_draw));
				}
			}
		});

	}

	@Override
	public void onPause(){
		super.onPause();
		// Because the activity finishes on pause, leaving the screen abandons any pattern not yet
		// confirmed.
		finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);    
	}


	private class PListener implements OnPatternListener{

		@Override
		public void onPatternCleared() {
			//Do nothing
		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			if (state==0){
				lv.setDisplayMode(DisplayMode.Correct);
				lv.disableInput();
				// Only the string form is kept, and the confirming drawing is compared against it.
				patternString=LockPatternUtils.patternToStringSave(pattern);
				tv.setText(getString(R.string.setpattern_recordnext));
				state=1;
			}else if (state==2){
				lv.disableInput();
				// The pattern and both flags are saved only when the two strings are equal.
				if (LockPatternUtils.patternToStringSave(pattern).equals(patternString)){
					state=3;
					tv.setText(getString(R.string.setpattern_confirmnext));
					setter.setPattern(patternString);
					setter.setPatternSet(true);
					setter.setUsePattern(true);
				}else{
					lv.setDisplayMode(DisplayMode.Wrong);
					state=4;
					tv.setText(getString(R.string.setpattern_nosamenext));
				}
			}
		}

		@Override
		public void onPatternStart() {
			//Do nothing
		}
		
	}
}
