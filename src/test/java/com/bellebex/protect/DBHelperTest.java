/*
 * Checks DBHelper's package list: a package added twice appears once, the launcher and this app
 * are never stored, and remove drops a single entry.
 */
package com.bellebex.protect;

import static com.bellebex.protect.Support.app;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void theListKeepsOneEntryAPackageAndNeverTheWhiteListed() {
		DBHelper db = new DBHelper(app());
		db.add("com.android.launcher");
		db.add(app().getPackageName());
		db.add("com.example.mail");
		db.add("com.example.bank");
		// Mail was added before bank, yet bank comes first, so getPkgList does not return packages
		// in the order they were added.
		db.add("com.example.mail");
		assertEquals(Arrays.asList("com.example.bank", "com.example.mail"), db.getPkgList());

		db.remove("com.example.bank");
		assertEquals(Arrays.asList("com.example.mail"), db.getPkgList());
	}
}
