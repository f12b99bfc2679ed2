/*
 * Drives the alarm editor end to end through its real screens. The main list opens NetAlarmAdd for
 * a result, helpers fill it in with clicks, dialog buttons and finger drags, and save passes the
 * result back to the main activity. The tests then check the stored alarm, the AlarmManager
 * entries and the list. main is a field because save must hand the result to the activity that
 * asked for it. Each test stores its data before Host.launch, since the main screen reads it on
 * start.
 */
package net.lorvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.CategoryDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.director.AlarmDirector;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.Category;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.model.Locale;
import net.lorvirio.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NetAlarmAddTest extends AppTestCase {

	private NetAlarm main;

	private NetAlarmAdd openEditor(IntentForResult started) {
		// Fails at once if the main screen started anything other than the editor.
		assertEquals(NetAlarmAdd.class.getName(), started.intent.getComponent().getClassName());
		// Builds the editor from the exact intent the main screen sent, so any extras it carries
		// reach the editor.
		return Robolectric.buildActivity(NetAlarmAdd.class, started.intent).setup().get();
	}

	/** Sets the time as a finger does: drags the dialog's hour and minute wheels, then presses OK. */
	private static void setTime(Activity add, int hours, int minutes) {
		add.findViewById(R.id.add_time_button).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Lets the dialog lay out, so the wheels have sizes before they are dragged.
		Host.idle();
		String[] names = { "hour", "minute" };
		int[] values = { hours, minutes };
		for (int w = 0; w < names.length; w++) {
			// Finds the platform TimePicker's own NumberPickers by their system id names.
			NumberPicker wheel = dialog.findViewById(Resources.getSystem().getIdentifier(names[w], "id", "android"));
			// A NumberPicker shows three rows, so each step is one third of its height: going from
			// 7 to 6 is -1, a drag down one row.
			Host.drag(wheel, 3, values[w] - wheel.getValue());
			// Confirms the drag landed on the exact value before OK is pressed.
			assertEquals(values[w], wheel.getValue());
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void pickOnWheel(Activity add, int button, int minutes) {
		add.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Host.idle();
		WheelView wheel = (WheelView) dialog.findViewById(R.id.timeWheel);
		// WheelView shows 5 items, hence 5 rows. The item index is taken as the minutes, so going
		// from item 0 to 20 is 20 steps up.
		Host.drag(wheel, 5, minutes - wheel.getCurrentItem());
		dialog.findViewById(R.id.picker_save_button).performClick();
	}

	/** Saves the editor and hands its result back to the main screen, as Android would. */
	private void save(NetAlarmAdd add, IntentForResult started) {
		add.findViewById(R.id.add_save_button).performClick();
		// The editor finishes only when saving succeeds; if validation fails, this assert fails.
		assertTrue(add.isFinishing());
		// Robolectric does not deliver results itself, so the editor's result code and intent are
		// passed to the main screen here, and idle runs whatever it posts in response.
		shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		Host.idle();
	}

	@Test
	public void addMenuStoresAndSchedulesAlarm() throws Exception {
		// Without a stored locale the add menu shows a warning instead of the editor, as the test
		// below shows.
		NetAlarmTest.storeLocale();
		main = Host.launch().get();
		shadowOf(main).clickMenuItem(R.id.net_menu_add);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		NetAlarmAdd add = openEditor(started);

		((android.widget.EditText) add.findViewById(R.id.add_title_edit)).setText("Gym");
		setTime(add, 6, 40);
		add.findViewById(R.id.add_repeat_button).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		ListView dayList = days.getListView();
		// Ticking items 0 and 2 gives repeat 1 | 4 = 5 below, so day i maps to bit 1 << i.
		dayList.performItemClick(dayList.getAdapter().getView(0, null, dayList), 0, 0);
		dayList.performItemClick(dayList.getAdapter().getView(2, null, dayList), 2, 2);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickOnWheel(add, R.id.add_emergency_button, 20);
		pickOnWheel(add, R.id.add_snooze_button, 10);
		save(add, started);

		List<Alarm> stored = AlarmDao.getInstance(main).getEnabledAlarms();
		assertEquals(1, stored.size());
		Alarm a = stored.get(0);
		assertEquals("Gym", a.getName());
		assertEquals(6, a.getHours());
		assertEquals(40, a.getMinutes());
		assertEquals(1 | 4, a.getRepeat());
		assertEquals(20, a.getEmergency());
		assertEquals(10, a.getSnooze());
		assertEquals(10, a.getCategory());
		// The main alarm uses the alarm id as its request code.
		assertEquals(a.getNextAlarm().getTimeInMillis(), Host.scheduled(a.getId()));
		// The emergency alarm uses id + 911 and fires 20 * 60 * 1000 = 1,200,000 ms after the main
		// alarm.
		assertEquals(a.getNextAlarm().getTimeInMillis() + 20 * 60 * 1000, Host.scheduled(a.getId() + 911));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm rings in"));
		assertEquals(1, main.getListView().getAdapter().getCount());
	}

	@Test
	public void saveRejectsMissingTimeAndLongSnooze() throws Exception {
		NetAlarmTest.storeLocale();
		main = Host.launch().get();
		// When the list is empty, tapping the empty view also opens the editor.
		main.findViewById(android.R.id.empty).performClick();
		NetAlarmAdd add = openEditor(shadowOf(main).getNextStartedActivityForResult());

		// Saving before any time is set raises the time error.
		add.findViewById(R.id.add_save_button).performClick();
		assertEquals(add.getString(R.string.netAlarmAdd_errdialog_time_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		setTime(add, 7, 0);
		// Even with a time set, a snooze of 5 picked on the wheel raises the snooze error.
		pickOnWheel(add, R.id.add_snooze_button, 5);
		add.findViewById(R.id.add_save_button).performClick();
		assertEquals(add.getString(R.string.netAlarmAdd_errdialog_snooze_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Both rejections leave the editor open and store nothing; getEnabledAlarms returns null
		// rather than an empty list when nothing is stored.
		assertFalse(add.isFinishing());
		assertNull(AlarmDao.getInstance(main).getEnabledAlarms());
	}

	@Test
	public void noLocalesShowsWarningInsteadOfEditor() throws Exception {
		// No locale is stored here, so the warning path is taken.
		main = Host.launch().get();
		shadowOf(main).clickMenuItem(R.id.net_menu_add);
		assertEquals(main.getString(R.string.netAlarmAdd_problemdialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.findViewById(android.R.id.empty).performClick();
		// The empty view shows the same warning again and starts no activity.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void editorOpensForLocaleWithoutCategories() throws Exception {
		Locale en = new Locale();
		en.setId(1);
		en.setName("en");
		// Stores one locale together with an empty category list.
		CategoryDao.getInstance(RuntimeEnvironment.getApplication()).sync(Arrays.asList(en), new ArrayList<Category>());
		main = Host.launch().get();
		shadowOf(main).clickMenuItem(R.id.net_menu_add);
		NetAlarmAdd add = openEditor(shadowOf(main).getNextStartedActivityForResult());
		// The spinner is empty, yet the editor still opens.
		assertEquals(0, ((Spinner) add.findViewById(R.id.add_category_spinner)).getAdapter().getCount());
	}

	/** Opens the main screen and taps the alarm's row, which asks for the editor. */
	private IntentForResult tapRow(Alarm a) throws Exception {
		main = Host.launch().get();
		ListView list = main.getListView();
		// Taps row 0 with the alarm's id as the item id, as the list would supply it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, a.getId());
		return shadowOf(main).getNextStartedActivityForResult();
	}

	@Test
	public void rowTapEditsAndReArmsAlarm() throws Exception {
		NetAlarmTest.storeLocale();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		IntentForResult started = tapRow(a);
		NetAlarmAdd add = openEditor(started);
		// The editor shows the stored time as zero-padded HH:MM.
		assertEquals("07:05", ((android.widget.Button) add.findViewById(R.id.add_time_button)).getText().toString());

		setTime(add, 8, 15);
		save(add, started);
		Alarm edited = AlarmDao.getInstance(main).getAlarm(a.getId());
		assertEquals(8, edited.getHours());
		assertEquals(15, edited.getMinutes());
		assertEquals("Work", edited.getName());
		// The edited alarm is re-armed at its new next time under the same request code.
		assertEquals(edited.getNextAlarm().getTimeInMillis(), Host.scheduled(a.getId()));
	}

	@Test
	public void unchangedEditIsNotRewritten() throws Exception {
		NetAlarmTest.storeLocale();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		IntentForResult started = tapRow(a);
		NetAlarmAdd add = openEditor(started);
		a.setName("Changed elsewhere");
		// The row changes in the database after the editor has loaded it; because saving without
		// edits keeps the change, the editor does not write back an alarm it left untouched.
		AlarmDao.getInstance(main).updateAlarm(a.getId(), a);

		save(add, started);
		assertEquals("Changed elsewhere", AlarmDao.getInstance(main).getAlarm(a.getId()).getName());
	}

	@Test
	public void contextDeleteRemovesAlarmAndHistory() throws Exception {
		NetAlarmTest.storeLocale();
		final Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		HistoryRecord r = new HistoryRecord();
		r.setLocalId(a.getId());
		r.setServerId(3);
		// Ties a history record to the alarm through its local id.
		HistoryDao.getInstance(RuntimeEnvironment.getApplication()).addHistoryRecord(r);
		main = Host.launch().get();
		// A clock change re-arms the enabled alarms, this one and its emergency among them.
		main.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Host.idle();
		assertEquals(a.getNextAlarm().getTimeInMillis(), Host.scheduled(a.getId()));
		assertTrue(Host.scheduled(a.getId() + 911) > 0);
		final ListView list = main.getListView();
		// A hand-built menu item supplies the context info for row 0 with the alarm's id, since
		// the test menu item carries none by itself.
		main.onContextItemSelected(new RoboMenuItem(R.id.net_options_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, a.getId());
			}
		});
		Host.idle();

		assertNull(AlarmDao.getInstance(main).getAlarm(a.getId()));
		// The history record goes together with the alarm.
		assertNull(HistoryDao.getInstance(main).getActiveRecord(a.getId()));
		assertEquals(0, list.getAdapter().getCount());
		// Both AlarmManager entries, the main one and the emergency one, are cancelled.
		assertNull(Host.alarm(a.getId()));
		assertNull(Host.alarm(a.getId() + 911));
	}

	@Test
	public void rowBoxSwitchesAlarmOffAndOn() throws Exception {
		NetAlarmTest.storeLocale();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		main = Host.launch().get();
		// The application arms enabled alarms when it starts; this one was stored since.
		AlarmDirector.getInstance(main).switchOnEnabled();
		// Kept so the re-enabled alarm can be checked against the same trigger time.
		long armed = a.getNextAlarm().getTimeInMillis();
		assertEquals(armed, Host.scheduled(a.getId()));
		ListView list = main.getListView();
		CheckBox box = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.row_alarm_enabled);

		// The first click disables the alarm and cancels both entries; the second click re-arms
		// the main entry at the same time.
		box.performClick();
		assertFalse(AlarmDao.getInstance(main).getAlarm(a.getId()).isEnabled());
		assertEquals(-1, Host.scheduled(a.getId()));
		assertEquals(-1, Host.scheduled(a.getId() + 911));
		box.performClick();
		assertTrue(AlarmDao.getInstance(main).getAlarm(a.getId()).isEnabled());
		assertEquals(armed, Host.scheduled(a.getId()));
	}
}
