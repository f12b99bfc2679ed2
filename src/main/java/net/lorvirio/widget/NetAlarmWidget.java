/*
 * Answers each widget update request by calling NetAlarmApplication.updateWidget with the context
 * alone; the manager and widget ids passed in are not used here.
 */
package net.lorvirio.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import net.lorvirio.application.NetAlarmApplication;

/**
 * Home-screen widget: shows the next alarm, filled by NetAlarmApplication.updateWidget.
 */
public class NetAlarmWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		NetAlarmApplication.updateWidget(context);
	}
}
