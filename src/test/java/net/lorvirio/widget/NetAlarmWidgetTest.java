/*
 * Checks the home-screen widget's texts before and after an alarm exists, and that tapping it
 * opens NetAlarm. It also checks that an ACTION_TIME_CHANGED broadcast re-arms each enabled alarm
 * at its next ring time, while a disabled one stays unarmed.
 */
package net.lorvirio.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.activity.NetAlarm;
import net.lorvirio.activity.NetAlarmTest;
import net.lorvirio.activity.R;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.model.Alarm;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget, and the clock changes that re-arm alarms. */
public class NetAlarmWidgetTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsNextAlarmOrNoAlarmTexts() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidget(NetAlarmWidget.class, R.layout.widget_layout);
		// With no alarm stored, the widget shows its default texts.
		assertEquals("Alarms", text(shadowOf(widgets).getViewFor(widget), R.id.widget_alarm));
		assertEquals("off", text(shadowOf(widgets).getViewFor(widget), R.id.widget_time));

		NetAlarmTest.storeLocale();
		NetAlarmTest.alarm("Morning", 7, 5, 127, 10);
		// The test relies on pausing the launched main activity to refresh the widget with the new
		// alarm.
		Host.launch().pause();
		View shown = shadowOf(widgets).getViewFor(widget);
		// The name is cut to its first five characters plus an ellipsis: Morning, seven letters,
		// shows as Morni....
		assertEquals("Morni...", text(shown, R.id.widget_alarm));
		assertEquals("07:05", text(shown, R.id.widget_time));
		shown.findViewById(R.id.widget_layout).performClick();
		assertEquals(NetAlarm.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void timeChangeReArmsEnabledAlarms() throws Exception {
		NetAlarmTest.storeLocale();
		Alarm work = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		Alarm gym = NetAlarmTest.alarm("Gym", 18, 30, 4, 11);
		Alarm off = NetAlarmTest.alarm("Off", 9, 0, 0, 10);
		AlarmDao.getInstance(app).updateEnabled(off.getId(), false);

		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Host.idle();
		assertEquals(work.getNextAlarm().getTimeInMillis(), Host.scheduled(work.getId()));
		assertEquals(gym.getNextAlarm().getTimeInMillis(), Host.scheduled(gym.getId()));
		// The disabled alarm is expected to have no schedule, which Host.scheduled reports as -1.
		assertEquals(-1, Host.scheduled(off.getId()));
	}
}
