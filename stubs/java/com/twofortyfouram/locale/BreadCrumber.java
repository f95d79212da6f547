/*
 * Stand-in for the Locale host's plug-in helper: builds the title breadcrumb from the one the host
 * put in the intent.
 */
package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

public final class BreadCrumber {
	private static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

	private BreadCrumber() {
	}

	public static String generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
		String breadcrumb = intent == null ? null : intent.getStringExtra(EXTRA_BREADCRUMB);
		if (breadcrumb == null || breadcrumb.length() == 0)
			return currentCrumb;
		return breadcrumb + " > " + currentCrumb;
	}
}
