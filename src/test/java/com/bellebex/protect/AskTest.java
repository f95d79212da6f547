/*
 * Robolectric tests of the unlock screens for a locked package: Ask with a typed password,
 * AskPattern with a drawn pattern, and Ask's email recovery. Each test checks what the app leaves
 * behind: the started service and its "stat" extra, the Setting flags for a freed user and the
 * last package, the next started activity and dialogs, a toast, and the body a test HTTP server
 * receives.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static com.bellebex.protect.Support.click;
import static com.bellebex.protect.Support.dialog;
import static com.bellebex.protect.Support.draw;
import static com.bellebex.protect.Support.message;
import static com.bellebex.protect.Support.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AskTest {
	/**
	 * Shares the app's default preferences, so it sees what the screens write and seeds what they
	 * read.
	 */
	private final Setting setter = new Setting(app());

	/**
	 * Opens Ask for a sample package, types the password and presses the yes button.
	 */
	private Ask enter(String password) {
		Ask ask = open(Ask.class, "com.example.mail");
		((EditText) ask.findViewById(R.id.ask_edit)).setText(password);
		click(ask, R.id.yes);
		return ask;
	}

	@Test
	public void theRightPasswordFreesTheUserForThatApp() {
		// 8888 is Setting's default password, since none has been saved.
		Ask ask = enter("8888");
		assertEquals("unlock", shadowOf(app()).getNextStartedService().getStringExtra("stat"));
		assertTrue(setter.isFree());
		assertFalse(setter.isDiffTask("com.example.mail"));
		// No activity starts after a right answer; the screen only finishes, which leaves the user
		// in the unlocked app.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue(ask.isFinishing());
	}

	@Test
	public void wrongOrEmptyPasswordsShowTheDialogAndBackGoesHome() {
		String home = Support.homes();
		Ask ask = enter("8887");
		// The wrong-password dialog repeats the text that was typed.
		assertTrue(message(dialog()).toString().contains("8887"));
		assertFalse(setter.isFree());
		dialog().dismiss();
		// Pressing yes again shows the dialog again, so each failed attempt raises it anew.
		click(ask, R.id.yes);
		assertTrue(dialog().isShowing());

		// Back from the lock screen goes to the home screen that Support.homes reports, not to the
		// locked app.
		ask.onBackPressed();
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertTrue(next.hasCategory("android.intent.category.HOME"));
		assertEquals(home, className(next));
	}

	@Test
	public void theRightPatternFreesTheUserAndAWrongOneShowsTheStatus() {
		// Under LockPatternUtils.patternToStringSave, cell indexes 0, 1, 2, 4 encode as "1235",
		// the stored pattern, while 0, 1, 5 encode as "126".
		setter.setPattern("1235");
		AskPattern ask = open(AskPattern.class, "com.example.mail");
		draw(ask.findViewById(R.id.askpattern_pattern), 0, 1, 5);
		assertEquals(ask.getString(R.string.askpattern_status_wrong),
				((TextView) ask.findViewById(R.id.askpattern_status)).getText().toString());
		assertFalse(setter.isFree());

		draw(ask.findViewById(R.id.askpattern_pattern), 0, 1, 2, 4);
		assertEquals("unlock", shadowOf(app()).getNextStartedService().getStringExtra("stat"));
		assertTrue(setter.isFree());
		assertTrue(ask.isFinishing());
	}

	@Test
	public void theEmailButtonSaysWhenNoAddressIsSet() {
		Ask ask = open(Ask.class, "com.example.mail");
		click(ask, R.id.ask_email);
		// With no address stored, the email button only shows the not-found message.
		assertEquals(ask.getString(R.string.ask_email_not_found), message(dialog()).toString());
	}

	@Test
	public void sendPostsTheAddressAndPasswordToTheRecoveryServer() throws Exception {
		BlockingQueue<String> posts = new ArrayBlockingQueue<String>(1);
		HttpServer server = Support.recoveryServer(posts);
		try {
			// The address goes straight into preferences because Setting has no setter for it.
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("email", "me@example.org").commit();
			setter.setPasswordNew("2468");
			Ask ask = open(Ask.class, "com.example.mail");
			click(ask, R.id.ask_email);
			AlertDialog dialog = dialog();
			assertTrue(message(dialog).toString().contains("me@example.org"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work posted by the click before the test reads the
			// result.
			shadowOf(Looper.getMainLooper()).idle();

			// The body is form-encoded, so the @ in the address arrives as %40.
			assertEquals("e=me%40example.org&p=2468", posts.poll(10, TimeUnit.SECONDS));
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Email Sent to me@example.org"));
		} finally {
			// Clears the recovery URL property and stops the server, so later tests start without
			// either.
			System.clearProperty("protect.recovery.url");
			server.stop(0);
		}
	}
}
