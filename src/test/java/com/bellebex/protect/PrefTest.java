/*
 * Checks the Pref settings screen against Setting: each preference changed on the screen must be
 * what Setting reads back, and some preferences open dialogs that the tests drive. clickOn
 * performs a preference's click, runs the main looper and returns the latest dialog. Leaving the
 * screen sends an update to the service and finishes it. The help pages are loaded per locale, set
 * through Robolectric qualifiers.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.dialog;
import static com.bellebex.protect.Support.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
	private final Setting setter = new Setting(app());
	/**
	 * Only built, not set up; the locale test builds its own activities after changing qualifiers.
	 */
	private final ActivityController<Pref> controller = Robolectric.buildActivity(Pref.class);

	private AlertDialog clickOn(Pref pref, String key) {
		pref.findPreference(key).performClick(pref.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return dialog();
	}

	@Test
	public void everySettingTheAppReadsIsSetHereAndReadBack() {
		Pref pref = controller.setup().get();
		// LinkedHashMap keeps insertion order, so the checks run in a fixed order; each key is a
		// preference key and each value is the Setting getter that should read it.
		Map<String, BooleanSupplier> checks = new LinkedHashMap<String, BooleanSupplier>();
		checks.put("enable", setter::isEnable);
		checks.put("always", setter::isAlwaysLock);
		checks.put("autokey", setter::isAutoKey);
		checks.put("numkeyboard", setter::isNumKeyboard);
		checks.put("vibrate", setter::isUseFeedback);
		checks.put("visiblepattern", setter::isUseVFeedback);
		checks.put("delayrelock", setter::isDelayRelock);
		checks.put("unlocknot", setter::isShowUnlockStatus);
		checks.put("screenrelock", setter::isLockWithScreen);
		checks.put("hiderunningnot", setter::isHideRunningNot);
		checks.put("showtitle", setter::isShowTitle);
		checks.put("statistics", setter::isUseStatistics);
		for (Map.Entry<String, BooleanSupplier> check : checks.entrySet()) {
			CheckBoxPreference box = (CheckBoxPreference) pref.findPreference(check.getKey());
			// The getter must match the box both before and after toggling, which shows the box
			// and the getter share one stored value; the key is the failure message.
			assertEquals(check.getKey(), check.getValue().getAsBoolean(), box.isChecked());
			box.setChecked(!box.isChecked());
			assertEquals(check.getKey(), check.getValue().getAsBoolean(), box.isChecked());
		}
		// The pattern is marked as set first; then checking usepattern makes isUsePattern true.
		setter.setPatternSet(true);
		((CheckBoxPreference) pref.findPreference("usepattern")).setChecked(true);
		assertTrue(setter.isUsePattern());
		((EditTextPreference) pref.findPreference("hint")).setText("my hint");
		assertEquals("my hint", setter.getHint());
		((EditTextPreference) pref.findPreference("email")).setText("me@example.org");
		assertEquals("me@example.org", setter.getEmail());
		((ListPreference) pref.findPreference("delay")).setValue("300");
		// The list value "300" is read back as 300000, that is, seconds times 1000.
		assertEquals(300000, setter.getInterval());

		controller.pause();
		assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("update", false));
		assertTrue(pref.isFinishing());
	}

	@Test
	public void thePasswordDialogSavesOnlyTwoSameEntriesTrimmed() {
		Pref pref = controller.setup().get();
		AlertDialog dialog = clickOn(pref, "password2");
		EditText e1 = (EditText) dialog.findViewById(R.id.passworddialog_e1);
		EditText e2 = (EditText) dialog.findViewById(R.id.passworddialog_e2);
		TextView status = (TextView) dialog.findViewById(R.id.passworddialog_status);
		// The first field starts with the current password, 8888.
		assertEquals("8888", e1.getText().toString());
		e1.setText("abc ");
		// With only the first field changed the entries differ, so the status shows nomatch;
		// saving then toasts pnotsave and keeps 8888.
		assertEquals(pref.getString(R.string.nomatch), status.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pref.getString(R.string.pnotsave), ShadowToast.getTextOfLatestToast());
		assertTrue(setter.checkPassword("8888"));

		dialog = clickOn(pref, "password2");
		e1 = (EditText) dialog.findViewById(R.id.passworddialog_e1);
		e2 = (EditText) dialog.findViewById(R.id.passworddialog_e2);
		assertEquals("8888", e1.getText().toString());
		e1.setText("abc ");
		e2.setText("abc ");
		// Equal entries clear the status, and the saved password checks as "abc", so the trailing
		// space was trimmed.
		assertEquals("", ((TextView) dialog.findViewById(R.id.passworddialog_status)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setter.checkPassword("abc"));
	}

	@Test
	public void helpPagesFollowTheLocale() throws Exception {
		// With German qualifiers, help pages load from the de folder of the assets; open().close()
		// throws if that asset is absent.
		RuntimeEnvironment.setQualifiers("de-rDE");
		Pref german = Robolectric.buildActivity(Pref.class).setup().get();
		WebView page = (WebView) shadowOf(clickOn(german, "help_mode")).getView();
		assertEquals("file:///android_asset/de/pref_mode.html", shadowOf(page).getLastLoadedUrl());
		german.getAssets().open("de/pref_mode.html").close();
		page = (WebView) shadowOf(clickOn(german, "help_widget")).getView();
		assertEquals("file:///android_asset/de/pref_widget.html", shadowOf(page).getLastLoadedUrl());

		// For en-rUS the page comes from the root of the assets folder.
		RuntimeEnvironment.setQualifiers("en-rUS");
		Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
		page = (WebView) shadowOf(clickOn(pref, "help")).getView();
		assertEquals("file:///android_asset/pref_help.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theDeviceIdDialogAndAWrongKeyLeaveTheAppUnregistered() {
		Pref pref = controller.setup().get();
		assertEquals("Device Key", shadowOf(clickOn(pref, "getdeviceid")).getTitle().toString());
		// The device key dialog's message contains the ID from Setting.getID.
		assertTrue(message(dialog()).toString().contains("Device ID is " + setter.getID()));

		Preference key = pref.findPreference("key");
		// The change listener is called directly with a key; it returns true, a Sorry dialog
		// follows, and the app stays unregistered.
		assertTrue(key.getOnPreferenceChangeListener().onPreferenceChange(key, "0000-0000"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sorry", shadowOf(dialog()).getTitle().toString());
		assertFalse(setter.isKeyPass());
		assertFalse(setter.isRegister());
	}
}
