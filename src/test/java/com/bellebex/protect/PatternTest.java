/*
 * Covers the lock pattern: drawing on the ask screens through Support.draw with cell indexes, the
 * stored pattern string from LockPatternUtils, and the two-step setup in SetPattern. The expected
 * values tie drawn cells to stored text: cells 0, 1, 2, 4 match the stored "1235", and cells 2, 4,
 * 6 are later checked as "357", so each stored digit is a cell index plus one. Setting reads and
 * writes the same stored pattern.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.draw;
import static com.bellebex.protect.Support.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {
	private final Setting setter = new Setting(app());

	private String status(MAskPattern ask) {
		return ((TextView) ask.findViewById(R.id.askpattern_status)).getText().toString();
	}

	@Test
	public void theAppsPatternScreenOpensMainOnTheRightPattern() {
		setter.setPattern("1235");
		MAskPattern ask = open(MAskPattern.class, app().getPackageName());
		// Cells 0, 4, 8 give "159", not "1235", so the status shows the wrong-pattern text and the
		// screen stays open.
		draw(ask.findViewById(R.id.askpattern_pattern), 0, 4, 8);
		assertEquals(ask.getString(R.string.askpattern_status_wrong), status(ask));

		draw(ask.findViewById(R.id.askpattern_pattern), 0, 1, 2, 4);
		assertEquals(Main.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		assertTrue(ask.isFinishing());
	}

	@Test
	public void backGoesToThePreferredHome() {
		String home = Support.homes();
		// Back goes to the same preferred home both from MAskPattern for this app and from
		// AskPattern for another package.
		open(MAskPattern.class, app().getPackageName()).onBackPressed();
		assertEquals(home, className(shadowOf(app()).getNextStartedActivity()));
		open(AskPattern.class, "com.example.mail").onBackPressed();
		assertEquals(home, className(shadowOf(app()).getNextStartedActivity()));
	}

	@Test
	public void theSwitchButtonOpensThePasswordScreen() {
		MAskPattern ask = open(MAskPattern.class, app().getPackageName());
		// The switch button opens the password screen Ask, passing this app's package as "pkg".
		click(ask, R.id.askpattern_switch);
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(Ask.class.getName(), className(next));
		assertEquals(app().getPackageName(), next.getStringExtra("pkg"));
	}

	@Test
	public void theOrderOfCellsMatters() {
		LockPatternView.Cell a = new LockPatternView.Cell(0, 0), b = new LockPatternView.Cell(1, 2);
		// The same cells in the same order give equal strings, and the reversed order gives a
		// different one, so the string keeps the order of the cells and not just which cells were
		// used.
		assertEquals(LockPatternUtils.patternToStringSave(Arrays.asList(a, b)),
				LockPatternUtils.patternToStringSave(Arrays.asList(new LockPatternView.Cell(0, 0), new LockPatternView.Cell(1, 2))));
		assertNotEquals(LockPatternUtils.patternToStringSave(Arrays.asList(a, b)),
				LockPatternUtils.patternToStringSave(Arrays.asList(b, a)));
	}

	@Test
	public void theSetPatternPreferenceOpensSetPatternWhereTwoSameDrawingsSaveIt() {
		Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
		PatternPreference p = (PatternPreference) pref.findPreference("setpattern");
		// Clicking the preference opens SetPattern, and the box stays unchecked until a pattern is
		// saved.
		p.performClick(pref.getPreferenceScreen());
		assertEquals(SetPattern.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		assertFalse(p.isChecked());

		// SetPattern is opened directly, because the intent above was only recorded and not run.
		SetPattern set = open(SetPattern.class, null);
		TextView title = (TextView) set.findViewById(R.id.setpatterntitle);
		draw(set.findViewById(R.id.pattern), 2, 4, 6);
		// The button between the two drawings moves to the confirm step; a matching second drawing
		// shows confirmnext, saves "357" and turns on usepattern.
		click(set, R.id.setpatternbutton);
		draw(set.findViewById(R.id.pattern), 2, 4, 6);
		assertEquals(set.getString(R.string.setpattern_confirmnext), title.getText().toString());
		assertTrue(setter.checkPattern("357"));
		assertTrue(setter.isUsePattern());

		// A second press returns to Pref.
		click(set, R.id.setpatternbutton);
		assertEquals(Pref.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
	}

	@Test
	public void aDifferentSecondDrawingAsksToRetry() {
		SetPattern set = open(SetPattern.class, null);
		TextView title = (TextView) set.findViewById(R.id.setpatterntitle);
		draw(set.findViewById(R.id.pattern), 0, 1, 2);
		click(set, R.id.setpatternbutton);
		// The reversed drawing differs from the first one, so it is not saved and usepattern stays
		// off; pressing the button starts over at the draw step.
		draw(set.findViewById(R.id.pattern), 2, 1, 0);
		assertEquals(set.getString(R.string.setpattern_nosamenext), title.getText().toString());
		assertFalse(setter.isUsePattern());

		click(set, R.id.setpatternbutton);
		assertEquals(set.getString(R.string.setpattern_draw), title.getText().toString());
	}
}
