package net.lorvirio.wheel.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import net.lorvirio.wheel.widget.adapter.WheelViewAdapter;

/**
 * Vertical wheel showing the adapter's items around the current one, which sits in the middle.
 * Dragging scrolls it an item at a time; on release it settles on the current item, shaped by the
 * interpolator. A cyclic wheel wraps past its ends.
 */
public class WheelView extends LinearLayout {

	/** Items shown, the current one in the middle */
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private boolean cyclic;
	private Interpolator interpolator = new DecelerateInterpolator();
	private float lastY;
	private int offset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int item = wrap(index);
		if (item >= 0) {
			currentItem = item;
			rebuild();
		}
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rebuild();
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/** The adapter index shown for index, or -1 past the ends of a wheel that does not wrap. */
	private int wrap(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) {
			return -1;
		}
		if (cyclic) {
			return (index % count + count) % count;
		}
		return index < 0 || index >= count ? -1 : index;
	}

	private void rebuild() {
		if (viewAdapter == null) {
			return;
		}
		removeAllViews();
		for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
			int item = wrap(i);
			addView(item < 0 ? viewAdapter.getEmptyItem(null, this) : viewAdapter.getItem(item, null, this));
		}
	}

	private int itemHeight() {
		View child = getChildAt(0);
		return child == null || child.getHeight() == 0 ? getHeight() / VISIBLE_ITEMS + 1 : child.getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			offset += (int) (event.getY() - lastY);
			lastY = event.getY();
			int height = itemHeight();
			// Dragging down brings the previous item into the middle, dragging up the next one.
			while (offset > height / 2 && wrap(currentItem - 1) >= 0) {
				setCurrentItem(currentItem - 1);
				offset -= height;
			}
			while (offset < -height / 2 && wrap(currentItem + 1) >= 0) {
				setCurrentItem(currentItem + 1);
				offset += height;
			}
			scrollTo(0, -offset);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			ValueAnimator settle = ValueAnimator.ofInt(offset, 0);
			settle.setInterpolator(interpolator);
			settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					offset = (Integer) animation.getAnimatedValue();
					scrollTo(0, -offset);
				}
			});
			settle.start();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
