/*
 * Drives LocaleEditActivity with an edit-setting intent that carries a breadcrumb and, optionally,
 * a saved bundle. It then checks the title, the restored choice, the returned bundle and blurb,
 * the password check for the unlock action, the help dialog and cancel.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.dialog;
import static com.bellebex.protect.Support.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleEditActivityTest {

	/**
	 * A null savedAction means a new setting; otherwise the bundle stands for an earlier save
	 * under LocaleConstants.LOCALE_ACTION.
	 */
	private LocaleEditActivity edit(String savedAction) {
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setClass(app(), LocaleEditActivity.class)
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Situation");
		if (savedAction != null) {
			Bundle bundle = new Bundle();
			bundle.putString(LocaleConstants.LOCALE_ACTION, savedAction);
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
		}
		return Robolectric.buildActivity(LocaleEditActivity.class, intent).setup().get();
	}

	@Test
	public void savingReturnsTheChosenActionAndItsBlurb() {
		LocaleEditActivity activity = edit(null);
		// The title is the breadcrumb, " > ", and the plug-in name.
		assertEquals("Situation > " + activity.getString(R.string.plugin_name), activity.getTitle().toString());
		((RadioGroup) activity.findViewById(R.id.localeedit_group)).check(R.id.localeedit_action_always);
		click(activity, R.id.localeedit_button_save);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The returned bundle holds the chosen action, and the blurb is that choice's label text.
		assertEquals(LocaleConstants.LOCALE_ACTION_SET_ALWAYS, result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
				.getString(LocaleConstants.LOCALE_ACTION));
		assertEquals(activity.getString(R.string.localeedit_always), result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}

	@Test
	public void unlockNeedsThePasswordAndAnEarlierChoiceIsRestored() {
		LocaleEditActivity activity = edit(LocaleConstants.LOCALE_ACTION_UNLOCK);
		// An earlier unlock choice must come back checked when the screen reopens.
		assertEquals(R.id.localeedit_action_unlock, ((RadioGroup) activity.findViewById(R.id.localeedit_group)).getCheckedRadioButtonId());
		((EditText) activity.findViewById(R.id.localeedit_password)).setText("1111");
		click(activity, R.id.localeedit_button_save);
		// 1111 is not the default password 8888, so saving shows the wrong-password dialog and the
		// screen stays open.
		assertEquals(activity.getString(R.string.localeedit_password_wrong_msg), message(dialog()).toString());
		assertFalse(activity.isFinishing());

		((EditText) activity.findViewById(R.id.localeedit_password)).setText("8888");
		// With the default password 8888 the save goes through and the screen closes.
		click(activity, R.id.localeedit_button_save);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpShowsItsDialogAndCancelReturnsNothing() {
		LocaleEditActivity activity = edit(null);
		click(activity, R.id.localeedit_button_help);
		assertEquals(activity.getString(R.string.localeedit_help_msg), message(dialog()).toString());
		click(activity, R.id.localeedit_button_cancel);
		// Cancel returns RESULT_CANCELED with no setting.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
