/*
 * Robolectric tests for the help and setup screens: the tutorial pages' buttons and their refusal
 * to close on Back, the FAQ list and its tutorial button, the Feedback screen's store link and its
 * usage log, and the device-admin request. Most tests open a screen, press a button, and then read
 * the next started activity from the application's shadow.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	/**
	 * Opens page, presses button, and checks that the next started activity is of class next and
	 * that page is finishing; each call consumes one started activity.
	 */
	private void step(Class<? extends Activity> page, int button, Class<?> next) {
		Activity activity = open(page, null);
		click(activity, button);
		assertEquals(next.getName(), className(shadowOf(app()).getNextStartedActivity()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theTutorialWalksItsPagesAndIgnoresBack() {
		// The next buttons run Intro, Intro0, Intro1, Intro2, Intro3 and then Main, and the
		// previous buttons step back one page.
		step(Intro.class, R.id.intro_next, Intro0.class);
		step(Intro0.class, R.id.intro0_next, Intro1.class);
		step(Intro1.class, R.id.intro1_next, Intro2.class);
		step(Intro2.class, R.id.intro2_next, Intro3.class);
		step(Intro3.class, R.id.intro3_next, Main.class);
		step(Intro3.class, R.id.intro3_pre, Intro2.class);
		step(Intro0.class, R.id.intro0_pre, Intro.class);

		// On these pages, onKeyDown must report Back as handled and onBackPressed must leave the
		// page open.
		for (Class<? extends Activity> page : java.util.Arrays.asList(Intro.class, Intro1.class)) {
			Activity activity = open(page, null);
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			activity.onBackPressed();
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void troubleshootingListsTheQuestionsAndOpensTheTutorial() {
		TroubleView trouble = open(TroubleView.class, null);
		// Six rows, one for each question and answer pair in TroubleView's arrays.
		assertEquals(6, trouble.getListAdapter().getCount());
		// Reading the first child relies on setup having already laid out the list.
		View row = trouble.getListView().getChildAt(0);
		assertEquals(trouble.getString(R.string.faq_q1), ((TextView) row.findViewById(R.id.trouble_row_q)).getText().toString());
		assertEquals(trouble.getString(R.string.faq_a1), ((TextView) row.findViewById(R.id.trouble_row_a)).getText().toString());
		click(trouble, R.id.troubleview_tutorial);
		assertEquals(Intro.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
	}

	@Test
	public void moreAppsOpensTheMarketAndLogsUsageWhileStatisticsAreOn() {
		ActivityController<Feedback> controller = Robolectric.buildActivity(Feedback.class).setup();
		click(controller.get(), R.id.feedback_clutch);
		Intent market = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(app().getString(R.string.market_clutch), market.getDataString());
		boolean logged = false;
		// Matches are ORed together, so any single INFO entry with that text under the analytics
		// tag passes.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			logged |= item.type == Log.INFO && item.msg.equals("event EVENT-MORE-CLICK");
		assertTrue(logged);

		// Back from Feedback opens Main.
		controller.get().onBackPressed();
		assertEquals(Main.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
	}

	@Test
	public void setDeviceAdminAsksAndroidToMakeTheReceiverAnAdmin() {
		SetDeviceAdmin admin = open(SetDeviceAdmin.class, null);
		click(admin, R.id.setdeviceadmin_button);
		Intent ask = shadowOf(app()).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		// The request must name AdminReceiver as the component that becomes the administrator.
		assertEquals(new ComponentName(app(), AdminReceiver.class),
				ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertTrue(admin.isFinishing());
	}
}
