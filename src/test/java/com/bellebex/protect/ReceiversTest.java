/*
 * Checks the app's broadcast receivers under Robolectric: boot and package-replaced broadcasts
 * start MService, a reset broadcast stores a new password, the Locale host's fire-setting intent
 * changes protection settings and tells the service to update, and the device-admin receiver shows
 * toasts. Tests either deliver a real broadcast through send or call onReceive directly, then read
 * the state back through a Setting on the same application.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static com.bellebex.protect.Support.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Setting setter = new Setting(app());

	/**
	 * Sending only queues the broadcast; idling the main looper delivers it, so without the idle
	 * the asserts would still see the old state.
	 */
	private void send(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the intent the Locale host fires at a plug-in: the action goes into the nested bundle
	 * under LOCALE_ACTION, and a null action leaves that key out of the bundle.
	 */
	private Intent fire(String action) {
		Bundle bundle = new Bundle();
		if (action != null)
			bundle.putString(LocaleConstants.LOCALE_ACTION, action);
		return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
	}

	@Test
	public void bootAndPackageChangesStartTheService() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(MService.class.getName(), className(shadowOf(app()).getNextStartedService()));
		// Robolectric registers the manifest's filter without its data scheme, so the intent carries none.
		send(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		assertEquals(MService.class.getName(), className(shadowOf(app()).getNextStartedService()));
	}

	@Test
	public void aResetBroadcastSetsTheNewPassword() {
		send(new Intent(app(), ResetReceiver.class).putExtra("newpassword", "1357"));
		assertTrue(setter.checkPassword("1357"));
	}

	@Test
	public void theLocaleHostsFireAppliesTheActionAndTellsTheService() {
		// Free is set first so the asserts below can show that SET_NON_ALWAYS clears it; the
		// started service intent must carry update set to true.
		setter.setFree(true);
		send(fire(LocaleConstants.LOCALE_ACTION_SET_NON_ALWAYS));
		assertFalse(setter.isAlwaysLock());
		assertFalse(setter.isFree());
		assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("update", false));

		send(fire(LocaleConstants.LOCALE_ACTION_UNLOCK));
		assertFalse(setter.isEnable());
		send(fire(LocaleConstants.LOCALE_ACTION_SET_ALWAYS));
		assertTrue(setter.isEnable());
		assertTrue(setter.isAlwaysLock());
	}

	@Test
	public void theLocaleReceiverRefusesMalformedIntents() {
		LocaleReceiver receiver = new LocaleReceiver();
		setter.setFree(true);
		// None of these four inputs may change a setting or start the service: a wrong intent
		// action, no bundle, a bundle without an action, and an empty action.
		receiver.onReceive(app(), fire(LocaleConstants.LOCALE_ACTION_UNLOCK).setAction("other"));
		receiver.onReceive(app(), new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
		receiver.onReceive(app(), fire(null));
		receiver.onReceive(app(), fire(""));
		assertTrue(setter.isEnable());
		assertTrue(setter.isFree());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void theAdminReceiverToastsAndWarns() {
		AdminReceiver receiver = new AdminReceiver();
		receiver.onReceive(app(), new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		assertEquals("APP Device Admin: enabled", ShadowToast.getTextOfLatestToast());
		receiver.onReceive(app(), new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		assertEquals("APP Device Admin: disabled", ShadowToast.getTextOfLatestToast());
		assertTrue(receiver.onDisableRequested(app(), new Intent()).toString().contains("bypassing"));
	}
}
