package net.lorvirio.wheel.widget;

/**
 * 滚轮adapter接口
 * Wheel adapter.
 */
public interface WheelAdapter {
	/** 
	 * 返回 adapter 的条目数
	 * Gets items count 
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/** 
	 * 返回具体的条目
	 * Gets a wheel item by index.
	 * @param index the item index
	 * @return the wheel item text or null
	 */
	public String getItem(int index);
	
	/**
	 * 最大条目长度
	 * Gets maximum item length. It is used to determine the width of wheel.
	 * If it is unknown or it is hard to compute just return -1.
	 * @return the maximum item length or -1
	 */
	public int getMaximumLength();
}
