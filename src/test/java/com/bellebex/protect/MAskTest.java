/*
 * Drives the in-app password screen MAsk under Robolectric. Each test opens it for the app's own
 * package, types or clicks, and then checks what the shadow application recorded as the next
 * started activity or service, or which dialog is showing. Shared preferences written before the
 * screen opens choose the hint, the keypad and auto-unlock. The first-unlock test relies on a
 * fresh state in which the tutorial has not yet been seen. The recovery test runs a local HTTP
 * server from Support that puts each POST body into a queue.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.dialog;
import static com.bellebex.protect.Support.message;
import static com.bellebex.protect.Support.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MAskTest {
	/**
	 * The app's own package name, passed to open so that MAsk guards this app itself and not
	 * another package.
	 */
	private final String self = app().getPackageName();

	/**
	 * Opens a fresh MAsk, types the password and presses yes, then returns the screen so the
	 * caller can check the result.
	 */
	private MAsk enter(String password) {
		MAsk ask = open(MAsk.class, self);
		((EditText) ask.findViewById(R.id.ask_edit)).setText(password);
		click(ask, R.id.yes);
		return ask;
	}

	@Test
	public void firstUnlockOpensTheTutorialThenMain() {
		MAsk first = enter("8888");
		// Only the first open shows the default password as the hint and hides the recovery email
		// button.
		assertEquals("enter 8888 here", ((EditText) first.findViewById(R.id.ask_edit)).getHint().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.ask_email).getVisibility());
		// getNextStartedActivity removes the intent it returns, so each later call sees the next
		// start in order.
		assertEquals(Intro.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
		// The unlock is also reported to the service as a started service intent with stat
		// "unlock".
		assertEquals("unlock", shadowOf(app()).getNextStartedService().getStringExtra("stat"));
		assertTrue(first.isFinishing());

		// The first unlock has already been recorded, so this one goes to Main, shows no hint and
		// shows the email button.
		MAsk later = enter("8888");
		assertNull(((EditText) later.findViewById(R.id.ask_edit)).getHint());
		assertEquals(View.VISIBLE, later.findViewById(R.id.ask_email).getVisibility());
		assertEquals(Main.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
	}

	@Test
	public void aWrongOrEmptyPasswordShowsTheDialogWithTheEntry() {
		MAsk ask = enter("1234");
		// The dialog repeats the wrong entry, the field is cleared for a new try, and no activity
		// starts.
		assertTrue(message(dialog()).toString().contains("1234"));
		assertEquals("", ((EditText) ask.findViewById(R.id.ask_edit)).getText().toString());
		assertNull(shadowOf(app()).getNextStartedActivity());

		dialog().dismiss();
		// Yes is pressed again on the now empty field: a dialog must show again and nothing
		// unlocks.
		click(ask, R.id.yes);
		assertTrue(dialog().isShowing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void cancelAndBackGoHome() {
		MAsk ask = open(MAsk.class, self);
		click(ask, R.id.cancel);
		assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
		assertTrue(ask.isFinishing());

		// homes() gives a class name that the home intent started on back must match.
		String home = Support.homes();
		open(MAsk.class, self).onBackPressed();
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertTrue(next.hasCategory("android.intent.category.HOME"));
		assertEquals(home, className(next));
	}

	@Test
	public void theRecoveryEmailIsSentOverHttps() throws Exception {
		// Capacity one is enough because only the first POST body is awaited; poll waits up to 10
		// seconds for it.
		BlockingQueue<String> posts = new ArrayBlockingQueue<String>(1);
		HttpServer server = Support.recoveryServer(posts);
		try {
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("email", "me@example.org")
					.putBoolean("first15", false).commit();
			// Stores a new password so that the recovery request carries a known value.
			new Setting(app()).setPasswordNew("2468");
			click(open(MAsk.class, self), R.id.ask_email);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the main looper so that the work posted by the positive button runs.
			shadowOf(Looper.getMainLooper()).idle();

			// The body is form-encoded: the stored email with its @ percent-encoded, then the new
			// password.
			assertEquals("e=me%40example.org&p=2468", posts.poll(10, TimeUnit.SECONDS));
			String sent = null;
			// The log line may come after the POST arrives, so the logs are scanned every 100 ms,
			// up to 50 times, which is about 5 seconds.
			for (int i = 0; i < 50 && sent == null; i++) {
				Thread.sleep(100);
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Protect"))
					if (item.msg.startsWith("MHttpGet: request to "))
						sent = item.msg;
			}
			assertTrue(sent, sent.startsWith("MHttpGet: request to https://"));
		} finally {
			// The property is cleared and the server is stopped even when an assertion fails, so
			// later tests do not reach it.
			System.clearProperty("protect.recovery.url");
			server.stop(0);
		}
	}

	@Test
	public void settingsGiveTheHintKeypadAndAutoUnlock() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("hint", "the year")
				.putBoolean("numkeyboard", true).putBoolean("autokey", true).commit();
		MAsk ask = open(MAsk.class, self);
		EditText edit = (EditText) ask.findViewById(R.id.ask_edit);
		assertEquals("the year", ((TextView) ask.findViewById(R.id.ask_hint)).getText().toString());
		// With numkeyboard on, the field uses the phone keypad input type.
		assertEquals(InputType.TYPE_CLASS_PHONE, edit.getInputType());

		// With autokey on, three digits start nothing; the fourth digit completes the password and
		// unlocks without pressing yes, and this first unlock leads to Intro.
		edit.setText("888");
		assertNull(shadowOf(app()).getNextStartedActivity());
		edit.append("8");
		assertEquals(Intro.class.getName(), className(shadowOf(app()).getNextStartedActivity()));
	}
}
