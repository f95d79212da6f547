/*
 * Drives the home-screen widget path. A widget tap starts WidgetService, which, with protection
 * on, starts a confirmation screen: AskTran for the password, or AskPatternTran when a pattern is
 * in use. A correct entry turns protection off. With protection off, the service turns protection
 * back on and starts MService without asking. Each screen is opened anew with Support.open rather
 * than from the recorded intent.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.draw;
import static com.bellebex.protect.Support.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Setting setter = new Setting(app());

	@Test
	public void aTapOnTheWidgetAsksToTurnProtectionOffThenTurnsItOn() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int on = widgets.createWidget(WidgetProvider.class, R.layout.widget2);
		widgets.getViewFor(on).findViewById(R.id.widget2_button).performClick();
		Intent tap = shadowOf(app()).getNextStartedService();
		assertEquals(WidgetService.class.getName(), className(tap));

		// The recorded tap intent is replayed into a new service; the 1 is the start id.
		Robolectric.buildService(WidgetService.class, tap).create().startCommand(0, 1);
		assertEquals(AskTran.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		AskTran ask = open(AskTran.class, null);
		((EditText) ask.findViewById(R.id.asktran_edit)).setText("8888");
		click(ask, R.id.asktran_button_yes);
		assertFalse(setter.isEnable());
		// Turning protection off through AskTran also stops MService.
		assertEquals(MService.class.getName(), className(shadowOf(app()).getNextStoppedService()));

		int off = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		assertNotNull(widgets.getViewFor(off).findViewById(R.id.widget_button));
		// Protection is now off, so the same tap turns it on straight away.
		Robolectric.buildService(WidgetService.class, tap).create().startCommand(0, 2);
		assertTrue(setter.isEnable());
		assertEquals(MService.class.getName(), className(shadowOf(app()).getNextStartedService()));
	}

	@Test
	public void wrongAndEmptyPasswordsKeepProtectionOnAndCloseFinishes() {
		AskTran ask = open(AskTran.class, null);
		TextView status = (TextView) ask.findViewById(R.id.asktran_status);
		// An empty field and a wrong entry give different status texts; neither turns protection
		// off.
		click(ask, R.id.asktran_button_yes);
		assertEquals(ask.getString(R.string.asktran_status_nopassword), status.getText().toString());
		((EditText) ask.findViewById(R.id.asktran_edit)).setText("1");
		click(ask, R.id.asktran_button_yes);
		assertEquals(ask.getString(R.string.asktran_status_wrong), status.getText().toString());
		assertTrue(setter.isEnable());

		click(ask, R.id.asktran_button_no);
		assertTrue(ask.isFinishing());
	}

	@Test
	public void withThePatternInUseTheWidgetAsksForThePattern() {
		setter.setPattern("159");
		setter.setPatternSet(true);
		setter.setUsePattern(true);
		Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
		assertEquals(AskPatternTran.class.getName(), className(shadowOf(app()).getNextStartedActivity()));

		AskPatternTran ask = open(AskPatternTran.class, null);
		// Cells count 0 to 8 row by row while the stored pattern uses 1 to 9, so cells 0, 4, 8
		// draw the diagonal that matches 159, and the two-cell stroke 0, 1 does not.
		draw(ask.findViewById(R.id.askpatterntran_pattern), 0, 1);
		assertEquals(ask.getString(R.string.askpatterntran_status_wrong),
				((TextView) ask.findViewById(R.id.askpatterntran_status)).getText().toString());
		draw(ask.findViewById(R.id.askpatterntran_pattern), 0, 4, 8);
		assertFalse(setter.isEnable());
		assertTrue(ask.isFinishing());
	}
}
