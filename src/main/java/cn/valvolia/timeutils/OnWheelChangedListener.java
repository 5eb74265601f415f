/*
 * Callback interface reporting a wheel's value change, passing the old and new values.
 */
package cn.valvolia.timeutils;

public interface OnWheelChangedListener {
    /**
     * 当滚轮的值改变时
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
