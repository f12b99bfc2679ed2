/*
 * Starts the alarm machinery when the process starts and redraws the home screen widget. onCreate
 * seeds preference defaults before AlarmDirector turns on enabled alarms and the background
 * service, so those steps read filled-in settings. updateWidget reads the next alarm and its
 * active history record and pushes one RemoteViews to all NetAlarmWidget instances. AsyncFulfil
 * calls it at the end of each sync.
 */
package net.lorvirio.application;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import net.lorvirio.activity.NetAlarm;
import net.lorvirio.activity.R;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.director.AlarmDirector;
import net.lorvirio.helper.FormatHelper;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.widget.NetAlarmWidget;

public class NetAlarmApplication extends Application {

	private static final String TAG = NetAlarmApplication.class.getSimpleName();

	public final static int CURRENT_VERION = 11;

	@Override
	public void onCreate() {

		super.onCreate();

		// With readAgain set to false, defaults from R.xml.preferences are applied only once and
		// never overwrite values the user has changed.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		AlarmDirector.getInstance(getApplicationContext()).switchOnEnabled();
		AlarmDirector.getInstance(getApplicationContext()).switchOnService();
	}

	public static void updateWidget(Context context) {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		ComponentName thisWidget = new ComponentName(context,
				NetAlarmWidget.class);

		Alarm a = AlarmDao.getInstance(context).getNextAlarm();

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);

		if (a != null) {
			HistoryRecord activeRecord = 
				HistoryDao.getInstance(context).getActiveRecord(a.getId());
			// Names longer than six characters are cut to five plus "...", so "Morning" becomes
			// "Morni...", while a six-letter name stays whole.
			remoteViews.setTextViewText(
					R.id.widget_alarm,
					a.getName().length() > 6 ? a.getName().substring(0, 5)
							+ "..." : a.getName());
			remoteViews.setTextViewText(R.id.widget_time,
					FormatHelper.makeTime(a.getHours(), a.getMinutes()));
			// The music-on icon shows only when the alarm has an active history record whose
			// server id is above zero. No record, or an id of zero, shows music-off.
			remoteViews.setImageViewResource(R.id.widget_state,
					(activeRecord==null)?R.drawable.net_lorvirio_music_off:
					(activeRecord.getServerId()>0)?R.drawable.net_lorvirio_music_on:R.drawable.net_lorvirio_music_off);
		} else {
			remoteViews.setTextViewText(R.id.widget_alarm,
					context.getString(R.string.widget_alarms));
			remoteViews.setTextViewText(R.id.widget_time,
					context.getString(R.string.widget_alarms_off));
			// With no upcoming alarm, the texts fall back to the widget_alarms strings and the
			// state icon is set to a transparent colour.
			remoteViews.setImageViewResource(R.id.widget_state,
					android.R.color.transparent);
		}

		// Tapping anywhere on the widget opens the NetAlarm activity.
		Intent intent = new Intent(context, NetAlarm.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0 /* no requestCode */, intent, 0 /* no flags */);

		remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
}
