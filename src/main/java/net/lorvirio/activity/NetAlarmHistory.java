/*
 * Lists wake-up history rows, newest first, from the HISTORY table: all of them, or only rows
 * whose LOCAL_ID matches a nonzero "ID" intent extra; rows with WAKE_TIME of 0 or less are left
 * out. The cursor is opened once in onCreate, managed by the activity, requeried on every resume
 * through a handler, and released together with the database in onDestroy. Tapping a row opens
 * NetAlarmInfo, and the options menu clears the history and then closes the screen.
 */
package net.lorvirio.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.lorvirio.adapter.HistoryDbAdapter;
import net.lorvirio.database.DBHelper;
import net.lorvirio.database.HistoryDao;

public class NetAlarmHistory extends ListActivity implements
		AdapterView.OnItemClickListener {

	private SQLiteDatabase db;
	private Cursor c;
	private HistoryDbAdapter adapter;
	private static final String TAG = NetAlarmHistory.class.getSimpleName();
    GoogleAnalyticsTracker tracker;

    private Handler handler;

	/**
	 * Posts to the handler created in onCreate, so the requery and the new adapter run on the main
	 * thread after the current callback returns; the handler must exist before the first call,
	 * which onResume guarantees.
	 */
	private void refreshList() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				c.requery();
				adapter = new HistoryDbAdapter(getBaseContext(), c);
				setListAdapter(adapter);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_lorvirio_history);

		getListView().setItemsCanFocus(false);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setVerticalScrollBarEnabled(true);

		registerForContextMenu(getListView());
		getListView().setOnCreateContextMenuListener(this);

		getListView().setOnItemClickListener(this);

		DBHelper dbHelper = new DBHelper(this);
		db = dbHelper.getReadableDatabase();
		int id = getIntent().getIntExtra("ID", 0);

		// ID is aliased to _id because Android cursor adapters need a column with that name; the
		// two query forms differ only in the LOCAL_ID filter.
		if (id == 0)
			c = db.rawQuery(
					"SELECT H.ID AS _id, H.SONG, H.SINGER, H.MODE, H.WAKE_TIME, H.HIST_DATE"
							+ " FROM HISTORY AS H WHERE WAKE_TIME > ? ORDER BY H.HIST_DATE DESC",
					new String[] { "0" });
		else
			c = db.rawQuery(
					"SELECT H.ID AS _id, H.SONG, H.SINGER, H.MODE, H.WAKE_TIME, H.HIST_DATE"
							+ " FROM HISTORY AS H WHERE LOCAL_ID=? AND WAKE_TIME > ? ORDER BY H.HIST_DATE DESC",
					new String[] { id + "", "0" });

		startManagingCursor(c);

		adapter = new HistoryDbAdapter(this, c);
		setListAdapter(adapter);

		handler = new Handler();
		
	       tracker = GoogleAnalyticsTracker.getInstance();
	        tracker.startNewSession("UA-00000000-0", this);
	        tracker.trackPageView("/history");
	

	}

	@Override
	protected void onResume() {

		super.onResume();

		refreshList();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The cursor is released from activity management before the database it reads from is
		// closed.
		stopManagingCursor(c);
		if (db != null)
			db.close();
		
        tracker.stopSession();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.net_options_hist_menu, menu);
		return true;

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		boolean retval = false;

		switch (item.getItemId()) {

		case R.id.net_hist_clear:

			// Clears using the same intent id that chose the query, then finishes the screen.
			HistoryDao.getInstance(this).deleteHistory(
					getIntent().getIntExtra("ID", 0), false);
			refreshList();
			finish();
			retval = true;
			break;

		default:

			retval = super.onOptionsItemSelected(item);

		}

		return retval;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		Intent i = new Intent(this, NetAlarmInfo.class);
		// The row id comes from the view's tag; a missing tag sends id 0.
		i.putExtra("ID",
				v.getTag() == null ? 0 : Integer.parseInt(v.getTag()
						.toString()));
		startActivity(i);

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

}
