/*
 * Exercises the background guard MService. A protected package is stored through DBHelper, the
 * service is built and started with Robolectric, and the app in front is set through the shadow
 * ActivityManager task list or by appending START lines to the file named by LOGCAT_FILE. In
 * always-lock mode the service reacts to lines it reads from that log through a child process. In
 * delay relock mode a check runs on a 10-second tick, driven here by advancing the main looper.
 * Later commands reach the service as intents through send. After each test, protection is turned
 * off and the service is destroyed so the reader ends.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MServiceTest {
	/**
	 * Writes the same shared preferences that the service reads, so changes made here take effect
	 * on the service's next check.
	 */
	private final Setting setter = new Setting(app());
	private ServiceController<MService> service;

	/**
	 * Makes pkg the top activity of the only running task that the shadow ActivityManager reports.
	 */
	private void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/**
	 * The package is added before create so that the service finds it on its first read;
	 * startCommand uses start id 1.
	 */
	private MService start(String protectedPkg) {
		new DBHelper(app()).add(protectedPkg);
		service = Robolectric.buildService(MService.class).create().startCommand(0, 1);
		return service.get();
	}

	private void send(Intent intent) {
		// Later commands use start id 2; the main looper is then run so that work posted by the
		// command finishes.
		service.withIntent(intent).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delay relock in the other mode: MService then runs its check on each tick of 10 seconds. */
	private void delayMode() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("delayrelock", true)
				.putString("delay", "10").commit();
		setter.setAlwaysLock(false);
	}

	private Intent tick() {
		// Advancing by 11 seconds covers one full 10-second tick, after which any started activity
		// is returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Appends a START line to the device log (the logcat stand-in's file) until an activity starts. */
	private Intent logStart(String pkg) throws Exception {
		Intent next = null;
		// The log reader may not be running when the first line is written, so the line is
		// appended up to 20 times and checked after each write.
		for (int i = 0; i < 20 && next == null; i++) {
			try (FileWriter log = new FileWriter(System.getenv("LOGCAT_FILE"), true)) {
				// The line has the shape of an ActivityManager START entry naming pkg/.Main, the
				// form the reader is expected to react to.
				log.write("I/ActivityManager(  123): START u0 {cmp=" + pkg + "/.Main}\n");
			}
			next = nextActivity();
		}
		return next;
	}

	@After
	public void stop() {
		// Ends the log-reading thread, so it leaves later tests alone.
		setter.setEnable(false);
		// service is null when the test has already destroyed it itself.
		if (service != null)
			service.destroy();
	}

	@Test
	public void guardsAProtectedAppFromTheDeviceLog() throws Exception {
		inFront("com.example.mail");
		MService s = start("com.example.mail");

		// The service runs in the foreground with a notification titled App Protector.
		Notification running = shadowOf(s).getLastForegroundNotification();
		assertEquals("App Protector", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent ask = logStart("com.example.mail");
		assertEquals(Ask.class.getName(), className(ask));
		// Ask receives the guarded package in the extra "pkg".
		assertEquals("com.example.mail", ask.getStringExtra("pkg"));
	}

	@Test
	public void destroyingTheServiceEndsItsLogReader() throws Exception {
		// Child processes are recorded before the start, so that only a process started by the
		// service counts as the reader.
		Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
		start("com.example.bank");
		ProcessHandle reader = null;
		for (int i = 0; i < 50 && reader == null; i++) {
			Thread.sleep(100);
			reader = ProcessHandle.current().children().filter(p -> !before.contains(p)
					&& p.info().commandLine().orElse("").contains("ActivityManager:I")).findAny().orElse(null);
		}
		assertNotNull(reader);

		service.destroy();
		service = null;
		// onExit completes when the process ends; if it has not ended within 5 seconds, get throws
		// and the test fails.
		assertFalse(reader.onExit().get(5, TimeUnit.SECONDS).isAlive());
	}

	@Test
	public void freeInAlwaysLockModeAsksAgainOnAnotherProtectedApp() throws Exception {
		inFront("com.example.bank");
		start("com.example.bank");
		// The app is marked free, but the last unlocked package is a different one, so always-lock
		// mode must ask again and clear free.
		setter.setFree(true);
		setter.setLastPkg("com.example.mail");

		assertEquals(Ask.class.getName(), className(logStart("com.example.bank")));
		assertFalse(setter.isFree());
	}

	@Test
	public void delayModeAsksOnlyOnceTheDelayHasPassed() {
		delayMode();
		// A pattern that is set and in use makes the service open AskPattern instead of Ask.
		setter.setPattern("123");
		setter.setPatternSet(true);
		setter.setUsePattern(true);
		inFront("com.example.bank");
		start("com.example.bank");
		setter.setFree(true);
		setter.setUnlockTime();
		setter.setLastPkg("com.example.bank");
		// With an unlock time of now and a delay of 60 seconds, the first tick is still inside the
		// delay and starts nothing.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("delay", "60").commit();

		assertNull(tick());
		// Moving the unlock time 61 seconds back puts it past the 60-second delay, so the next
		// tick asks and clears free.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong("unlocktime", System.currentTimeMillis() - 61000).commit();
		Intent ask = tick();
		assertEquals(AskPattern.class.getName(), className(ask));
		assertFalse(setter.isFree());
	}

	@Test
	public void anUnprotectedAppInFrontIsLeftAlone() {
		delayMode();
		inFront("com.example.game");
		start("com.example.bank");

		// The app in front is not in the protected list, so the tick starts nothing.
		assertNull(tick());
	}

	@Test
	public void updateRereadsTheListAndStopsWhenProtectionIsOff() {
		delayMode();
		inFront("com.example.game");
		start("com.example.bank");
		// The game package is added after start; it is only guarded once the update intent makes
		// the service read the list again.
		new DBHelper(app()).add("com.example.game");
		send(new Intent().putExtra("update", true));
		assertEquals(Ask.class.getName(), className(tick()));

		setter.setEnable(false);
		send(new Intent().putExtra("update", true));
		// With protection off, an update makes the service stop itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void unlockShowsTheNotificationWhoseTapRelocks() {
		start("com.example.bank");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		setter.setFree(true);
		send(new Intent().putExtra("stat", "unlock"));
		// The unlock notification has id 1, and the unlock leaves the delay unexpired.
		Notification unlocked = shadowOf(nm).getNotification(1);
		assertNotNull(unlocked);
		assertFalse(setter.isDelayExpire());

		// The notification's tap intent carries stat "relock"; sending it cancels the notification
		// and clears free.
		Intent relock = shadowOf(unlocked.contentIntent).getSavedIntent();
		assertEquals("relock", relock.getStringExtra("stat"));
		send(relock);
		assertNull(shadowOf(nm).getNotification(1));
		assertFalse(setter.isFree());
	}

	@Test
	public void screenOnSendsAProtectedAppHome() {
		inFront("com.example.bank");
		start("com.example.bank");
		// The screen-on broadcast is turned into a service intent with stat "screen"; sent back
		// while a protected app is in front, it starts home.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(app()).getNextStartedService();
		assertEquals("screen", screen.getStringExtra("stat"));

		send(screen);
		assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
