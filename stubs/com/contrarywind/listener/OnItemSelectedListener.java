// Stand-in for WheelView's selection listener (com.contrarywind:wheelview, not served): told the index a wheel settled on.
package com.contrarywind.listener;

public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
