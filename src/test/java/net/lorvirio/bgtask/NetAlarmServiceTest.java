/*
 * Runs the app's sync against a fresh AlarmServer for each test. The server listens on a free
 * loopback port, the app's url preference points at it, and it is stopped after the test, so its
 * phone-id and song-turn counters start over every time. Each test launches the main activity
 * through Host and drives its menu items. It then checks what the sync left behind: stored
 * preferences and database rows, the downloaded song file, list-row and widget icons, the ratings
 * the server received, or a toast when there is no network.
 */
package net.lorvirio.bgtask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.activity.NetAlarm;
import net.lorvirio.activity.NetAlarmAdd;
import net.lorvirio.activity.NetAlarmTest;
import net.lorvirio.activity.R;
import net.lorvirio.application.Prefs;
import net.lorvirio.database.CategoryDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.database.LocaleDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.Category;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.widget.NetAlarmWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.AlarmServer;

/** Sync through NetAlarmService and AsyncFulfil against the alarm server stand-in. */
public class NetAlarmServiceTest extends AppTestCase {

	private AlarmServer server;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back. Because the server is
		// new, the first registration gets 1001: its counter starts at 1000 and is incremented
		// before use.
		server = new AlarmServer(0, new File("stubs/alarm-server/data.xml"));
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so the url is stored before any test launches the
		// activity that reads it.
		prefs.edit().putString("url", "http://localhost:" + server.port()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Gives the drawable resource id that Robolectric recorded for the ImageView with that id; it
	 * throws ClassCastException when that view is not an ImageView.
	 */
	private static int shown(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstStartRegistersAndLoadsLocales() throws Exception {
		NetAlarm main = Host.launch().get();

		assertEquals("1001", prefs.getString("phoneid", "0"));
		assertEquals("en", LocaleDao.getInstance(app).getAllLocales().get(0).getName());
		shadowOf(main).clickMenuItem(R.id.net_menu_add);
		// Robolectric only records an activity started for a result, so its intent is taken and
		// built into a real NetAlarmAdd to inspect the category spinner.
		Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
		NetAlarmAdd add = Robolectric.buildActivity(NetAlarmAdd.class, editor).setup().get();
		assertEquals(3, ((Spinner) add.findViewById(R.id.add_category_spinner)).getAdapter().getCount());
	}

	/** Turkish lower-cases I to a dotless i: the category tags must match all the same. */
	@Test
	@Config(qualifiers = "tr-rTR")
	public void turkishPhoneLoadsCategoriesWithTheirFields() throws Exception {
		Host.launch();
		Category rock = CategoryDao.getInstance(app).getCategory(1);
		assertEquals("Rock", rock.getTitle());
		assertEquals("Loud guitars to get you up", rock.getDescription());
	}

	@Test
	public void refreshFetchesSongForEnabledAlarm() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidget(NetAlarmWidget.class, R.layout.widget_layout);
		NetAlarm main = Host.launch().get();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 1);
		shadowOf(main).clickMenuItem(R.id.net_menu_refresh);
		Host.idle();

		HistoryRecord r = HistoryDao.getInstance(app).getActiveRecord(a.getId());
		assertEquals(101, r.getServerId());
		assertEquals("The Early Birds", r.getSinger());
		assertEquals("Rise and Shine", r.getSong());
		// The server sends the bytes of the song's file unchanged, so the copy the app saves as
		// 101.mp3 must have the same length as 101.wav.
		assertEquals(new File("stubs/alarm-server/songs/101.wav").length(), new File(Prefs.FILES_PATH + "101.mp3").length());
		ListView list = main.getListView();
		// getView with a null convertView builds the first row afresh from the adapter's current
		// data.
		assertEquals(R.drawable.net_lorvirio_music_on, shown(list.getAdapter().getView(0, null, list), R.id.row_alarm_state));
		View shownWidget = shadowOf(widgets).getViewFor(widget);
		assertEquals("07:05", ((TextView) shownWidget.findViewById(R.id.widget_time)).getText().toString());
		assertEquals(R.drawable.net_lorvirio_music_on, shown(shownWidget, R.id.widget_state));
	}

	@Test
	public void changedRatingIsPostedAtNextSync() throws Exception {
		NetAlarm main = Host.launch().get();
		Alarm a = NetAlarmTest.alarm("Work", 7, 5, 31, 1);
		shadowOf(main).clickMenuItem(R.id.net_menu_refresh);
		Host.idle();
		HistoryRecord r = HistoryDao.getInstance(app).getActiveRecord(a.getId());
		HistoryDao.getInstance(app).updateRating(r.getId(), 4);

		shadowOf(main).clickMenuItem(R.id.net_menu_refresh);
		// The second refresh must post exactly the changed rating, which the server keeps as phone
		// id, song id and value. It must also leave no unsynced record, which getUnsyncRecords
		// reports as null.
		assertEquals(1, server.ratings.size());
		assertArrayEquals(new String[] { "1001", "101", "4" }, server.ratings.get(0));
		assertNull(HistoryDao.getInstance(app).getUnsyncRecords());
	}

	@Test
	public void refreshWithoutNetworkShowsToast() throws Exception {
		NetAlarm main = Host.launch().get();
		// The network is dropped only after launch, so the start-up sync has already run and only
		// the refresh meets the missing connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(main).clickMenuItem(R.id.net_menu_refresh);
		assertEquals(main.getString(R.string.netAlarm_toast_noconnection), ShadowToast.getTextOfLatestToast());
	}
}
