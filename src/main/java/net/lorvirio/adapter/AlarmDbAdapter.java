/*
 * Binds alarm rows from a database cursor into list rows and lets each row's checkbox turn its
 * alarm on or off. Column positions are looked up once, when the adapter is built, and bindView
 * reuses them for every row. bindView stores the row's _id as a tag on both the row and its
 * checkbox. onClick reads that tag back, saves the new enabled flag through AlarmDao, requeries
 * the cursor, and then asks AlarmDirector to switch the alarm and its emergency counterpart on or
 * off.
 */
package net.lorvirio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.lorvirio.activity.R;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.director.AlarmDirector;
import net.lorvirio.helper.FormatHelper;
import net.lorvirio.model.Alarm;

public class AlarmDbAdapter extends CursorAdapter implements View.OnClickListener {

	private static final String TAG = AlarmDbAdapter.class.getSimpleName();

	private LayoutInflater inflater;

	private Context context;

	/**
	 * These column indices come from the constructor's cursor only, so any cursor used later must
	 * have the same columns or these positions read the wrong data.
	 */
	private int IdIdx, nameIdx, hoursIdx, minutesIdx, enabledIdx, repeatIdx,
			categoryIdx, twitIdx, serverIdx;

	public AlarmDbAdapter(Context context, Cursor c) {

		super(context, c);
		inflater = LayoutInflater.from(context);
		IdIdx = c.getColumnIndex("_id");
		nameIdx = c.getColumnIndex("NAME");
		hoursIdx = c.getColumnIndex("HOURS");
		minutesIdx = c.getColumnIndex("MINUTES");
		enabledIdx = c.getColumnIndex("ENABLED");
		repeatIdx = c.getColumnIndex("REPEAT");
		categoryIdx = c.getColumnIndex("TITLE");
		twitIdx = c.getColumnIndex("TWIT_STATE");
		serverIdx = c.getColumnIndex("SERVER_ID");
		this.context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.net_lorvirio_list_row, parent, false);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView time = (TextView) view.findViewById(R.id.row_alarm_time);
		TextView repeat = (TextView) view.findViewById(R.id.row_alarm_repeat);
		ImageView state = (ImageView) view.findViewById(R.id.row_alarm_state);
		TextView name = (TextView) view.findViewById(R.id.row_alarm_name);
		TextView category = (TextView) view
				.findViewById(R.id.row_alarm_category);
		CheckBox enabled = (CheckBox) view
				.findViewById(R.id.row_alarm_enabled);
		ImageView twit = (ImageView) view.findViewById(R.id.row_alarm_twit);

		time.setText(FormatHelper.makeTime(cursor.getInt(hoursIdx),
				cursor.getInt(minutesIdx)));
		repeat.setText(FormatHelper.getRepeatDays(context, context
				.getResources().getStringArray(R.array.DaysOfWeek), cursor
				.getInt(repeatIdx)));
		// A SERVER_ID above zero shows the music-on icon, and zero or below shows music-off.
		// TWIT_STATE follows the same rule for the Twitter icon.
		state.setImageResource(cursor.getInt(serverIdx) > 0 ? R.drawable.net_lorvirio_music_on
				: R.drawable.net_lorvirio_music_off);
		twit.setImageResource(cursor.getInt(twitIdx) > 0 ? R.drawable.net_lorvirio_twitter_on
				: R.drawable.net_lorvirio_twitter_off);
		category.setText(cursor.getString(categoryIdx));
		name.setText(cursor.getString(nameIdx));
		// Only the exact stored value 1 counts as enabled; any other value leaves the box
		// unchecked.
		if (cursor.getInt(enabledIdx) == 1) {
			enabled.setChecked(true);
		} else {
			enabled.setChecked(false);
		}

		// The tag carries the alarm's _id to onClick, because the one listener shared by every
		// checkbox cannot otherwise tell which row's box was tapped.
		enabled.setTag(cursor.getInt(IdIdx));
		enabled.setOnClickListener(this);

		view.setTag(cursor.getInt(IdIdx));
	}

	@Override
	public void onClick(View v) {

		CheckBox box = (CheckBox) v;
		Integer id = (Integer) box.getTag();
		AlarmDao.getInstance(context).updateEnabled(id, box.isChecked());
		// The requery runs after the flag is written, so rebound rows show the stored state.
		getCursor().requery();

		Alarm a = AlarmDao.getInstance(context).getAlarm(id);
		// isChecked already holds the state after the click, so a box that was just ticked
		// switches the alarm and its emergency on. The second argument passed is true in both
		// branches.
		if (box.isChecked()) {
			AlarmDirector.getInstance(context).switchOnAlarm(a, true);
			AlarmDirector.getInstance(context).switchOnEmergency(a);
		} else {
			AlarmDirector.getInstance(context).switchOffAlarm(a, true);
			AlarmDirector.getInstance(context).switchOffEmergency(a);
		}
	}

	@SuppressWarnings("unused")
	private int getPosition(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return 0;
	}
}
