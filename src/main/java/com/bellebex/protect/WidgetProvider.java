/*
 * Builds the home-screen widget from Setting's protection flag and sends the same views to every
 * widget id in one call, so all placed widgets show the same state.
 */
package com.bellebex.protect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Shows the same views as MService.updateWidget: widget2 while protection is on, widget while off,
 * and a tap starts WidgetService.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The same PendingIntent for WidgetService serves both layouts, because the service reads
		// the protection state itself when tapped.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				new Intent(context, WidgetService.class), 0);
		RemoteViews views;
		if (new Setting(context).isEnable()) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget2);
			// Each layout has its own button id, so the click is bound only after the layout is
			// chosen.
			views.setOnClickPendingIntent(R.id.widget2_button, pendingIntent);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget);
			views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
		}
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
