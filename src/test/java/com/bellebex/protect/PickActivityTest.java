/*
 * Tests PickActivity, the screen that lists apps to add to or remove from protection. Before each
 * test, three packages are installed, two with launcher activities and one without; then the
 * screen is set up and its list is awaited, because a background load shows a progress dialog
 * first and then posts the list to the main looper. The adapter's items are package names after a
 * leading gallery entry. Tapping a row toggles that package in DBHelper and shows a toast built
 * from the app label.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickActivityTest {
	private ActivityController<PickActivity> controller;
	private PickActivity pick;

	/**
	 * A launchable package gets a ResolveInfo for the MAIN/LAUNCHER intent, so the default list
	 * includes it; without one it only appears under the all-apps filter.
	 */
	private void install(String pkg, CharSequence label, boolean launchable) {
		ApplicationInfo ai = Support.install(pkg, label);
		if (launchable) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.name = pkg + ".Main";
			ri.activityInfo.applicationInfo = ai;
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		}
	}

	private List<Object> rows() {
		List<Object> rows = new ArrayList<Object>();
		// Items are read from the adapter, so rows count whether or not their views have been
		// created.
		ListAdapter adapter = pick.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		return rows;
	}

	/** Runs the main looper until the background load has given the screen its list, or about five seconds. */
	private static void awaitList(PickActivity screen) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about five seconds: the sleep lets the background load
		// finish, and idle delivers its post that sets the adapter.
		for (int i = 0; i < 100 && screen.getListAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Before
	public void open() throws InterruptedException {
		install("com.example.bravo", "Bravo", true);
		install("com.example.alpha", "Alpha", true);
		// The HTML label is later shown as plain "Lib" in the toast.
		install("com.example.lib", Html.fromHtml("<b>Lib</b>"), false);
		controller = Robolectric.buildActivity(PickActivity.class).setup();
		pick = controller.get();
		// The progress dialog is the first dialog shown, while the load is still running.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		awaitList(pick);
	}

	@Test
	public void launchableAppsAreListedByNameAndATapTogglesProtection() {
		List<Object> rows = rows();
		assertEquals("gallery_packageName", rows.get(0));
		// Rows are ordered by label, so Alpha comes before Bravo even though it was installed
		// later.
		assertTrue(rows.indexOf("com.example.alpha") < rows.indexOf("com.example.bravo"));
		assertFalse(rows.contains("com.example.lib"));

		ListView list = pick.getListView();
		int alpha = rows.indexOf("com.example.alpha");
		shadowOf(list).performItemClick(alpha);
		assertTrue(new DBHelper(app()).getPkgList().contains("com.example.alpha"));
		assertTrue(((CheckBox) list.getChildAt(alpha).findViewById(R.id.pick_row_check)).isChecked());
		assertEquals("Alpha added to Protection", ShadowToast.getTextOfLatestToast());
		// The row is bound again, as when it scrolls out of view and back.
		list.invalidateViews();
		shadowOf(Looper.getMainLooper()).idle();
		// After rebinding, the checkbox still matches the stored list.
		assertTrue(((CheckBox) list.getChildAt(alpha).findViewById(R.id.pick_row_check)).isChecked());
		// A second tap removes the package again.
		shadowOf(list).performItemClick(alpha);
		assertFalse(new DBHelper(app()).getPkgList().contains("com.example.alpha"));

		click(pick, R.id.pick_done);
		assertEquals(Main.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		// Pausing sends an update intent to the service.
		controller.pause();
		assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("update", false));
	}

	@Test
	public void leavingDuringTheFirstLoadKeepsTheFirstTimeDialogForTheNextVisit() throws InterruptedException {
		// Removing first3 makes the first-time dialog due on this visit.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("first3").commit();
		// No step here runs the main looper, so the load's post comes after the screen is gone.
		ActivityController<PickActivity> left = Robolectric.buildActivity(PickActivity.class).create().start().resume();
		left.pause().stop().destroy();
		int shown = ShadowDialog.getShownDialogs().size();
		awaitList(left.get());
		// The list arrives after destroy: no new dialog appears, and isFirst3 stays true so the
		// dialog waits for the next visit.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertTrue(new Setting(app()).isFirst3());
	}

	@Test
	public void theFilterSwitchesToAllApps() {
		click(pick, R.id.pick_fileter);
		// The filter's first item switches to all apps, which includes the non-launchable package.
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(rows().contains("com.example.lib"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(pick.getListView()).performItemClick(rows().indexOf("com.example.lib"));
		assertEquals("Lib added to Protection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGalleryRowAndTheFirstTimeDialogOpenTheirHelp() {
		AlertDialog first = dialog();
		assertEquals(pick.getString(R.string.pick_firsttime), shadowOf(first).getTitle().toString());
		// The positive button on the first-time dialog opens the help dialog; tapping the gallery
		// row at index 0 opens the gallery dialog.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pick.getString(R.string.help), shadowOf(dialog()).getTitle().toString());

		shadowOf(pick.getListView()).performItemClick(0);
		assertEquals(pick.getString(R.string.pick_gallery), shadowOf(dialog()).getTitle().toString());
	}
}
