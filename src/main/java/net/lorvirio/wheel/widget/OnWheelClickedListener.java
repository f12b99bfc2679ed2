package net.lorvirio.wheel.widget;

/**
 * 滚轮的点击监听接口
 * Interface for detect click event.
 * 
 */
public interface OnWheelClickedListener {
	/**
	 * 滚轮实例被点击
	 * @param wheel the wheel view that was clicked
	 * @param itemIndex the index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
