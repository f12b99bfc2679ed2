/*
 * Fills history list rows from a cursor of wake-up records, showing singer, song, mode, wake time
 * and date. Column positions are cached in the constructor, the row's _id is kept as the view tag,
 * and time and date formatting is handed to FormatHelper.
 */
package net.lorvirio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import net.lorvirio.activity.R;
import net.lorvirio.application.Prefs;
import net.lorvirio.helper.FormatHelper;

public class HistoryDbAdapter extends CursorAdapter {

	private static final String TAG = HistoryDbAdapter.class.getSimpleName();

	private LayoutInflater inflater;

	private int idIdx, songIdx, singerIdx, modeIdx, wakeTimeIdx, wakeDateIdx;

	public HistoryDbAdapter(Context context, Cursor c) {

		super(context, c);
		inflater = LayoutInflater.from(context);
		idIdx = c.getColumnIndex("_id");
		songIdx = c.getColumnIndex("SONG");
		singerIdx = c.getColumnIndex("SINGER");
		modeIdx = c.getColumnIndex("MODE");
		wakeTimeIdx = c.getColumnIndex("WAKE_TIME");
		wakeDateIdx = c.getColumnIndex("HIST_DATE");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.net_lorvirio_history_row, parent, false);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView mode = (TextView) view.findViewById(R.id.hist_alarm_mode);
		TextView singer = (TextView) view.findViewById(R.id.hist_alarm_singer);
		TextView song = (TextView) view.findViewById(R.id.hist_alarm_song);
		TextView wakeTime = (TextView) view.findViewById(R.id.hist_alarm_waketime);
		TextView wakeDate = (TextView) view.findViewById(R.id.hist_alarm_date);

		String title = cursor.getString(singerIdx);
		// Singer names longer than MAX_HIST_TITLE_LENGTH are cut to that many characters and "..."
		// is added. A 30-character name becomes its first 25 characters plus the ellipsis, 28 in
		// total, while a name of exactly 25 stays whole.
		if(title.length()>Prefs.MAX_HIST_TITLE_LENGTH){
			title = title.substring(0, Prefs.MAX_HIST_TITLE_LENGTH) + "...";
		}
		singer.setText(title);
		song.setText(cursor.getString(songIdx));
		// A MODE above zero reads as normal mode, and zero or below reads as emergency.
		// AsyncFulfil creates its records with mode set to true.
		mode.setText((cursor.getInt(modeIdx) > 0) ? context.getString(R.string.netAlarm_mode_normal)
				: context.getString(R.string.netAlarm_mode_emergency));
		wakeTime.setText(FormatHelper.getWakeTime(cursor.getInt(wakeTimeIdx), context));
		wakeDate.setText(FormatHelper.getWakeDate(cursor.getString(wakeDateIdx)));
		view.setTag(cursor.getInt(idIdx));
	}
}
