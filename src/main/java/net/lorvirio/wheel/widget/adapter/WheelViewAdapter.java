package net.lorvirio.wheel.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 * 可以看做是 WheelView 的适配器
 */
public interface WheelViewAdapter {

	/** 返回 adapter 中条目数量
     * get count of items
     * @return count of items
     */
    public int getItemsCount();

    /** 返回对应 index 滚轮条目的视图
     * Get a View that displays an item at the specified position
     * in the data set.
     * @param index item index
     * @param convertView View to recycle
     * @param parent parent
     * @return View
     */
    public View getItem(int index, View convertView, ViewGroup parent);
    
    
    /** 返回 滚轮条目 为空的默认视图
     * Get a View that displays an empty wheel view (placed on the border
     * of visible items)
     * @param convertView View to recycle
     * @param parent parent
     * @return View
     */
    public View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer to notify of changes
     */
    public void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * Unregister an observer that has previously been registered with this adapter via registerDataSetObserver
     * @param observer the observer to remove
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
