/*
 * Shows the details of one history record, chosen by the intent's "ID" extra, and lets the user
 * rate it. The record is loaded once in onCreate; onResume formats its fields as HTML text and
 * shows the rating bar only when the record has a nonzero server id. Each rating change is written
 * straight back through HistoryDao as a whole number.
 */
package net.lorvirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.lorvirio.database.HistoryDao;
import net.lorvirio.helper.FormatHelper;
import net.lorvirio.model.HistoryRecord;

public class NetAlarmInfo extends Activity implements View.OnClickListener,
		RatingBar.OnRatingBarChangeListener {

	private static final String TAG = NetAlarmInfo.class.getSimpleName();

    GoogleAnalyticsTracker tracker;
	HistoryRecord record;
	private RatingBar rating;
	private Button cancel;
	private TextView infoView;
	private TextView linkView;
	private View ratingContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_lorvirio_info);

		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		getWindow().setTitle(getString(R.string.NetAlarmInfo_dialog_title));

		infoView = (TextView) findViewById(R.id.net_info_view);

		linkView = (TextView) findViewById(R.id.net_info_link);
		cancel = (Button) findViewById(R.id.net_info_cancel);
		rating = (RatingBar) findViewById(R.id.net_info_rating);
		ratingContainer = findViewById(R.id.net_info_ratingContainer);

		cancel.setOnClickListener(this);

		// getExtras() is used without a null check, so the intent must carry extras;
		// NetAlarmHistory always sets "ID".
		record = HistoryDao.getInstance(this).getRecord(
				this.getIntent().getExtras().getInt("ID"));
		
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", this);
        tracker.trackPageView("/history");

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (record != null) {
			// Arguments fill the format string in this order: singer, song, formatted wake time,
			// mode, and description; emergency mode is wrapped in bold tags that Html.fromHtml
			// renders, and a null description becomes empty.
			String information = String.format(
					getString(R.string.NetAlarmInfo_dialog_text), record.getSinger(),
					record.getSong(), FormatHelper.getWakeTime(
							record.getWakeTime(), this), record.getMode() ? getString(R.string.netAlarm_mode_normal)
							: "<b>" +  getString(R.string.netAlarm_mode_emergency)
									+ "</b>",
					record.getDescription() == null ? "" : record
							.getDescription());

			infoView.setText(Html.fromHtml(information));
			linkView.setText(record.getLink());

			// Records with server id 0 hide the rating block; INVISIBLE still keeps its space in
			// the layout.
			if (record.getServerId() == 0)
				ratingContainer.setVisibility(View.INVISIBLE);
			else {
				rating.setRating(record.getRating());
				// The listener is attached after setRating, so loading the stored value does not
				// write it back.
				rating.setOnRatingBarChangeListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.net_info_cancel)
			finish();
	}

	@Override
	public void onRatingChanged(RatingBar bar, float value, boolean flag) {

		// The float is cut down to an int, e.g. 3.5 stars are stored as 3.
		HistoryDao.getInstance(this).updateRating(record.getId(),
				(int) value);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
        tracker.stopSession();

	}

}
