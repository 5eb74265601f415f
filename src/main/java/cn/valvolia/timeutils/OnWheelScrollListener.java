/*
 * Callback interface notified when a wheel starts and when it stops scrolling.
 */
package cn.valvolia.timeutils;

public interface OnWheelScrollListener {
    /**
     * 滚动开始
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 滚动结束
     */
    void onScrollingFinished(WheelView wheel);
}
