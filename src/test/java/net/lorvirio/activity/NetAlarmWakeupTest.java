/*
 * Robolectric tests of an alarm going off: ring() arms the alarm through AlarmDirector, fires its
 * AlarmManager entry and builds NetAlarmWakeup from the activity the receiver started, and play()
 * runs NetAlarmPlayer from the started service intent. The tests cover the song or ringtone
 * played, dismissing (wake time stored, repeating alarm re-armed, one-shot alarm disabled),
 * snoozing by screen area, shake or leaving, and the automatic off time. setUp seeds the locale
 * and records every MediaPlayer that is created, so checks after play() see the last one. song()
 * and ring() are static so other test classes can use them.
 */
package net.lorvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.application.Prefs;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.director.AlarmDirector;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.player.NetAlarmPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm rings: AlarmManager broadcast, receiver, wake-up screen and player. */
public class NetAlarmWakeupTest extends AppTestCase {

	private Application app;
	/**
	 * Set by the create listener to the most recently created MediaPlayer and its shadow.
	 */
	private ShadowMediaPlayer player;
	private MediaPlayer media;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		NetAlarmTest.storeLocale();
		// The host's media framework knows every source it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Runs for each MediaPlayer created, overwriting both fields.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			media = mp;
			player = shadow;
		});
	}

	/** An alarm set for the minute before now, as it is when it rings. */
	static Alarm ringingAlarm(int repeat) throws InterruptedException {
		// One minute back makes the dismiss report a wake time of at least 60 s.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -1);
		// Just after midnight, one minute back lands on yesterday, so the stored hour and minute
		// would name yesterday's time; wait a minute and try again.
		if (c.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			Thread.sleep(60 * 1000);
			return ringingAlarm(repeat);
		}
		return NetAlarmTest.alarm("Morning", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), repeat, 10);
	}

	/**
	 * Stores an active record with server id 101 and copies a WAV file into FILES_PATH as 101.mp3,
	 * named after that id, so a song counts as downloaded.
	 */
	static HistoryRecord song(Alarm a) throws Exception {
		HistoryRecord r = new HistoryRecord();
		r.setLocalId(a.getId());
		r.setServerId(101);
		r.setSinger("The Early Birds");
		r.setSong("Rise and Shine");
		r.setGreeting("Good morning!");
		r.setMode(true);
		HistoryDao.getInstance(RuntimeEnvironment.getApplication()).addHistoryRecord(r);
		// mkdirs first, because Files.copy does not create missing parent directories.
		new File(Prefs.FILES_PATH).mkdirs();
		Files.copy(new File("stubs/alarm-server/songs/101.wav").toPath(), new File(Prefs.FILES_PATH + "101.mp3").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Re-read from the DAO so the returned record carries its stored id.
		return HistoryDao.getInstance(RuntimeEnvironment.getApplication()).getActiveRecord(a.getId());
	}

	/** Arms the alarm, fires it as AlarmManager would and opens the screen the receiver started. */
	static ActivityController<NetAlarmWakeup> ring(Alarm a) {
		Application app = RuntimeEnvironment.getApplication();
		AlarmDirector.getInstance(app).switchOnAlarm(a, false);
		// Delivers the pending intent registered for this alarm, as AlarmManager would at the set
		// time.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(Host.alarm(a.getId()));
		Host.idle();
		// The receiver starts the screen from the application context, so the intent is read from
		// the application's shadow.
		Intent wake = shadowOf(app).getNextStartedActivity();
		assertEquals(NetAlarmWakeup.class.getName(), wake.getComponent().getClassName());
		return Robolectric.buildActivity(NetAlarmWakeup.class, wake).setup();
	}

	/** Runs the player the receiver started, as the host would. */
	private void play() {
		Intent start = shadowOf(app).getNextStartedService();
		// The service intent carries the player's class name as its action, not as its component.
		assertEquals(NetAlarmPlayer.class.getName(), start.getAction());
		// Flags 0 and start id 1.
		Robolectric.buildService(NetAlarmPlayer.class, start).create().startCommand(0, 1);
	}

	@Test
	public void ringingShowsWakeupAndPlaysDownloadedSong() throws Exception {
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		song(a);
		NetAlarmWakeup wakeup = ring(a).get();
		assertEquals("Good morning!", wakeup.messageText.getText().toString());
		assertEquals(a.getId(), ((Alarm) wakeup.getIntent().getParcelableExtra(Alarm.class.getName())).getId());

		play();
		assertTrue(player.isReallyPlaying());
		assertTrue(media.isLooping());
		// The source differs from the DEFAULT_SOUND fallback, so the copied song is what plays.
		assertNotEquals(DataSource.toDataSource(app, Uri.parse("DEFAULT_SOUND")), player.getDataSource());
	}

	@Test
	public void ringingWithoutSongPlaysPreferenceRingtone() throws Exception {
		String ring = "content://settings/system/alarm_alert";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ring", ring).commit();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		NetAlarmWakeup wakeup = ring(a).get();
		HistoryRecord r = wakeup.getIntent().getParcelableExtra(HistoryRecord.class.getName());
		// Without a stored song the record passed has server id 0 and mode false, and the "ring"
		// preference URI is played.
		assertEquals(0, r.getServerId());
		assertFalse(r.getMode());

		play();
		assertTrue(player.isReallyPlaying());
		assertEquals(DataSource.toDataSource(app, Uri.parse(ring)), player.getDataSource());
	}

	@Test
	public void dismissStoresWakeTimeAndReArmsRepeatingAlarm() throws Exception {
		// Repeat 127 makes every day a ringing day.
		Alarm a = ringingAlarm(127);
		HistoryRecord r = song(a);
		NetAlarmWakeup wakeup = ring(a).get();
		wakeup.findViewById(R.id.down).performClick();

		int woke = HistoryDao.getInstance(app).getRecord(r.getId()).getWakeTime();
		// The alarm minute is one behind now, so the wake time is from 60 s (just into the current
		// minute) to 119 s (at its end), plus test time, below 180.
		assertTrue("woke after " + woke + " s", woke >= 60 && woke < 180);
		assertEquals(a.getNextAlarm().getTimeInMillis(), Host.scheduled(a.getId()));
		// Because every day repeats and today's time has passed, the next ring is tomorrow, more
		// than 23 h away.
		assertTrue(Host.scheduled(a.getId()) > System.currentTimeMillis() + 23 * 3600 * 1000L);
		assertTrue(wakeup.isFinishing());
		assertEquals(NetAlarm.class.getName(), shadowOf(wakeup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dismissOneShotStoresNewRecordAndDisablesAlarm() throws Exception {
		// Repeat 0 is a one-shot alarm, and no song is stored.
		Alarm a = ringingAlarm(0);
		ring(a).get().findViewById(R.id.down).performClick();

		// Dismissing creates a new record, the first in the table with id 1, and disables the
		// alarm.
		HistoryRecord stored = HistoryDao.getInstance(app).getRecord(1);
		assertEquals(a.getId(), stored.getLocalId());
		assertTrue(stored.getWakeTime() >= 60);
		assertFalse(AlarmDao.getInstance(app).getAlarm(a.getId()).isEnabled());
	}

	@Test
	public void snoozeAreasReArmFromNow() throws Exception {
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		song(a);
		// Each pair is an area and its snooze in minutes: right gives 15, so the scheduled time
		// less 900,000 ms must fall within the click.
		int[][] areas = { { R.id.up, 10 }, { R.id.left, 5 }, { R.id.right, 15 } };
		for (int[] area : areas) {
			// The same alarm is rung again for each area.
			NetAlarmWakeup wakeup = ring(a).get();
			long before = System.currentTimeMillis();
			wakeup.findViewById(area[0]).performClick();
			long at = Host.scheduled(a.getId()) - area[1] * 60 * 1000L;
			assertTrue(at >= before && at <= System.currentTimeMillis());
			assertTrue(wakeup.isFinishing());
		}
	}

	@Test
	public void shakeSnoozesWithShakeActionSnooze() throws Exception {
		Host.addAccelerometer();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("shakeAction", "snooze").commit();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		song(a);
		NetAlarmWakeup wakeup = ring(a).get();
		long before = System.currentTimeMillis();
		Host.shake(30, 5);

		// With shakeAction "snooze", the alarm's own snooze of 3 minutes applies.
		long at = Host.scheduled(a.getId()) - a.getSnooze() * 60 * 1000L;
		assertTrue(at >= before && at <= System.currentTimeMillis());
		assertTrue(wakeup.isFinishing());
	}

	@Test
	public void leavingEmergencyAlarmSnoozesEmergency() throws Exception {
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		ActivityController<NetAlarmWakeup> wakeup = ring(a);
		long before = System.currentTimeMillis();
		wakeup.userLeaving();

		// The emergency entry is registered under the alarm id plus 911 and fires 5 minutes after
		// leaving, the emergency value set by NetAlarmTest.alarm.
		long at = Host.scheduled(a.getId() + 911) - 5 * 60 * 1000L;
		assertTrue(at >= before && at <= System.currentTimeMillis());
		assertTrue(wakeup.get().isFinishing());
	}

	@Test
	public void offTimeDismissesByItself() throws Exception {
		// "1" is an off time of one minute.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deactivationTime", "1").commit();
		Alarm a = ringingAlarm(127);
		HistoryRecord r = song(a);
		NetAlarmWakeup wakeup = ring(a).get();
		// At 59 s the screen is still open; one more second reaches 60 s and it dismisses itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(wakeup.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(wakeup.isFinishing());
		// The dismiss stored a wake time for the record.
		assertTrue(HistoryDao.getInstance(app).getRecord(r.getId()).getWakeTime() > 0);
	}
}
