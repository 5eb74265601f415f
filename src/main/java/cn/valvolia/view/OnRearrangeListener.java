/*
 * Callback giving an item's position before and after a drag reorder.
 */
package cn.valvolia.view;

public interface OnRearrangeListener {  
    public void onRearrange(int oldIndex, int newIndex);  
}
