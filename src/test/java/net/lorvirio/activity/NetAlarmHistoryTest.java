/*
 * Robolectric tests that seed history records for one alarm, open the history screen through the
 * main list's context menu, and check what it lists, what clearing removes and how a rating given
 * on the info screen is stored. record() inserts a row through HistoryDao and then rewrites its
 * HIST_DATE in SQL, so the list order is fixed. openHistory() calls NetAlarm's context-item
 * handler and builds NetAlarmHistory from the intent that handler started. Both tests use
 * NetAlarmTest's locale and alarm helpers.
 */
package net.lorvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.database.DBHelper;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.HistoryRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** History of an alarm, opened from the main screen's context menu, and a record's rating. */
public class NetAlarmHistoryTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds and stores one record for alarm a, with server id wakeTime + 100, so 90 gives 190.
	 * The UPDATE below matches on SINGER, so each singer must be unique within a test or several
	 * rows get the same date.
	 */
	private HistoryRecord record(Alarm a, String singer, int wakeTime, int daysAgo) {
		HistoryRecord r = new HistoryRecord();
		r.setLocalId(a.getId());
		r.setServerId(wakeTime + 100);
		r.setSinger(singer);
		r.setSong("Song of " + singer);
		r.setWakeTime(wakeTime);
		r.setMode(true);
		// The row must exist before the UPDATE that follows can give it a date; daysAgo 3 moves it
		// back 259,200,000 ms.
		HistoryDao.getInstance(app).addHistoryRecord(r);
		// Dates a day apart, so that the list's order is known.
		DBHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE HISTORY SET HIST_DATE=? WHERE SINGER=?",
				new Object[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
						new Date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L)), singer });
		return r;
	}

	/**
	 * Opens the history screen the way a long-press on the first row would.
	 */
	private NetAlarmHistory openHistory(final Alarm a) throws Exception {
		NetAlarm main = Host.launch().get();
		final ListView list = main.getListView();
		main.onContextItemSelected(new RoboMenuItem(R.id.net_options_hist) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Gives position 0 and row id a.getId(); each test stores one alarm, so both point
				// at a.
				return new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, a.getId());
			}
		});
		// The intent the handler started is passed to buildActivity, so the history screen
		// receives the same extras.
		Intent started = shadowOf(main).getNextStartedActivity();
		NetAlarmHistory history = Robolectric.buildActivity(NetAlarmHistory.class, started).setup().get();
		Host.idle();
		return history;
	}

	@Test
	public void historyListsWokenRecordsNewestFirstAndClearKeepsPending() throws Exception {
		NetAlarmTest.storeLocale();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		record(a, "Older", 90, 3);
		record(a, "Newer", 30, 2);
		record(a, "Pending", 0, 1);
		NetAlarmHistory history = openHistory(a);

		ListView list = history.getListView();
		// The pending record has wake time 0 and is not listed, so only 2 of the 3 rows appear;
		// "Newer", dated 2 days ago, comes before "Older" at 3.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Newer", ((TextView) first.findViewById(R.id.hist_alarm_singer)).getText().toString());
		// Wake times under a minute show in seconds, and 90 s shows as 1.5 min.
		assertEquals("30 s", ((TextView) first.findViewById(R.id.hist_alarm_waketime)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("1.5 min", ((TextView) second.findViewById(R.id.hist_alarm_waketime)).getText().toString());

		shadowOf(history).clickMenuItem(R.id.net_hist_clear);
		assertTrue(history.isFinishing());
		// Id 1 is "Older", the first record inserted; it is gone after clearing, while the pending
		// record is still the alarm's active record.
		assertNull(HistoryDao.getInstance(app).getRecord(1));
		assertNotNull(HistoryDao.getInstance(app).getActiveRecord(a.getId()));
	}

	@Test
	public void recordInfoStoresRatingAsUnsynced() throws Exception {
		NetAlarmTest.storeLocale();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		record(a, "Singer", 75, 1);
		// Marks the record as synced first, so the single unsynced record counted at the end can
		// only come from the rating.
		HistoryDao.getInstance(app).syncDone(Arrays.asList(HistoryDao.getInstance(app).getRecord(1)));
		NetAlarmHistory history = openHistory(a);
		ListView list = history.getListView();
		// Clicking row 0 with id 1 makes the history screen start NetAlarmInfo.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);

		NetAlarmInfo info = Robolectric.buildActivity(NetAlarmInfo.class, shadowOf(history).getNextStartedActivity())
				.setup().get();
		String shown = ((TextView) info.findViewById(R.id.net_info_view)).getText().toString();
		assertTrue(shown, shown.startsWith("Singer - Song of Singer"));
		((RatingBar) info.findViewById(R.id.net_info_rating)).setRating(4);

		// Only the RatingBar was changed and nothing was saved explicitly, yet the DAO already
		// holds rating 4.
		HistoryRecord rated = HistoryDao.getInstance(app).getRecord(1);
		assertEquals(4, rated.getRating());
		assertEquals(1, HistoryDao.getInstance(app).getUnsyncRecords().size());
	}
}
