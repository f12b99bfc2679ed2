/*
 * Lets the user fill in an alarm form and returns the resulting Alarm to the calling activity as
 * the activity result. When the launching intent carries a nonzero "ID", initControls loads that
 * alarm into old and fills every control from it; otherwise defaults are shown with locale "en".
 * The button labels hold the form state: on save, the time button's text is split on ':' and the
 * emergency and snooze labels are split on spaces to recover their minute counts. The boolean
 * selections array is shared by the repeat dialog and the save step, and all dialogs are built
 * lazily through showDialog and onCreateDialog.
 */
package net.lorvirio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.lorvirio.application.Prefs;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.CategoryDao;
import net.lorvirio.database.LocaleDao;
import net.lorvirio.helper.FormatHelper;
import net.lorvirio.helper.InputValidator;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.Category;
import net.lorvirio.model.Locale;
import net.lorvirio.wheel.widget.WheelView;
import net.lorvirio.wheel.widget.adapter.NumericWheelAdapter;

/**
 * Screen for creating or editing an alarm. It returns the edited Alarm under the key from
 * Alarm.class.getName() ("net.lorvirio.model.Alarm") and, when editing, the unchanged original under
 * getSimpleName() ("Alarm").
 */
public class NetAlarmAdd extends Activity implements View.OnClickListener,
		TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener,
		DialogInterface.OnMultiChoiceClickListener {

	private static final String TAG = NetAlarmAdd.class.getSimpleName();
    GoogleAnalyticsTracker tracker;
	/**
	 * Ids handed to showDialog and switched on in onCreateDialog, so each value must be distinct.
	 */
	private static final int TIME_DIALOG_ID = 0;
	private static final int REPEAT_DIALOG_ID = 1;
	private static final int ERROR_TIME_DIALOG_ID = 2;
	private static final int ERROR_SNOOZE_DIALOG_ID = 4;
	private static final int EMERGENCY_PICK_DIALOG_ID = 5;
	private static final int SNOOZE_PICK_DIALOG_ID = 6;

	Button addAlarmRepeatDaysButton;
	Button addAlarmTimeButton;
	Button addSaveButton;
	Button addBackButton;
	EditText addAlarmTitle;
	CheckBox addAlarmTwit;
	CheckBox addAlarmEnabled;
	Button addEmergencyButton;
	Button addSnoozeButton;
	Spinner addLocaleSpinner;
	Spinner addCategorySpinner;

	/**
	 * Alarm being edited, or null when creating one; the picker defaults, the time dialog's start
	 * value and the result extras all branch on it.
	 */
	private Alarm old;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_lorvirio_add);
		// An id of 0, which is also the default when the extra is absent, means a new alarm is
		// being created.
		initControls(getIntent().getIntExtra("ID", 0));
		
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", this);
        tracker.trackPageView("/add");

	}

	/**
	 * One flag per entry of the DaysOfWeek array, at the same index as the repeat dialog's items;
	 * the multi-choice callback updates it in place, so the dialog and the save step always see
	 * the same array.
	 */
	boolean[] selections;

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Must run after setContentView because it looks up views; the locale listener below refers to
	 * addCategorySpinner, which is only assigned further down, so the listener must not fire
	 * before that assignment.
	 */
	private void initControls(int id) {
		if (id != 0)
			old = AlarmDao.getInstance(this).getAlarm(id);

		addAlarmRepeatDaysButton = (Button) findViewById(R.id.add_repeat_button);
		addAlarmTimeButton = (Button) findViewById(R.id.add_time_button);
		addSaveButton = (Button) findViewById(R.id.add_save_button);
		addBackButton = (Button) findViewById(R.id.add_back_button);
		addEmergencyButton = (Button) findViewById(R.id.add_emergency_button);
		addSnoozeButton = (Button) findViewById(R.id.add_snooze_button);
		addAlarmTitle = (EditText) findViewById(R.id.add_title_edit);

		addEmergencyButton.setOnClickListener(this);
		addSnoozeButton.setOnClickListener(this);

		addLocaleSpinner = (Spinner) findViewById(R.id.add_locale_spinner);
		addLocaleSpinner.setAdapter(LocaleDao.getInstance(getBaseContext())
				.getLocaleAdapter(false));
		addLocaleSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int pos, long rowId) {
						// When editing, the category list is rebuilt for the chosen locale and
						// old's category is preselected by id, e.g. adapter ids [4, 7, 9] with
						// stored category 7 give index 1; if no id matches, as after switching to
						// another locale, index 0 is used.
						if (old != null) {
							ArrayAdapter<Category> adapter = CategoryDao
									.getInstance(getBaseContext())
									.getCategoryAdapter(
											((Locale) adapterView
													.getSelectedItem())
													.getName());
							addCategorySpinner.setAdapter(adapter);
							int cIdx = 0;
							for (int i = 0; i < adapter.getCount(); i++)
								if (adapter.getItem(i).getId() == old
										.getCategory()) {
									cIdx = i;
									break;
								}
							addCategorySpinner.setSelection(cIdx);
						} else
							addCategorySpinner.setAdapter(CategoryDao
									.getInstance(getBaseContext())
									.getCategoryAdapter(
											((Locale) adapterView
													.getSelectedItem())
													.getName()));

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});

		addCategorySpinner = (Spinner) findViewById(R.id.add_category_spinner);

		addAlarmTwit = (CheckBox) findViewById(R.id.add_twit_checkbox);
		addAlarmEnabled = (CheckBox) findViewById(R.id.add_enabled_checkbox);

		// Sized from the day-name array, e.g. 7 names give 7 flags, all false until an edited
		// alarm's repeat days are copied in.
		selections = new boolean[getResources().getStringArray(
				R.array.DaysOfWeek).length];

		// Zero minutes shows the off text; any other value shows the number, a space and the
		// minutes word, which the save step parses back, so the minutes word must contain no space
		// for the round trip to work.
		addEmergencyButton.setText(getEmergencyTime() == 0 ? getString(R.string.netAlarm_msg_off)
				: getEmergencyTime() + " " + getString(R.string.netAlarm_wake_minutes));
		addSnoozeButton.setText(getSnoozeTime() == 0 ? getString(R.string.netAlarm_msg_off)
				: getSnoozeTime() + " " + getString(R.string.netAlarm_wake_minutes));

		// Set default values if new
		if (old == null) {
			addLocaleSpinner.setSelection(LocaleDao.getInstance(this)
					.getLocaleIndex("en"));

			addCategorySpinner.setAdapter(CategoryDao.getInstance(this)
					.getCategoryAdapter("en"));

		} else {
			// The locale is not stored on the alarm, so it is taken from the alarm's category;
			// selecting it fires the locale listener, which then loads and selects that category.
			int localeId = CategoryDao.getInstance(this).getCategory(old.getCategory()).getLocaleId();
			addLocaleSpinner.setSelection(LocaleDao.getInstance(
					getBaseContext()).getLocaleIndex(localeId));
			addAlarmTitle.setText(old.getName());
			addAlarmTwit.setChecked(old.isTwit());
			addAlarmEnabled.setChecked(old.isEnabled());
			addAlarmTimeButton.setText(FormatHelper.makeTime(old.getHours(),
					old.getMinutes()));
			addAlarmRepeatDaysButton.setText(FormatHelper.getRepeatDays(this,
					getResources().getStringArray(R.array.DaysOfWeek),
					old.getRepeat()));
			// Copies the stored repeat flags into the shared array; the loop is bounded by rep, so
			// rep must not be longer than selections.
			boolean[] rep = old.getRepeatAsArray();
			for (int i = 0; i < rep.length; i++)
				selections[i] = rep[i];

		}

		addAlarmRepeatDaysButton.setOnClickListener(this);
		addAlarmTimeButton.setOnClickListener(this);
		addSaveButton.setOnClickListener(this);
		addBackButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.add_emergency_button:
			showDialog(EMERGENCY_PICK_DIALOG_ID);
			break;
		case R.id.add_snooze_button:
			showDialog(SNOOZE_PICK_DIALOG_ID);
			break;
		case R.id.add_time_button:
			showDialog(TIME_DIALOG_ID);
			break;
		case R.id.add_repeat_button:
			showDialog(REPEAT_DIALOG_ID);
			break;
		case R.id.add_save_button:
			// Both values stay 0 (off) unless the label splits into exactly two parts, e.g. "15
			// minutes" gives 15, while a one-word off label gives 0.
			int emergency = 0;
			int snooze = 0;
			String label = addEmergencyButton.getText().toString();
			String[] parts = label.split(" ");
			
			if(parts.length==2)
				emergency = Integer.parseInt(parts[0]);
			
			label = addSnoozeButton.getText().toString();
			 parts = label.split(" ");
			
			if(parts.length==2)
				snooze = Integer.parseInt(parts[0]);

			// Validation runs before the time label is split on ':' below, so a rejected label
			// shows the error dialog and leaves the screen open without reaching the parse.
			if (!InputValidator.checkTime(addAlarmTimeButton.getText()
					.toString())) {
				showDialog(ERROR_TIME_DIALOG_ID);
				break;
			}
			// A combination of emergency and snooze minutes that InputValidator rejects shows the
			// snooze error and keeps the screen open.
			if (!InputValidator.checkSnooze(emergency, snooze)) {
				showDialog(ERROR_SNOOZE_DIALOG_ID);
				break;
			}

			// E.g. a label of "07:30" gives hours 7 and minutes 30.
			int hours = Integer.parseInt(addAlarmTimeButton.getText()
					.toString().split(":")[0]);
			int minutes = Integer.parseInt(addAlarmTimeButton.getText()
					.toString().split(":")[1]);
			Alarm a = new Alarm();
			a.setName(addAlarmTitle.getText().toString());
			a.setRepeatFromArray(selections);
			a.setCategory(((Category) addCategorySpinner.getSelectedItem())
					.getId());
			a.setEmergency(emergency);
			a.setHours(hours);
			a.setMinutes(minutes);
			a.setSnooze(snooze);
			a.setTwit(addAlarmTwit.isChecked());
			a.setEnabled(addAlarmEnabled.isChecked());

			Intent i = new Intent();

			// When editing, the unchanged alarm is attached too and the new one takes its id, so
			// the result has the same id as the stored alarm.
			if (old != null) {

				i.putExtra(Alarm.class.getSimpleName(), old);
				a.setId(old.getId());

			}
			i.putExtra(Alarm.class.getName(), a);

			setResult(RESULT_OK, i);
			finish();
			break;
		case R.id.add_back_button:
			// Cancel returns no extras.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

	}

	/**
	 * showDialog calls this only the first time an id is shown and then reuses the dialog, so the
	 * values read here, like the time picker's start time and the wheels' start items, are fixed
	 * at first display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// Opens in 24-hour mode at 0:00 for a new alarm, otherwise at the stored time.
			dialog = old == null ? new TimePickerDialog(this, this, 0, 0, true)
					: new TimePickerDialog(this, this, old.getHours(),
							old.getMinutes(), true);
			break;

		case REPEAT_DIALOG_ID:
			// Checked states come from selections; each toggle goes to the three-argument onClick
			// and the OK button goes to the two-argument onClick, both on this activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)

			.setTitle(R.string.netAlarmAdd_dialog_repeat_title)
					.setMultiChoiceItems(R.array.DaysOfWeek, selections, this)
					.setPositiveButton(getString(R.string.dialog_ok_button),
							this);

			dialog = builder.create();
			break;
		case ERROR_TIME_DIALOG_ID:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.net_lorvirio_icon_small)
					.setTitle(getString(R.string.netAlarmAdd_errdialog_time_title))
					.setMessage(getString(R.string.netAlarmAdd_errdialog_time_text))
					.setPositiveButton(getString(R.string.dialog_ok_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create();
			break;

		case ERROR_SNOOZE_DIALOG_ID:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.net_lorvirio_icon_small)
					.setTitle(getString(R.string.netAlarmAdd_errdialog_snooze_title))
					.setMessage(getString(R.string.netAlarmAdd_errdialog_snooze_text))
					.setPositiveButton(getString(R.string.dialog_ok_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create();
			break;

		// Picker dialog whose wheel index is read as the emergency minute count; it starts at the
		// stored or default value, not at the current label.
		case EMERGENCY_PICK_DIALOG_ID:
			dialog = new Dialog(NetAlarmAdd.this);
			dialog.setContentView(R.layout.net_lorvirio_picker_dialog);
			dialog.setTitle(getString(R.string.netAlarmAdd_layout_emergency));
			dialog.setCancelable(true);

			final WheelView emergency = (WheelView) dialog
					.findViewById(R.id.timeWheel);
			NumericWheelAdapter adp = new NumericWheelAdapter(this, Prefs.MIN_TIME, Prefs.MAX_TIME);

			emergency.setViewAdapter(adp);
			emergency.setCurrentItem(getEmergencyTime());
			emergency.setCyclic(true);
			emergency
					.setInterpolator(new android.view.animation.AnticipateOvershootInterpolator());

			Button save = (Button) dialog.findViewById(R.id.picker_save_button);
			save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only writes the label; the alarm itself is built from that label when Save
					// is pressed.
					setEmergencyTime(emergency);

					dismissDialog(EMERGENCY_PICK_DIALOG_ID);
				}

			});

			Button close = (Button) dialog.findViewById(R.id.picker_back_button);
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dismissDialog(EMERGENCY_PICK_DIALOG_ID);
				}

			});
			break;

		// Same picker layout as the emergency one, but it writes the snooze label instead.
		case SNOOZE_PICK_DIALOG_ID:
			dialog = new Dialog(NetAlarmAdd.this);
			dialog.setContentView(R.layout.net_lorvirio_picker_dialog);
			dialog.setTitle(getString(R.string.netAlarmWakeup_layout_snooze));
			dialog.setCancelable(true);

			final WheelView snooze = (WheelView) dialog
					.findViewById(R.id.timeWheel);

			adp = new NumericWheelAdapter(this, Prefs.MIN_TIME, Prefs.MAX_TIME);

			snooze.setViewAdapter(adp);
			snooze.setCurrentItem(getSnoozeTime());
			snooze.setCyclic(true);
			snooze.setInterpolator(new android.view.animation.AnticipateOvershootInterpolator());

			save = (Button) dialog.findViewById(R.id.picker_save_button);
			save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					setSnoozeTime(snooze);

					dismissDialog(SNOOZE_PICK_DIALOG_ID);
				}

			});

			close = (Button) dialog.findViewById(R.id.picker_back_button);
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dismissDialog(SNOOZE_PICK_DIALOG_ID);
				}

			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Index 0 shows the off text, so 0 minutes means off; e.g. index 10 shows "10", a space and
	 * the minutes word.
	 */
	public void setEmergencyTime(WheelView v) {

		if (v.getCurrentItem() == 0)
			addEmergencyButton.setText(getString(R.string.netAlarm_msg_off));
		else
			addEmergencyButton.setText(v.getCurrentItem() + " " + getString(R.string.netAlarm_wake_minutes));

	}

	public void setSnoozeTime(WheelView v) {

		if (v.getCurrentItem() == 0)
			addSnoozeButton.setText(getString(R.string.netAlarm_msg_off));
		else
			addSnoozeButton.setText(v.getCurrentItem() + " " + getString(R.string.netAlarm_wake_minutes));

	}

	/**
	 * Starting snooze value for the label and picker: the stored value when editing, otherwise the
	 * Prefs default.
	 */
	public int getSnoozeTime() {

		return old == null ? Prefs.DEFAULT_SNOOZE_TIME : old.getSnooze();

	}

	public int getEmergencyTime() {

		return old == null ? Prefs.DEFAULT_EMERGENCY_TIME : old.getEmergency();

	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hours, int minutes) {

		// The formatted text is what checkTime validates and what save splits on ':'.
		addAlarmTimeButton.setText(FormatHelper.makeTime(hours, minutes));
	}

	/**
	 * OK on the repeat dialog: packs the flags into an int and rebuilds the repeat label; if that
	 * throws, the trace is printed and the old label stays.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		try {
			addAlarmRepeatDaysButton.setText(FormatHelper.getRepeatDays(
					getBaseContext(),
					getResources().getStringArray(R.array.DaysOfWeek),
					FormatHelper.makeIntFromBoolean(selections)));

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {

		// which is the tapped item's index in DaysOfWeek, the same index used in selections.
		selections[which] = isChecked;

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit RGBA surface for the window.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();		
        // Ends the analytics session started in onCreate.
        tracker.stopSession();

	}

}
