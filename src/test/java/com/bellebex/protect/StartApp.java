/*
 * Follows the hand-off from the launcher's EntryView to the screen it starts. Support.nextActivity
 * reads the recorded started activities, the next screen is built from that intent, and print
 * walks its view tree depth first before the decor view is drawn into a bitmap.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the launcher's part under Robolectric, which stands in for Android here. It
 * starts EntryView from the launcher intent, opens the screen EntryView starts, prints its class
 * and texts and saves it as target/start.png. It asserts nothing; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, EntryView.class);
		// setup runs create, start and resume and makes the activity visible, so EntryView has had
		// its chance to start the next screen.
		Robolectric.buildActivity(EntryView.class, launch).setup();
		Intent next = Support.nextActivity();
		// If nothing was started within the wait, the run reports it and ends without failing.
		if (next == null) {
			System.out.println("EntryView started no activity");
			return;
		}
		// The intent must name a component; its class is loaded by name and must be an Activity,
		// or asSubclass throws ClassCastException.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		System.out.println("Started: " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's size after setup; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist, or FileOutputStream throws.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	/**
	 * A view that is not VISIBLE is skipped along with its whole subtree; Buttons and EditTexts
	 * print too, since they are TextViews, with any hint.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": \"" + tv.getText() + "\""
					+ (tv.getHint() != null ? " hint \"" + tv.getHint() + "\"" : ""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
