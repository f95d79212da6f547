/*
 * Launches EntryView the way a home screen would and checks where it sends the user on a first
 * start and on a later one. On the first start it must start MService, fill DBHelper with default
 * packages plus an installed task killer, leave out an app labelled Gallery while noting that one
 * exists, note a Samsung home screen, and open MAsk for this app. On a later start with a pattern
 * set and protection off, it opens MAskPattern and starts no service.
 */
package com.bellebex.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.Html;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts EntryView as the launcher does and returns the activity it opens. */
	private Intent launch() throws InterruptedException {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, EntryView.class);
		Robolectric.buildActivity(EntryView.class, launcher).setup();
		return Support.nextActivity();
	}

	@Test
	public void firstStartSetsUpProtectionAndOpensPasswordScreen() throws Exception {
		// The task killer's label is styled text, so it must still be recognised when its label is
		// not a plain String.
		Support.install("com.example.killer", Html.fromHtml("<i>Advanced Task Killer</i>"));
		Support.install("com.example.photos", "Gallery");
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		// Making this package the HOME handler is what the test expects to turn isSamsungLauncher
		// on.
		home.activityInfo.packageName = "com.sec.android.app.launcher";
		home.activityInfo.name = "Launcher";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

		Intent next = launch();

		assertEquals(MAsk.class.getName(), next.getComponent().getClassName());
		assertEquals(app.getPackageName(), next.getStringExtra("pkg"));
		assertEquals(MService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		List<String> list = new DBHelper(app).getPkgList();
		assertTrue(list.containsAll(Arrays.asList("com.android.settings", "com.android.mms",
				"com.android.packageinstaller", "com.example.killer")));
		assertFalse(list.contains("com.example.photos"));
		Setting setter = new Setting(app);
		assertTrue(setter.isHasGallery());
		assertTrue(setter.isSamsungLauncher());
	}

	@Test
	public void laterStartWithPatternAndProtectionOffOpensPatternScreenOnly() throws Exception {
		Setting setter = new Setting(app);
		// Calling isFirst consumes the one-time flag, so the launch below counts as a later start.
		setter.isFirst();
		setter.setPattern("123");
		setter.setPatternSet(true);
		setter.setUsePattern(true);
		// With protection off, no MService start is expected.
		setter.setEnable(false);

		Intent next = launch();

		assertEquals(MAskPattern.class.getName(), next.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
