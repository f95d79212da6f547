/*
 * Pattern check that turns protection off. A matching pattern sets the enable flag to false in
 * Setting, stops MService and closes the screen. A wrong pattern marks the grid and shows a status
 * message. The cancel button and Back only close the screen, changing nothing.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class AskPatternTran extends Activity {

	private LockPatternView lv;
	private TextView statusT;
	private ImageButton noB;

	private String patternString;

	private Setting setter;

	private LockPatternView.OnPatternListener pl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.askpatterntran);
		setter = new Setting(AskPatternTran.this);

		statusT = (TextView) findViewById(R.id.askpatterntran_status);

		lv = (LockPatternView) findViewById(R.id.askpatterntran_pattern);

		// Uses the same haptic and visual feedback settings as the pattern lock screen.
		lv.setTactileFeedbackEnabled(setter.isUseFeedback());
		lv.setInStealthMode(!setter.isUseVFeedback());

		noB = (ImageButton) findViewById(R.id.askpatterntran_button_no);
		noB.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		pl = new PListener();
		lv.setOnPatternListener(pl);

	}

	private class PListener implements LockPatternView.OnPatternListener {

		@Override
		public void onPatternCleared() {

		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			patternString = LockPatternUtils.patternToStringSave(pattern);
			if (setter.checkPattern(patternString)) {
				checkPass();
			} else {
				// The screen stays open after a wrong pattern, so the user can try again.
				lv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				statusT.setText(R.string.askpatterntran_status_wrong);
			}

		}

		@Override
		public void onPatternStart() {

		}

	}

	private void cancel() {
		finish();
	}

	private void checkPass() {
		// The flag is cleared first and the service stopped after; both happen before the screen
		// closes.
		setter.setEnable(false);
		stopService(new Intent(AskPatternTran.this, MService.class));
		cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toreturn;
		// Back only closes this screen; unlike the lock screens, it does not go home.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			toreturn = true;
		} else {
			toreturn = super.onKeyDown(keyCode, event);
		}
		return toreturn;
	}

}
