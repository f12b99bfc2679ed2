package net.lorvirio.wheel.widget;

/**
 * 滚轮项改变的接口
 * Interface for detect change state.
 * 
 */
public interface OnWheelChangedListener {
	/**
	 * 滚轮实例的状态改变了
	 * @param wheel the wheel view whose state has changed
	 * @param oldValue the old value of current item
	 * @param newValue the new value of current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
