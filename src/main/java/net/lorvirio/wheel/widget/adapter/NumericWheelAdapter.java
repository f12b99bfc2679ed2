/*
 * Supplies a wheel with TextViews showing the whole numbers minValue through maxValue, with index
 * 0 showing minValue. getEmptyItem reuses a passed TextView or creates one and styles it blank,
 * and getItem fills in the number. Observers are only registered and unregistered here.
 */
package net.lorvirio.wheel.widget.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter for the whole numbers from minValue to maxValue.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final DataSetObservable observers = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 0..59 gives 60 items, while a max below min gives 0 or a negative
		// count.
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView text = (TextView) getEmptyItem(convertView, parent);
		// Index 5 with minValue 10 shows "15"; the index is not range-checked.
		text.setText(String.valueOf(minValue + index));
		return text;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// A passed view is reused only when it is a TextView; any other view is ignored.
		TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(24);
		// Clears text left on a reused view, so blank rows stay blank.
		text.setText("");
		return text;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}
}
