/*
 * Reads and writes the app's options and state in the default SharedPreferences, with each getter
 * supplying its own default for a key that has not been written. Every write uses commit, so the
 * value is on disk before the setter returns. Besides plain flags, it holds the unlock password or
 * pattern, the last unlocked package and its unlock time for the relock delay, one-time first-run
 * flags, a per-version flag, and a trial that runs out seven days after isExpire is first called
 * unless a key or licence registers the app.
 */
package com.bellebex.protect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * The app's settings and state, kept in the default SharedPreferences so that Pref's
 * preferences.xml edits the same keys.
 */
public class Setting {
	/**
	 * Seven days in milliseconds: 7 x 24 x 60 x 60 x 1000 = 604,800,000.
	 */
	private static final long TRIAL_LENGTH = 7L * 24 * 60 * 60 * 1000;

	private Context mContext;
	private SharedPreferences prefs;

	public Setting(Context context) {
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * A one-time flag: true on its first call only, then stored false.
	 */
	private boolean once(String key) {
		// A missing key reads as true, so only the first call sees true; that call also stores
		// false.
		boolean first = prefs.getBoolean(key, true);
		if (first)
			put(key, false);
		return first;
	}

	public boolean isEnable() {
		return prefs.getBoolean("enable", true);
	}

	public void setEnable(boolean enable) {
		put("enable", enable);
	}

	public boolean isAlwaysLock() {
		return prefs.getBoolean("always", true);
	}

	public void setAlwaysLock(boolean always) {
		put("always", always);
	}

	public boolean isFree() {
		return prefs.getBoolean("free", false);
	}

	public void setFree(boolean free) {
		put("free", free);
	}

	public void setLastPkg(String pkg) {
		prefs.edit().putString("lastpkg", pkg).commit();
	}

	public boolean isDiffTask(String pkg) {
		// With nothing stored the saved value is empty, so any non-empty package counts as a
		// different task until setLastPkg runs.
		return !pkg.equals(prefs.getString("lastpkg", ""));
	}

	public void setUnlockTime() {
		prefs.edit().putLong("unlocktime", System.currentTimeMillis()).commit();
	}

	public boolean isDelayExpire() {
		// With the default 30 second delay, an unlock at time t checked at t + 31,000 ms gives
		// 31,000 > 30,000, so the delay has expired. Before setUnlockTime is ever called the
		// stored time is 0, so the delay always counts as expired.
		return System.currentTimeMillis() - prefs.getLong("unlocktime", 0) > getInterval();
	}

	public boolean isDelayRelock() {
		return prefs.getBoolean("delayrelock", false);
	}

	/** The delay length in milliseconds; delay_value holds seconds. */
	public long getInterval() {
		// The value is kept as a string, so parseLong throws NumberFormatException for anything
		// that is not a whole number; the default "30" gives 30,000.
		return Long.parseLong(prefs.getString("delay", "30")) * 1000;
	}

	public boolean isDelayMode() {
		// The relock delay applies only when the always-lock option is off.
		return isDelayRelock() && !isAlwaysLock();
	}

	public boolean isShowUnlockStatus() {
		return prefs.getBoolean("unlocknot", true);
	}

	public boolean isLockWithScreen() {
		return prefs.getBoolean("screenrelock", true);
	}

	public boolean isHideRunningNot() {
		return prefs.getBoolean("hiderunningnot", false);
	}

	public void setRunningNotShow() {
		put("hiderunningnot", false);
	}

	/** The pattern is used only once one has been set. */
	public boolean isUsePattern() {
		return prefs.getBoolean("usepattern", false) && prefs.getBoolean("patternset", false);
	}

	public void setUsePattern(boolean use) {
		put("usepattern", use);
	}

	public void setPattern(String pattern) {
		prefs.edit().putString("pattern", pattern).commit();
	}

	public void setPatternSet(boolean set) {
		put("patternset", set);
	}

	public boolean checkPattern(String pattern) {
		return prefs.getString("pattern", "").equals(pattern);
	}

	public boolean isUseFeedback() {
		return prefs.getBoolean("vibrate", true);
	}

	public boolean isUseVFeedback() {
		return prefs.getBoolean("visiblepattern", true);
	}

	public String getPassword() {
		// Until a password is saved, 8888 is the answer that unlocks.
		return prefs.getString("newpassword", "8888");
	}

	public void setPasswordNew(String password) {
		prefs.edit().putString("newpassword", password).commit();
	}

	public boolean checkPassword(String t) {
		return getPassword().equals(t);
	}

	/** Moves a password stored under the older key to the current one. */
	public void initPasswordNew() {
		// Does nothing once newpassword exists, so it is harmless to call on every start.
		if (!prefs.contains("newpassword") && prefs.contains("password"))
			setPasswordNew(prefs.getString("password", ""));
	}

	public String getHint() {
		return prefs.getString("hint", "");
	}

	public boolean hasEmail() {
		return getEmail().length() > 0;
	}

	public String getEmail() {
		return prefs.getString("email", "");
	}

	public boolean isNumKeyboard() {
		return prefs.getBoolean("numkeyboard", false);
	}

	public boolean isAutoKey() {
		return prefs.getBoolean("autokey", false);
	}

	public boolean isShowTitle() {
		return prefs.getBoolean("showtitle", false);
	}

	public boolean isUseStatistics() {
		return prefs.getBoolean("statistics", true);
	}

	public void setUseStatistics(boolean use) {
		put("statistics", use);
	}

	public boolean isHasGallery() {
		return prefs.getBoolean("hasgallery", false);
	}

	public void setHasGallery(boolean has) {
		put("hasgallery", has);
	}

	public boolean isSamsungLauncher() {
		return prefs.getBoolean("samsunglauncher", false);
	}

	public void setSamsungLauncher(boolean samsung) {
		put("samsunglauncher", samsung);
	}

	/** First start: EntryView's set-up. */
	public boolean isFirst() {
		return once("first");
	}

	/** First password screen. */
	public boolean isFirst1point5() {
		return once("first15");
	}

	/** First unlock goes to the tutorial. */
	public boolean isFirst2() {
		return once("first2");
	}

	/** First PickActivity dialog. */
	public boolean isFirst3() {
		return once("first3");
	}

	/** First Main dialog. */
	public boolean isFirstV() {
		return once("firstv");
	}

	public boolean afterFirst12() {
		// Reads both one-time flags without consuming them, and is true only after isFirst and
		// isFirst2 have each been called once.
		return !prefs.getBoolean("first", true) && !prefs.getBoolean("first2", true);
	}

	/** True once for each versionCode of the installed app. */
	public boolean isNewVersion() {
		int code;
		try {
			code = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return false;
		}
		// A stored -1 means no version has been seen yet, so the first call after install stores
		// the code and returns true.
		if (prefs.getInt("versioncode", -1) == code)
			return false;
		prefs.edit().putInt("versioncode", code).commit();
		return true;
	}

	public String getID() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The key that belongs to this device is a one-way digest of its id. */
	public boolean checkKey(String key) {
		// The expected key is the first six bytes of a SHA-256 digest over a fixed prefix plus the
		// device id, written as twelve hex digits. Case and surrounding spaces in the entered key
		// are ignored, and a missing id or key fails.
		String id = getID();
		if (id == null || key == null)
			return false;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(("protect:" + id).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++)
				sb.append(String.format("%02x", digest[i]));
			return sb.toString().equalsIgnoreCase(key.trim());
		} catch (Exception e) {
			return false;
		}
	}

	public void setKeyPass(boolean pass) {
		put("keypass", pass);
	}

	public boolean isKeyPass() {
		return prefs.getBoolean("keypass", false);
	}

	/** The store's licence answer: no licence service answers here, so it stays false. */
	public boolean getLicensed() {
		return false;
	}

	public boolean isRegister() {
		return isKeyPass() || getLicensed();
	}

	/** Not registered, and more than seven days since the first start. */
	public boolean isExpire() {
		// firsttime is written on the first call, so the seven days count from that call, not from
		// install.
		if (!prefs.contains("firsttime"))
			prefs.edit().putLong("firsttime", System.currentTimeMillis()).commit();
		// For example, an unregistered app first checked eight days ago gives 691,200,000 >
		// 604,800,000, so the trial has expired.
		return !isRegister() && System.currentTimeMillis() - prefs.getLong("firsttime", 0) > TRIAL_LENGTH;
	}
}
