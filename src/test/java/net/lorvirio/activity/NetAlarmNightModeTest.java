/*
 * Robolectric tests of the night-mode screen opened from the main menu: the clock and weekday
 * marker shown on opening, the note icon when the next alarm has a song, and the power picker
 * whose timer finishes the screen. open() launches NetAlarm, clicks the night menu item and builds
 * NetAlarmNightMode from the started intent.
 */
package net.lorvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.model.Alarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class NetAlarmNightModeTest extends AppTestCase {

	/**
	 * One view per weekday, Sunday first, so index = Calendar.DAY_OF_WEEK - 1; ids are spelled as
	 * in the resources.
	 */
	private static final int[] DAYS = { R.id.nignt_sun_text, R.id.nignt_mon_text, R.id.nignt_tue_text,
			R.id.nignt_wed_text, R.id.nignt_thur_text, R.id.nignt_fri_text, R.id.nignt_sat_text };

	private NetAlarmNightMode open() throws Exception {
		NetAlarm main = Host.launch().get();
		shadowOf(main).clickMenuItem(R.id.net_menu_night);
		return Robolectric.buildActivity(NetAlarmNightMode.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void showsTimeTodayAndSongNoteOfNextAlarm() throws Exception {
		NetAlarmTest.storeLocale();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		NetAlarmWakeupTest.song(a);
		// The time is taken before and after opening, so the test still passes if the minute
		// changes between the two.
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		NetAlarmNightMode night = open();

		String time = ((TextView) night.findViewById(R.id.night_time_text)).getText().toString();
		assertTrue(time, time.equals(before) || time.equals(new SimpleDateFormat("HH:mm").format(new Date())));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so Monday gives index 1 into DAYS; only that
		// marker is visible.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		for (int d = 0; d < DAYS.length; d++) {
			assertEquals(d == today ? View.VISIBLE : View.INVISIBLE, night.findViewById(DAYS[d]).getVisibility());
		}
		ImageView note = (ImageView) night.findViewById(R.id.night_note);
		// NetAlarmWakeupTest.song gave the alarm a song, so the glowing note drawable is expected.
		assertEquals(R.drawable.net_lorvirio_music_on_glow, shadowOf(note.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void powerPickerSetsTimer() throws Exception {
		NetAlarmNightMode night = open();
		night.findViewById(R.id.night_power_button).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		Host.idle();
		Host.drag(picker.findViewById(R.id.timeWheel), 5, 1);
		picker.findViewById(R.id.picker_save_button).performClick();

		// Each ACTION_TIME_TICK marks one minute, so the screen must survive 120 ticks and finish
		// on the 121st, a timer of two hours.
		for (int minute = 0; minute < 120; minute++) {
			night.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			Host.idle();
		}
		assertFalse(night.isFinishing());
		night.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Host.idle();
		assertTrue(night.isFinishing());
	}
}
