/*
 * Robolectric tests of the main NetAlarm screen, plus static helpers other test classes share:
 * storeLocale seeds one locale and two categories through CategoryDao.sync, alarm stores an
 * enabled alarm through AlarmDao, and text reads a TextView's string. The tests cover the alarm
 * rows, the empty view, the release notes shown on first start and the about dialog's licence
 * toggle.
 */
package net.lorvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.CategoryDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.Category;
import net.lorvirio.model.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class NetAlarmTest extends AppTestCase {

	/**
	 * Seeds locale 1 ("en") with categories 10 "Rock" and 11 "Jazz"; the category argument of
	 * alarm() refers to these ids, so call this before checking category titles.
	 */
	public static void storeLocale() {
		Locale en = new Locale();
		en.setId(1);
		en.setName("en");
		en.setLanguage("en");
		Category c = new Category();
		c.setId(10);
		c.setTitle("Rock");
		c.setLocaleId(1);
		Category d = new Category();
		d.setId(11);
		d.setTitle("Jazz");
		d.setLocaleId(1);
		CategoryDao.getInstance(RuntimeEnvironment.getApplication()).sync(Arrays.asList(en), Arrays.asList(c, d));
	}

	/**
	 * Emergency 5 and snooze 3 are fixed, and the wake-up tests count on both; in these tests
	 * repeat 31 lists as "Weekdays", 64 as "Sun " and 0 is used for one-shot alarms.
	 */
	public static Alarm alarm(String name, int h, int m, int repeat, int category) {
		Alarm a = new Alarm();
		a.setName(name);
		a.setHours(h);
		a.setMinutes(m);
		a.setRepeat(repeat);
		a.setCategory(category);
		a.setEnabled(true);
		a.setEmergency(5);
		a.setSnooze(3);
		// The id returned by the insert is kept, so later lookups and scheduling use the stored
		// row's id.
		a.setId(AlarmDao.getInstance(RuntimeEnvironment.getApplication()).addAlarm(a));
		return a;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsStoredAlarms() throws Exception {
		storeLocale();
		alarm("Work", 7, 5, 31, 10);
		alarm("Sunday", 9, 30, 64, 11);
		ListView list = Host.launch().get().getListView();

		assertEquals(2, list.getAdapter().getCount());
		View work = list.getAdapter().getView(0, null, list);
		assertEquals("07:05", text(work, R.id.row_alarm_time));
		assertEquals("Weekdays", text(work, R.id.row_alarm_repeat));
		assertEquals("Rock", text(work, R.id.row_alarm_category));
		View sunday = list.getAdapter().getView(1, null, list);
		// The trailing space is part of the expected repeat text.
		assertEquals("Sun ", text(sunday, R.id.row_alarm_repeat));
		assertEquals("Jazz", text(sunday, R.id.row_alarm_category));
	}

	@Test
	public void emptyListShowsAddButton() throws Exception {
		ListView list = Host.launch().get().getListView();
		assertEquals(0, list.getAdapter().getCount());
		// With no alarms, the list's empty view is android.R.id.empty and it is visible.
		assertEquals(android.R.id.empty, list.getEmptyView().getId());
		assertTrue(list.getEmptyView().getVisibility() == View.VISIBLE);
	}

	@Test
	public void releaseNotesOnFirstStartAndAboutLicenceToggle() throws Exception {
		NetAlarm main = Host.launch().get();
		// The release notes open on the first launch; after cancelling them a second launch shows
		// no new dialog, so the latest one stays closed.
		Dialog notes = ShadowDialog.getLatestDialog();
		assertTrue(text(notes.getWindow().getDecorView(), R.id.net_lorvirio_notes).startsWith("Version 11"));
		notes.findViewById(R.id.net_notes_cancel).performClick();
		Host.launch();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(main).clickMenuItem(R.id.net_menu_about);
		View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String aboutText = text(about, R.id.net_about_text);
		about.findViewById(R.id.net_about_licence).performClick();
		assertEquals(Html.fromHtml(main.getString(R.string.netAlarm_licence)).toString(), text(about, R.id.net_about_text));
		assertEquals("", text(about, R.id.net_about_copyrigths));
		about.findViewById(R.id.net_about_cancel).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(aboutText, text(about, R.id.net_about_text));
	}
}
