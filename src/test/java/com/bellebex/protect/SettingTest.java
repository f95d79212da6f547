/*
 * Exercises Setting against the Robolectric application's default SharedPreferences. The tests
 * write raw preference keys to force states such as an old unlock time, a past trial start or a
 * stored old password. They pin down the one-time flags, the unlock delay, the seven-day trial,
 * key checks, pattern use and the default password.
 */
package com.bellebex.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * One day in milliseconds; 6 and 8 days back fall on either side of the seven-day trial.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Setting setter = new Setting(RuntimeEnvironment.getApplication());
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Each isFirst call returns true once and then false; afterFirst12 stays false after isFirst
	 * alone and turns true once isFirst2 has also been used up.
	 */
	@Test
	public void oneTimeFlagsAreTrueOnceEachAndAfterFirst12FollowsTwoOfThem() {
		assertFalse(setter.afterFirst12());
		assertTrue(setter.isFirst());
		assertFalse(setter.isFirst());
		assertFalse(setter.afterFirst12());
		assertTrue(setter.isFirst1point5());
		assertTrue(setter.isFirst3());
		assertTrue(setter.isFirstV());
		assertFalse(setter.afterFirst12());
		assertTrue(setter.isFirst2());
		assertFalse(setter.isFirst2());
		assertTrue(setter.afterFirst12());
		assertTrue(setter.isNewVersion());
		assertFalse(setter.isNewVersion());
	}

	@Test
	public void delayExpiresAfterTheChosenLength() {
		// The delay preference is a string of seconds: "60" gives 60 * 1000 = 60000 ms, so an
		// unlock time 61000 ms back has expired.
		prefs.edit().putString("delay", "60").commit();
		assertEquals(60000, setter.getInterval());
		setter.setUnlockTime();
		assertFalse(setter.isDelayExpire());
		prefs.edit().putLong("unlocktime", System.currentTimeMillis() - 61000).commit();
		assertTrue(setter.isDelayExpire());
		assertFalse(setter.isDelayMode());
		// Delay mode needs both delayrelock on and always-lock off.
		prefs.edit().putBoolean("delayrelock", true).commit();
		setter.setAlwaysLock(false);
		assertTrue(setter.isDelayMode());
	}

	@Test
	public void trialExpiresAfterSevenDaysAndEmptiesTheList() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.add("com.android.settings");
		assertFalse(setter.isExpire());
		prefs.edit().putLong("firsttime", System.currentTimeMillis() - 6 * DAY).commit();
		assertFalse(setter.isExpire());
		prefs.edit().putLong("firsttime", System.currentTimeMillis() - 8 * DAY).commit();
		assertTrue(setter.isExpire());
		assertTrue(db.getPkgList().isEmpty());
		// Once the key pass is set, the trial no longer counts as expired and the list reads its
		// one package again.
		setter.setKeyPass(true);
		assertFalse(setter.isExpire());
		assertEquals(1, db.getPkgList().size());
	}

	@Test
	public void aWrongKeyIsRefused() {
		assertFalse(setter.checkKey("0123456789ab"));
		assertFalse(setter.checkKey(""));
		assertFalse(setter.isRegister());
	}

	@Test
	public void patternIsUsedOnlyOnceSet() {
		// setUsePattern alone is not enough; isUsePattern also needs the pattern to be marked as
		// set.
		setter.setUsePattern(true);
		assertFalse(setter.isUsePattern());
		setter.setPattern("1235");
		setter.setPatternSet(true);
		assertTrue(setter.isUsePattern());
		assertTrue(setter.checkPattern("1235"));
		assertFalse(setter.checkPattern("5321"));
	}

	@Test
	public void passwordDefaultsTo8888AndAnOlderStoredOneMovesOver() {
		assertTrue(setter.checkPassword("8888"));
		prefs.edit().putString("password", "4321").commit();
		// initPasswordNew copies the old password preference over once; the second call, with a
		// different old value, keeps 4321.
		setter.initPasswordNew();
		assertEquals("4321", setter.getPassword());
		prefs.edit().putString("password", "1111").commit();
		setter.initPasswordNew();
		assertEquals("4321", setter.getPassword());
	}
}
