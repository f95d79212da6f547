/*
 * Pattern lock screen for the package in the "pkg" extra. A drawn pattern is turned into a string
 * and checked through Setting. On a match the lock is marked free, the package recorded and
 * MService asked to unlock while protection is enabled; then Main opens for this app itself, or
 * the task is moved back. A wrong pattern marks the grid as wrong and shows a status message. A
 * button switches to the password screen Ask with the same package, and Back goes to the home
 * launcher.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AskPattern extends Activity {

	private TextView tv;
	private LockPatternView lv;
	private Button button;

	private String patternString, pkg;

	private Setting setter;

	private LockPatternView.OnPatternListener pl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.askpattern);

		pkg = getIntent().getStringExtra("pkg");
		setter = new Setting(AskPattern.this);

		tv = (TextView) findViewById(R.id.askpattern_status);

		lv = (LockPatternView) findViewById(R.id.askpattern_pattern);

		// Haptics follow one setting; the drawn path stays hidden unless visual feedback is turned
		// on.
		lv.setTactileFeedbackEnabled(setter.isUseFeedback());
		lv.setInStealthMode(!setter.isUseVFeedback());

		button = (Button) findViewById(R.id.askpattern_switch);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AskPattern.this, Ask.class);
				// Ask starts without history and this screen finishes, so leaving Ask does not
				// return here.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.putExtra("pkg", pkg);
				startActivity(i);
				finish();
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
			// The drawn cells become their saved string form, which checkPattern compares with the
			// stored pattern.
			patternString = LockPatternUtils.patternToStringSave(pattern);
			if (setter.checkPattern(patternString)) {
				Intent i = new Intent(AskPattern.this, MService.class);
				i.putExtra("stat", "unlock");
				// As in Ask, the free flag and last package are stored whether or not the service
				// is started.
				setter.setFree(true);
				setter.setLastPkg(pkg);
				if (setter.isEnable())
					startService(i);
				// Unlike Ask, unlocking this app itself always opens Main, with no Intro check and
				// no flags.
				if (pkg.equals(getPackageName())) {
					startActivity(new Intent(AskPattern.this, Main.class));
					finish();
				} else {
					moveTaskToBack(true);
					finish();
				}
			} else {
				// Nothing is counted or reset on failure, so the user can simply draw again.
				lv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				tv.setText(R.string.askpattern_status_wrong);
			}

		}

		@Override
		public void onPatternStart() {

		}

	}

	/**
	 * Chooses a launcher the same way as Ask: the last one with a preferred entry, else the first,
	 * or a plain home intent when only one or none is found. It then finishes.
	 */
	private void goHome() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> pkgAppsList = getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		if (pkgAppsList.size() > 1) {
			ArrayList<ComponentName> componentList = new ArrayList<ComponentName>();
			ArrayList<IntentFilter> intentFilterList = new ArrayList<IntentFilter>();
			PackageManager mpm = getPackageManager();
			ResolveInfo ri = pkgAppsList.get(0);
			for (int j = 0; j < pkgAppsList.size(); j++) {
				mpm.getPreferredActivities(intentFilterList, componentList,
						pkgAppsList.get(j).activityInfo.packageName);
				if (!componentList.isEmpty()) {
					ri = pkgAppsList.get(j);
				}
				componentList.clear();
				intentFilterList.clear();
			}
			Intent homeIntent = new Intent();
			homeIntent.setAction(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setClassName(ri.activityInfo.packageName,
					ri.activityInfo.name);
			startActivity(homeIntent);

		} else {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onBackPressed() {
		goHome();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toreturn;
		// The Back key is consumed and sends the user home instead of back into the protected app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goHome();
			toreturn = true;
		} else {
			toreturn = super.onKeyDown(keyCode, event);
		}
		return toreturn;
	}

}
