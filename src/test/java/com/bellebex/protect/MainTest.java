/*
 * Checks the Main screen: the grid of protected apps, its buttons and options menu, and the
 * dialogs it shows on open depending on stored settings. main() calls isFirstV and isNewVersion
 * before building the activity, and only the test that skips those calls sees the first-open and
 * version dialogs. shown() finds a dialog by title among all dialogs shown so far. press() clicks
 * a dialog button, runs the main looper and returns the activity that was started. Packages come
 * from Support.install and the protected list from DBHelper.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Setting setter = new Setting(app());

	/** Opens Main as it is opened after its one-time dialogs have been seen. */
	private ActivityController<Main> main() {
		setter.isFirstV();
		setter.isNewVersion();
		return Robolectric.buildActivity(Main.class).setup();
	}

	private AlertDialog shown(int title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (app().getString(title).equals(shadowOf(d).getTitle().toString()))
				return (AlertDialog) d;
		return null;
	}

	private Intent press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void theGridShowsProtectedAppsAndRemoveTakesOneOff() {
		// The label is given as bold HTML, but the grid shows the plain text "Mail".
		Support.install("com.example.mail", Html.fromHtml("<b>Mail</b>"));
		DBHelper db = new DBHelper(app());
		db.add("com.example.mail");
		// This package is never installed, so its row falls back to the package name and to
		// default_icon.
		db.add("com.example.gone");

		Main main = main().get();
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		assertEquals("Mail", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_text)).getText().toString());
		assertEquals("com.example.gone", ((TextView) grid.getChildAt(1).findViewById(R.id.grid_text)).getText().toString());
		ImageView icon = (ImageView) grid.getChildAt(1).findViewById(R.id.grid_image);
		assertEquals(R.drawable.default_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// A long click opens the item dialog, whose first item removes the app: the list keeps
		// only the other package, the adapter shrinks to one row, and the toast uses the label.
		grid.getChildAt(0).performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(Arrays.asList("com.example.gone"), db.getPkgList());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Mail removed from Protection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buttonsOpenPickAndSettingsAndLeavingUpdatesTheService() {
		ActivityController<Main> controller = main();
		click(controller.get(), R.id.main_protection);
		assertEquals(PickActivity.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		click(controller.get(), R.id.main_password);
		assertEquals(Pref.class.getName(), className(shadowOf(app()).getNextStartedActivity()));

		// Pausing Main sends an update intent to the service and finishes the screen.
		controller.pause();
		assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("update", false));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void theFirstOpenShowsItsDialogsAndTheNewVersionOneOffersTheTutorial() {
		// Built without main(), so the first-open dialog and the version note both show; the
		// note's positive button opens Intro.
		Robolectric.buildActivity(Main.class).setup();
		assertNotNull(shown(R.string.main_first_dialog_title));
		assertEquals(Intro.class.getName(), className(press(shown(R.string.versionnote), DialogInterface.BUTTON_POSITIVE)));
	}

	@Test
	public void protectionOffAndAnExpiredTrialShowTheirDialogsAndTheRedText() {
		setter.setEnable(false);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong("firsttime", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
		Main main = main().get();
		assertNotNull(shown(R.string.protectionoff));
		TextView text = (TextView) main.findViewById(R.id.main_text3);
		assertEquals(main.getString(R.string.main_expire_text), text.getText().toString());
		// The expired-trial text is drawn in red, argb(255, 255, 20, 20).
		assertEquals(Color.argb(255, 255, 20, 20), text.getCurrentTextColor());

		Intent buy = press(shown(R.string.demoexpired), DialogInterface.BUTTON_POSITIVE);
		// The positive button on the expired dialog opens the market_buy URI.
		assertEquals(main.getString(R.string.market_buy), buy.getDataString());
	}

	@Test
	public void aSamsungLauncherAsksForDeviceAdmin() {
		// With the Samsung launcher flag set, Main shows a dialog whose positive button opens
		// SetDeviceAdmin.
		setter.setSamsungLauncher(true);
		main();
		assertEquals(SetDeviceAdmin.class.getName(),
				className(press(shown(R.string.samsungdevice_title), DialogInterface.BUTTON_POSITIVE)));
	}

	@Test
	public void theMenuOpensMoreHelpTutorialBuyAgreementAndShare() {
		Main main = main().get();
		// Menu items are clicked by position; each started activity or shown dialog is checked
		// before the next click.
		shadowOf(main).clickMenuItem(0);
		assertEquals(Feedback.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		shadowOf(main).clickMenuItem(1);
		assertEquals(TroubleView.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		shadowOf(main).clickMenuItem(3);
		assertEquals(Intro.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		shadowOf(main).clickMenuItem(4);
		assertEquals(Intent.ACTION_VIEW, press(shown(R.string.main_buy_dialog_s), DialogInterface.BUTTON_POSITIVE).getAction());
		shadowOf(main).clickMenuItem(8);
		assertEquals("End User Licensing Agreement", shadowOf(dialog()).getTitle().toString());

		// The share dialog starts with the intro text; the edited text becomes EXTRA_TEXT of the
		// intent wrapped in an ACTION_CHOOSER intent.
		shadowOf(main).clickMenuItem(9);
		AlertDialog share = dialog();
		EditText text = (EditText) share.findViewById(R.id.sharedialog_edit);
		assertEquals(main.getString(R.string.sharedialog_intro_msg), text.getText().toString());
		text.setText("Try it");
		Intent chooser = press(share, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Try it", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
