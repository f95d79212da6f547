/*
 * Password check that turns protection off. A matching entry clears the enable flag, stops
 * MService and closes the screen. A wrong entry or an empty field shows a status message and
 * leaves the field as typed. Cancel and Back just close the screen.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class AskTran extends Activity {

	private EditText editT;
	private TextView statusT;
	private Button yesB;
	private ImageButton noB;

	private Setting setter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.asktran);
		setter = new Setting(AskTran.this);

		editT = (EditText) findViewById(R.id.asktran_edit);

		// Same numeric, masked input as in Ask when the numeric-keyboard setting is on.
		if (setter.isNumKeyboard()) {
			editT.setInputType(InputType.TYPE_CLASS_PHONE);
			editT.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}

		statusT = (TextView) findViewById(R.id.asktran_status);

		yesB = (Button) findViewById(R.id.asktran_button_yes);
		yesB.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				String t = editT.getText().toString();
				if (t != null && t.length() >= 1) {
					if (setter.checkPassword(t)) {
						checkPass();
					} else {
						checkFail();
					}
				} else {
					// An empty field gets its own message and no password check runs.
					statusT.setText("");
					statusT.setText(R.string.asktran_status_nopassword);
				}
			}
		});

		noB = (ImageButton) findViewById(R.id.asktran_button_no);
		noB.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toreturn;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			toreturn = true;
		} else {
			toreturn = super.onKeyDown(keyCode, event);
		}
		return toreturn;
	}

	private void checkPass() {
		// Same steps as in AskPatternTran: the enable flag is set to false, MService is stopped
		// and the screen finishes.
		setter.setEnable(false);
		stopService(new Intent(AskTran.this, MService.class));
		cancel();
	}

	private void checkFail() {
		// Unlike Ask, the typed text is kept and no dialog is shown; only the status line changes.
		statusT.setText("");
		statusT.setText(R.string.asktran_status_wrong);
	}

	private void cancel() {
		finish();
	}

}
