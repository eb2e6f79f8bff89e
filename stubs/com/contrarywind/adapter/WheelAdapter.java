// Stand-in for WheelView's adapter interface (com.contrarywind:wheelview, not served): what WheelView reads.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {

    int getItemsCount();

    Object getItem(int index);
}
