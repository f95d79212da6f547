/*
 * Settings screen built from an XML preference resource, wiring each entry to a dialog or action.
 * The help entries and the Help menu item open localized HTML pages. The device-ID entry opens a
 * registration-info or a registered dialog, depending on Setting's key state. The key entry checks
 * a typed key, and the password entry opens a two-field change dialog. All dialogs are built by
 * onCreateDialog, which branches on an integer id. Pausing the screen starts MService with an
 * "update" extra and finishes the activity; Back opens Main.
 */
package com.bellebex.protect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Preference screen whose dialogs are created through the managed showDialog/onCreateDialog
 * mechanism, which caches a dialog per id until removeDialog is called.
 */
public class Pref extends PreferenceActivity {
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog picks what to build by comparing
	 * against these, so each must stay distinct.
	 */
	private static final int DIALOG_ID_HELP = 0;
	private static final int DIALOG_ID_MODE = 1;
	private static final int DIALOG_ID_WIDGET = 2;
	private static final int DIALOG_ID_KEY = 3;
	private static final int DIALOG_ID_KEYPASS = 4;
	private static final int DIALOG_ID_FAIL = 5;
	private static final int DIALOG_ID_PASS = 6;
	private static final int DIALOG_ID_PASSWORD = 13;
	private static final int MENU_HELP = 1;

	/**
	 * Read once when the activity instance is created; every help page chosen in onCreateDialog
	 * depends on this value.
	 */
	private Locale mLocale = Locale.getDefault();
	private Preference helpMode, helpWidget, help;

	private Preference idP, keyP, password2;

	private Preference setpattern;

	private Setting setter;

	private EditText e1, e2;
	private TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every key looked up below must exist in this resource, because findPreference returns
		// null for an unknown key and the following setOn... call would then throw.
		addPreferencesFromResource(R.xml.preferences);

		helpMode = findPreference("help_mode");
		helpWidget = findPreference("help_widget");
		// Created before the listeners are attached because they and onCreateDialog all read and
		// write through it.
		setter = new Setting(this);
		helpMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference arg0) {
				showDialog(DIALOG_ID_MODE);
				return true;
			}
		});

		helpWidget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference arg0) {
				showDialog(DIALOG_ID_WIDGET);
				return true;
			}
		});

		help = findPreference("help");

		help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference arg0) {
				showDialog(DIALOG_ID_HELP);
				return true;
			}
		});

		idP = (Preference) findPreference("getdeviceid");
		// Registration state is read only here, so the title and click behaviour of this entry
		// stay as chosen until the activity is created again, even if a key is accepted meanwhile.
		if (setter.isKeyPass()) {
			idP.setTitle("You are registered.");
			idP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					showDialog(DIALOG_ID_KEYPASS);
					return true;
				}
			});

		}

		else {
			idP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					showDialog(DIALOG_ID_KEY);
					return true;
				}
			});
		}
		keyP = (Preference) findPreference("key");

		// Returns true in both branches, so the preference stores the typed value whether or not
		// checkKey accepts it; only the keyPass flag and the dialog shown differ.
		keyP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String n = (String) newValue;

				if (setter.checkKey(n)) {
					setter.setKeyPass(true);
					showDialog(DIALOG_ID_PASS);
				} else {
					setter.setKeyPass(false);
					showDialog(DIALOG_ID_FAIL);
				}
				return true;
			}
		});

		password2 = findPreference("password2");

		password2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference arg0) {
				// Dropping the cached dialog first forces onCreateDialog to run again, so the
				// fields are refilled from the saved password instead of showing text left over
				// from the last time.
				removeDialog(DIALOG_ID_PASSWORD);
				showDialog(DIALOG_ID_PASSWORD);
				return true;
			}
		});
	}

	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Any pause, not only leaving via Back, notifies MService and ends this activity, so the
	 * screen never resumes; coming back needs a fresh launch.
	 */
	public void onPause() {
		startService(new Intent(Pref.this, MService.class).putExtra("update",
				true));
		super.onPause();

		finish();
	}

	/**
	 * Starts Main without finishing; the onPause above then finishes this activity.
	 */
	public void onBackPressed() {
		startActivity(new Intent(this, Main.class));
	}

	/**
	 * Back is consumed here by returning true, so the default handling does not run; every other
	 * key falls through to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Single item whose id MENU_HELP is matched in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, "Help").setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HELP:
			showDialog(DIALOG_ID_HELP);

			return true;
		}

		// False for any other item lets the framework continue its own handling.
		return false;
	}

	/**
	 * Shared by the information dialogs; whichever button is pressed, it only cancels the dialog.
	 */
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.cancel();
				break;
			}
		}
	};

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Stays null for an id not matched below.
		AlertDialog dialog = null;

		if (id == DIALOG_ID_HELP) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			WebView wv = new WebView(this);
			// Matching uses Locale.equals, so a locale must equal the listed constant exactly. For
			// example, fr_CA equals neither FRANCE (fr_FR) nor FRENCH (fr) and gets the default
			// page. Spanish instead checks the language code, so es_ES and es_MX both load the es
			// page.
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv.loadUrl("file:///android_asset/ko/pref_help.html");

			} else if (mLocale.equals(Locale.FRANCE)
					|| mLocale.equals(Locale.FRENCH)) {
				wv.loadUrl("file:///android_asset/fr/pref_help.html");

			} else if (mLocale.equals(Locale.GERMAN)
					|| mLocale.equals(Locale.GERMANY)) {
				wv.loadUrl("file:///android_asset/de/pref_help.html");

			} else if (mLocale.equals(Locale.JAPAN)
					|| mLocale.equals(Locale.JAPANESE)) {
				wv.loadUrl("file:///android_asset/ja/pref_help.html");

			} else if (mLocale.getLanguage().contains("es")) {
				wv.loadUrl("file:///android_asset/es/pref_help.html");

			} else if (mLocale.equals(Locale.TAIWAN)
					|| mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv.loadUrl("file:///android_asset/zh/pref_help.html");

			}

			else
				wv.loadUrl("file:///android_asset/pref_help.html");
			// Width fills the dialog while height follows the loaded content.
			wv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			builder.setView(wv);

			dialog = builder.create();
			// Buttons are added to the created dialog rather than through the builder; only a
			// neutral button exists, handled by defaultListener.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					defaultListener);

			dialog.setTitle("Help");
		} else if (id == DIALOG_ID_MODE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			WebView wv = new WebView(this);
			// Same locale rules as the help page, applied to the locking-mode page.
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv.loadUrl("file:///android_asset/ko/pref_mode.html");

			} else if (mLocale.equals(Locale.FRANCE)
					|| mLocale.equals(Locale.FRENCH)) {
				wv.loadUrl("file:///android_asset/fr/pref_mode.html");

			} else if (mLocale.equals(Locale.GERMAN)
					|| mLocale.equals(Locale.GERMANY)) {
				wv.loadUrl("file:///android_asset/de/pref_mode.html");

			} else if (mLocale.equals(Locale.JAPAN)
					|| mLocale.equals(Locale.JAPANESE)) {
				wv.loadUrl("file:///android_asset/ja/pref_mode.html");

			} else if (mLocale.getLanguage().contains("es")) {
				wv.loadUrl("file:///android_asset/es/pref_mode.html");

			} else if (mLocale.equals(Locale.TAIWAN)
					|| mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv.loadUrl("file:///android_asset/zh/pref_mode.html");

			}

			else
				wv.loadUrl("file:///android_asset/pref_mode.html");
			wv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			builder.setView(wv);

			dialog = builder.create();
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					defaultListener);

			dialog.setTitle("Locking Mode");

		} else if (id == DIALOG_ID_WIDGET) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			WebView wv = new WebView(this);
			// Same locale rules again, for the widget page.
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv.loadUrl("file:///android_asset/ko/pref_widget.html");

			} else if (mLocale.equals(Locale.FRANCE)
					|| mLocale.equals(Locale.FRENCH)) {
				wv.loadUrl("file:///android_asset/fr/pref_widget.html");

			} else if (mLocale.equals(Locale.GERMAN)
					|| mLocale.equals(Locale.GERMANY)) {
				wv.loadUrl("file:///android_asset/de/pref_widget.html");

			} else if (mLocale.equals(Locale.JAPAN)
					|| mLocale.equals(Locale.JAPANESE)) {
				wv.loadUrl("file:///android_asset/ja/pref_widget.html");

			} else if (mLocale.getLanguage().contains("es")) {
				wv.loadUrl("file:///android_asset/es/pref_widget.html");

			} else if (mLocale.equals(Locale.TAIWAN)
					|| mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv.loadUrl("file:///android_asset/zh/pref_widget.html");

			}

			else
				wv.loadUrl("file:///android_asset/pref_widget.html");
			wv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			builder.setView(wv);

			dialog = builder.create();
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					defaultListener);

			dialog.setTitle("Widget");
		}

		else if (id == DIALOG_ID_KEY) {
			removeDialog(DIALOG_ID_KEY);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			dialog = builder.create();

			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					defaultListener);

			// The device ID from setter is placed into the HTML text when the dialog is built;
			// Html.fromHtml turns the br tags into line breaks.
			dialog.setMessage(Html
					.fromHtml("If you are in a country where paid app is not supported. "
							+ "You can buy a registration key from our website with the Device ID shown below."
							+ "<br><br>" + "Device ID is "
							+ setter.getID()
							+ "<br><br>"
							+ "Website: http://www.vendor.example<br>"));
			dialog.setTitle("Device Key");
		}

		else if (id == DIALOG_ID_KEYPASS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			dialog = builder.create();

			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					defaultListener);

			dialog.setMessage(Html.fromHtml("You are already registered successfully"));
			dialog.setTitle("Registered");
		}

		else if (id == DIALOG_ID_PASS) {
			// Shown after checkKey accepts a key; its body text matches the registered dialog, and
			// only the title differs.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			dialog = builder.create();

			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					defaultListener);

			dialog.setMessage(Html.fromHtml("You are already registered successfully"));
			dialog.setTitle("Thanks!");
		}

		
		
		else if (id == DIALOG_ID_FAIL) {
			// Shown after checkKey rejects a key, which has already cleared the keyPass flag.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			dialog = builder.create();

			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					defaultListener);

			dialog.setMessage(Html.fromHtml("Your key is not correct. Please check and try again."));
			dialog.setTitle("Sorry");
		}
		
		else if (id == DIALOG_ID_PASSWORD) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			dialog = builder.create();

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View passwordDialogView = inflater.inflate(R.layout.passworddialog,
					null, false);

			// e1 and e2 are fields so passwordListener can read them; they hold the views of the
			// password dialog, which is built afresh each time it is opened.
			e1 = (EditText) passwordDialogView.findViewById(R.id.passworddialog_e1);
			e2 = (EditText) passwordDialogView.findViewById(R.id.passworddialog_e2);
			
			// Both fields start with the stored password, so they match and the status line starts
			// empty.
			e1.setText(setter.getPassword());	
			e2.setText(setter.getPassword());	
			

			statusText = (TextView) passwordDialogView
					.findViewById(R.id.passworddialog_status);
			
			// After each edit the full texts of both fields are compared; while they differ, the
			// status line shows the nomatch string. Example: "abc" against "abd" shows it, and
			// changing the second field back to "abc" clears it.
			e1.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable e) {
					if (e1.getText().toString().equals(e2.getText().toString()))
						statusText.setText("");
					else
						statusText.setText(R.string.nomatch);

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

			});

			
			// Mirror of the watcher above, so a mismatch is reported whichever field is edited.
			e2.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable e) {
					if (e1.getText().toString().equals(e2.getText().toString()))
						statusText.setText("");
					else
						statusText.setText(R.string.nomatch);

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

			});

			dialog.setView(passwordDialogView);

			// Save and Cancel share passwordListener, which tells them apart by the button
			// constant.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save),
					passwordListener);

			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					passwordListener);

			dialog.setTitle(getString(R.string.p_changepaw));

		}
		
		

		return dialog;
	}

	/**
	 * Reads e1 and e2, which point at the views of the most recently built password dialog.
	 */
	private DialogInterface.OnClickListener passwordListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The comparison uses the untrimmed texts but the trimmed text is saved. For
				// example, "abc " in both fields matches and stores "abc", while "abc" against
				// "abc " fails, shows the toast and saves nothing.
				if (e1.getText().toString().equals(e2.getText().toString()))
					setter.setPasswordNew(e1.getText().toString().trim());
				else
					Toast.makeText(Pref.this, getString(R.string.pnotsave), Toast.LENGTH_SHORT).show();
				// Cancelled whether or not the save happened; the next click on the entry rebuilds
				// the dialog from the stored password.
				dialog.cancel();
				
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.cancel();
				break;
			}
		}
	};
}
