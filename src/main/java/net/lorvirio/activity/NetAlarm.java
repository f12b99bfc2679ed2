/*
 * Shows the stored alarms in a list and lets the user create, edit, delete and inspect them,
 * keeping alarm scheduling and a background service in step with each change. onCreate opens the
 * database, runs one joined query into a managed cursor and binds and starts NetAlarmService,
 * registering a listener that re-queries the list when the service reports it has finished. Every
 * list refresh goes through refreshList, which posts to refreshHandler, so the cursor requery and
 * adapter swap happen on the thread that created the handler. Results from NetAlarmAdd are written
 * through AlarmDao and then switched on or off through AlarmDirector, followed by a server refresh
 * with AsyncRefresh. A Twitter button, an options menu, a context menu and several cached dialogs
 * hang off the same activity, and onDestroy undoes each registration made in onCreate.
 */
package net.lorvirio.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.lorvirio.adapter.AlarmDbAdapter;
import net.lorvirio.application.NetAlarmApplication;
import net.lorvirio.bgtask.AsyncRefresh;
import net.lorvirio.bgtask.NetAlarmService;
import net.lorvirio.bgtask.NetAlarmServiceApi;
import net.lorvirio.bgtask.NetAlarmServiceListener;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.CategoryDao;
import net.lorvirio.database.DBHelper;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.database.LocaleDao;
import net.lorvirio.director.AlarmDirector;
import net.lorvirio.helper.RunHelper;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.Category;
import net.lorvirio.twitter.TwitterUtils;

public class NetAlarm extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = NetAlarm.class.getSimpleName();

	/**
	 * Dialog ids for showDialog; they only need to be distinct from one another, so the about
	 * dialog taking 0 is fine.
	 */
	private static final int TWIT_CLEAR_DIALOG = 1;
	private static final int ALARM_WARN_DIALOG = 2;
	private static final int ALARM_VERSION_DIALOG = 3;
	private static final int ALARM_ABOUT_DIALOG = 0;

	/**
	 * Request codes that onActivityResult switches on to tell a new alarm from an edited one.
	 */
	private static final int ALARM_CREATE_CODE = 0;
	private static final int ALARM_EDIT_CODE = 1;

	/**
	 * Joined alarm cursor created in onCreate; refreshList requeries it in place rather than
	 * replacing it.
	 */
	private Cursor c;

	private AlarmDbAdapter adapter;

	/**
	 * Stays null until onServiceConnected runs, so it is null between onCreate and the service
	 * binding.
	 */
	private NetAlarmServiceApi api;

	private Handler refreshHandler;

	private SharedPreferences prefs;

	private Button twitAuth;
	private Button plusButton;

	private SQLiteDatabase db;

	/**
	 * Serialises the off-then-on restart pairs in serviceReceiver so two restart broadcasts cannot
	 * interleave their calls.
	 */
	private final Object restartLock = new Object();

	GoogleAnalyticsTracker tracker;

	/**
	 * The service calls this when its work ends; it only schedules a list refresh, since a binder
	 * callback may arrive off the main thread.
	 */
	private NetAlarmServiceListener.Stub listener = new NetAlarmServiceListener.Stub() {

		@Override
		public void handleServiceFinished() throws RemoteException {
			refreshList();
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				api.removeListener(NetAlarm.class.getName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The listener is registered under this class name, and the same key is used to remove
			// it later.
			api = NetAlarmServiceApi.Stub.asInterface(service);
			try {
				api.addListener(NetAlarm.class.getName(), listener);
				refreshList();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Restarts the service by switching it off and then on again, in that order, under
				// restartLock.
				synchronized (restartLock) {
					AlarmDirector.getInstance(getApplicationContext())
							.switchOffService();
					AlarmDirector.getInstance(getApplicationContext())
							.switchOnService();
				}
			} catch (Throwable e) {

			}
		}
	};

	/**
	 * Requery and adapter replacement are posted to refreshHandler, created on the main thread in
	 * onCreate, so callers on any thread (service callbacks, onResume, menu actions) end up
	 * updating the list on that thread.
	 */
	private void refreshList() {
		refreshHandler.post(new Runnable() {

			@Override
			public void run() {

				c.requery();
				adapter = new AlarmDbAdapter(getBaseContext(), c);
				setListAdapter(adapter);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_lorvirio);

		// Rows must not take focus or clicks would not reach onItemClick.
		getListView().setItemsCanFocus(false);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setVerticalScrollBarEnabled(true);

		registerForContextMenu(getListView());
		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnItemClickListener(this);
		
		DBHelper dbHelper = new DBHelper(this);
		db = dbHelper.getReadableDatabase();
		// LEFT JOINs keep every alarm even when it has no matching history row or category,
		// leaving SERVER_ID or TITLE null; the history subquery only takes rows whose WAKE_TIME
		// equals the bound "0". ID is exposed as _id, the column name Android cursor adapters use
		// for row ids, and the row ids later reach onItemClick and the context menu as alarm IDs.
		c = db.rawQuery("SELECT A.ID AS _id,A.NAME,A.HOURS, A.MINUTES, "
				+ "A.ENABLED, A.REPEAT, C.TITLE, A.EMERGENCY, A.TWIT_STATE, "
				+ "H.SERVER_ID FROM ALARM AS A LEFT JOIN (SELECT LOCAL_ID,"
				+ "SERVER_ID FROM HISTORY WHERE WAKE_TIME=?) AS H "
				+ "ON A.ID = H.LOCAL_ID LEFT JOIN CATEGORY AS C ON A.CATEGORY = C.ID",
				new String[] { "0" });
		startManagingCursor(c);

		adapter = new AlarmDbAdapter(this, c);

		setListAdapter(adapter);

		// Created before bindService because onServiceConnected calls refreshList, which posts
		// through this handler.
		refreshHandler = new Handler();

		Intent i = new Intent(NetAlarmService.class.getName());
		i.setPackage(getPackageName());
		// Binding with flags 0 does not create the service, so startService right after is what
		// starts it; the connection then arrives once it is running.
		bindService(i, serviceConnection, 0);
		startService(i);
		registerReceiver(serviceReceiver, new IntentFilter(
				NetAlarmService.ACTION_RESTART));

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		twitAuth = (Button) findViewById(R.id.twitAuth);

		// The list's empty view is the button that creates the first alarm; onClick recognises it
		// by comparing view ids.
		plusButton = (Button) getListView().getEmptyView();
		
		twitAuth.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		
		tracker = GoogleAnalyticsTracker.getInstance();

		tracker.startNewSession("UA-00000000-1", this);

		tracker.trackPageView("/main");

		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes on every return to the foreground so edits made elsewhere, such as in
		// preferences or night mode, show up.
		refreshList();

		// The release-notes dialog is shown when RunHelper reports it, and the version is then
		// stored in prefs through RunHelper.
		if (RunHelper.isShowVerisonMessage(prefs)) {
			showDialog(ALARM_VERSION_DIALOG);
			RunHelper.setAppVersion(prefs);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pushes the current alarm state to the widget whenever the activity leaves the
		// foreground.
		NetAlarmApplication.updateWidget(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is released from activity management and closed before its database is closed.
		stopManagingCursor(c);
		c.close();

		if (db != null) {
			db.close();
		}

		try {
			if (api != null) {
				// Must use the same key that onServiceConnected passed to addListener.
				api.removeListener(NetAlarm.class.getName());
			}

		} catch (Throwable e) {

		}
		// Outside the try because the service is always bound and the receiver always registered
		// in onCreate.
		unbindService(serviceConnection);
		unregisterReceiver(serviceReceiver);

		tracker.stopSession();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.net_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.net_menu_add:

			// Alarm creation is blocked with a warning while getAllLocales returns null; the menu
			// event then reports false (not handled).
			boolean noLocales = LocaleDao.getInstance(this).getAllLocales() == null;

			if (noLocales) {
				showDialog(ALARM_WARN_DIALOG);
				result = false;
				break;
			}

			Intent i = new Intent(this, NetAlarmAdd.class);
			startActivityForResult(i, ALARM_CREATE_CODE);
			result = true;
			break;
		case R.id.net_menu_pref:
			i = new Intent(this, NetAlarmPreferences.class);
			startActivity(i);
			result = true;
			break;
		case R.id.net_menu_refresh:

			// With no active network a toast is shown and the item still counts as handled.
			if (!isNetworkAvailable()) {
				Toast.makeText(this,
						getString(R.string.netAlarm_toast_noconnection),
						Toast.LENGTH_SHORT).show();
				result = true;
				break;
			}

			new AsyncRefresh().execute(api);
			result = true;
			break;
		case R.id.net_menu_about:
			showDialog(ALARM_ABOUT_DIALOG);
			result = true;
			break;
		case R.id.net_menu_night:
			i = new Intent(this, NetAlarmNightMode.class);
			startActivity(i);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case ALARM_VERSION_DIALOG:
			// showDialog caches each dialog by id, so this builder runs only on first display and
			// later calls reuse the same instance.
			final Dialog notesDialog = new Dialog(this);

			notesDialog.setContentView(R.layout.net_lorvirio_notes);
			notesDialog.setTitle(getString(R.string.netAlarm_versiondialog_title));
			notesDialog.setCancelable(true);

			final TextView notes = (TextView) notesDialog
					.findViewById(R.id.net_lorvirio_notes);
			notes.setText(Html.fromHtml(getString(R.string.netAlarm_versiondialog_text)));

			Button notesCancel = (Button) notesDialog.findViewById(R.id.net_notes_cancel);

			notesCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					notesDialog.dismiss();
				}
			});
			dialog = notesDialog;
			break;
		case ALARM_ABOUT_DIALOG:
			final Dialog about = new Dialog(this);

			about.setContentView(R.layout.net_lorvirio_about);
			about.setTitle(getString(R.string.app_name));
			about.setCancelable(true);

			final TextView text = (TextView) about.findViewById(R.id.net_about_text);
			final TextView copyrights = (TextView) about
					.findViewById(R.id.net_about_copyrigths);
			final ScrollView aboutScrollView = (ScrollView) about
					.findViewById(R.id.aboutScrollView);
			text.setText(Html.fromHtml(getString(R.string.netAlarm_dialog_about_text)));
			copyrights.setText(Html.fromHtml(getString(R.string.netAlarm_copyrights)));

			Button cancel = (Button) about.findViewById(R.id.net_about_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(ALARM_ABOUT_DIALOG);
					text.setText(Html.fromHtml(getString(R.string.netAlarm_dialog_about_text)));
					copyrights.setText(Html.fromHtml(getString(R.string.netAlarm_copyrights)));
					aboutScrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});

			Button licence = (Button) about.findViewById(R.id.net_about_licence);
			licence.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					text.setText(Html.fromHtml(getString(R.string.netAlarm_licence)));
					copyrights.setText("");
					aboutScrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});
			dialog = about;
			break;
		case ALARM_WARN_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.net_lorvirio_icon_small)
					.setTitle(getString(R.string.netAlarmAdd_problemdialog_title))
					.setMessage(getString(R.string.netAlarmAdd_problemdialog_text))
					.setPositiveButton(getString(R.string.dialog_ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create();
			break;
		case TWIT_CLEAR_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.net_lorvirio_icon_small)
					.setTitle(getString(R.string.netAlarm_dialog_twitclear_title))
					.setMessage(getString(R.string.netAlarm_dialog_twitclear_text))
					.setPositiveButton(getString(R.string.dialog_yes_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Clears the stored Twitter authentication from the shared
									// preferences; the twitAuth button then takes the
									// unauthenticated branch on the next click.
									TwitterUtils.clearAuthenticatedData(prefs);
									dialog.cancel();
								}
							})
					.setNegativeButton(getString(R.string.dialog_no_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.net_context_menu, menu);
		menu.setHeaderIcon(R.drawable.net_lorvirio_icon_small);
		menu.setHeaderTitle(getString(R.string.netAlarm_context_title));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res;

		// info.id is the row's _id from the cursor, that is, the alarm's database ID.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.net_options_edit:
			doEdit((int) info.id);
			res = true;
			break;
		case R.id.net_options_delete:
			// A deleted alarm must not fire: it and its emergency are switched off first.
			Alarm deleted = AlarmDao.getInstance(this).getAlarm((int) info.id);
			AlarmDirector.getInstance(getApplicationContext()).switchOffAlarm(deleted, false);
			AlarmDirector.getInstance(getApplicationContext()).switchOffEmergency(deleted);
			AlarmDao.getInstance(this).deleteAlarm((int) info.id);
			HistoryDao.getInstance(this).deleteHistory((int) info.id,true);

			refreshList();
			res = true;
			break;
		case R.id.net_options_hist:
			Intent i = new Intent(this, NetAlarmHistory.class);
			i.putExtra("ID", (int) info.id);
			startActivity(i);
			res = true;
			break;
		default:
			res = super.onContextItemSelected(item);
		}

		return res;
	}

	/**
	 * Edit opens only when the alarm's category can still be found; otherwise the same warning as
	 * for missing locales is shown.
	 */
	private void doEdit(int id) {
		Alarm a = AlarmDao.getInstance(this).getAlarm(id);
		Category category = CategoryDao.getInstance(this).getCategory(
				a.getCategory());

		if (category == null) {
			showDialog(ALARM_WARN_DIALOG);
		} else {
			Intent i = new Intent(this, NetAlarmAdd.class);
			i.putExtra("ID", id);
			startActivityForResult(i, ALARM_EDIT_CODE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle b;
		Alarm a;

		switch (requestCode) {
		case ALARM_CREATE_CODE:
			if (resultCode == RESULT_OK) {
				b = data.getExtras();
				// The new alarm arrives under the full class name of Alarm; addAlarm returns the
				// new row id.
				a = b.getParcelable(Alarm.class.getName());
				int id = AlarmDao.getInstance(this).addAlarm(a);

				if (a.isEnabled()) {
					// The stored id is copied in before switching on, so AlarmDirector gets the
					// database id rather than whatever the parcel carried.
					a.setId(id);

					AlarmDirector.getInstance(getApplicationContext())
							.switchOnAlarm(a, true);
					AlarmDirector.getInstance(getApplicationContext())
							.switchOnEmergency(a);
				}

				// Runs for every created alarm, enabled or not.
				new AsyncRefresh().execute(api);

			}
			break;

		case ALARM_EDIT_CODE:
			if (resultCode == RESULT_OK) {
				b = data.getExtras();
				a = (Alarm) b.getParcelable(Alarm.class.getName());

				// The edit screen returns both versions: the new alarm under the full class name
				// and the previous one under the simple class name.
				Alarm old = (Alarm) b.getParcelable(Alarm.class
						.getSimpleName());

				// The row is written only when compare reports a difference.
				if (!old.compare(a)) {
					AlarmDao.getInstance(this).updateAlarm(a.getId(), a);
				}

				// When a restart is needed, the old schedule and emergency are switched off before
				// the new ones are switched on, so the old alarm no longer fires alongside the new
				// one; history is trimmed only when the category changed.
				if (Alarm.needRestart(a, old)) {

					if (old.isEnabled()) {
						AlarmDirector.getInstance(getApplicationContext())
								.switchOffAlarm(old, false);
						AlarmDirector.getInstance(getApplicationContext())
								.switchOffEmergency(old);
					}

					if (old.getCategory() != a.getCategory()) {
						HistoryDao.getInstance(this).clearUnused(old.getId());
					}

					if (a.isEnabled()) {
						AlarmDirector.getInstance(getApplicationContext())
								.switchOnAlarm(a, true);
						AlarmDirector.getInstance(getApplicationContext())
								.switchOnEmergency(a);
					}

					new AsyncRefresh().execute(api);
				}

			}
			break;
		default:
			break;
		}
		// Refreshes after every result, including cancelled ones and unknown request codes.
		refreshList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit RGBA surface for this window.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onClick(View v) {
		// An authenticated user is offered to clear the stored login; otherwise the Twitter screen
		// opens only when a network is available.
		if (v.getId() == R.id.twitAuth) {
			if (TwitterUtils.isAuthenticated(prefs)) {
				showDialog(TWIT_CLEAR_DIALOG);
			} else {

				if (isNetworkAvailable()) {
					startActivity(new Intent(getBaseContext(),
							NetAlarmTwitter.class));
				} else {
					Toast.makeText(this,
							getString(R.string.netAlarm_toast_noconnection),
							Toast.LENGTH_SHORT).show();
				}

			}
		}
		// Separate if rather than else, since the clicked view is checked against each source in
		// turn; this branch mirrors the add menu item.
		if (v.getId() == getListView().getEmptyView().getId()) {
			
			boolean noLocales = LocaleDao.getInstance(this).getAllLocales() == null;

			if (noLocales) {
				showDialog(ALARM_WARN_DIALOG);
			} else {
				startActivityForResult(new Intent(this, NetAlarmAdd.class),
						ALARM_CREATE_CODE);
			}
		}
	}

	/**
	 * Returns true whenever the system reports any active network, whatever its connection state.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row tap edits the alarm whose id is the row's _id.
		doEdit((int) id);
	}

}
