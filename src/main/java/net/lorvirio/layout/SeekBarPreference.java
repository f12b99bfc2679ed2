/*
 * Lets the user pick an int on a seek bar shown in a dialog, and stores it. The constructor reads
 * the bounds, and onSetInitialValue loads the stored value or seeds it from the default.
 * onBindDialogView shows that value on the bar as an offset from minValue, and onProgressChanged
 * keeps the label in step with the bar. onDialogClosed turns the bar position back into a value
 * and saves it only when the dialog closes positively and the change listener accepts it.
 */
package net.lorvirio.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.lorvirio.activity.R;

/**
 * Preference that picks a whole number between minValue and maxValue on a seek bar and stores it
 * as an int.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private final int minValue;
	private final int maxValue;
	private int value;
	private SeekBar seekBar;
	private TextView current;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.net_lorvirio_layout_SeekBarPreference);
		// The bounds fall back to 0 and 100 when the layout leaves these attributes out.
		minValue = a.getInt(R.styleable.net_lorvirio_layout_SeekBarPreference_minValue, 0);
		maxValue = a.getInt(R.styleable.net_lorvirio_layout_SeekBarPreference_maxValue, 100);
		a.recycle();
		setDialogLayoutResource(R.layout.net_lorvirio_seekbar_dialog);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		current = (TextView) view.findViewById(R.id.current_value);
		((TextView) view.findViewById(R.id.min_value)).setText(String.valueOf(minValue));
		((TextView) view.findViewById(R.id.max_value)).setText(String.valueOf(maxValue));
		// SeekBar always starts at 0, so the range is shifted: with min 5 and max 30 the bar runs
		// 0..25, and a value of 12 sits at progress 7.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(value - minValue);
		// The listener is attached after setProgress, so the initial position does not go through
		// onProgressChanged; the next line sets the label directly instead.
		seekBar.setOnSeekBarChangeListener(this);
		current.setText(String.valueOf(value));
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// The label shows the value, not the offset: progress 7 with min 5 shows 12.
		current.setText(String.valueOf(progress + minValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// The value is read from the bar whatever the button; a cancelled dialog just discards it.
		int picked = seekBar.getProgress() + minValue;
		// callChangeListener can veto the pick, and then neither the field nor the stored
		// preference changes.
		if (positiveResult && callChangeListener(picked)) {
			value = picked;
			persistInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default falls back to minValue when the attribute has no int.
		return a.getInt(index, minValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		value = restore ? getPersistedInt(minValue) : (Integer) defaultValue;
		if (!restore) {
			// Storing the default right away means later restores find a persisted value.
			persistInt(value);
		}
	}
}
