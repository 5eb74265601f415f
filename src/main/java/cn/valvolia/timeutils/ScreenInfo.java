package cn.valvolia.timeutils;

import android.app.Activity;

/**
 * The screen size of an activity, in pixels.
 */
public class ScreenInfo {

	private Activity m_activity;

	public ScreenInfo(Activity activity) {
		m_activity = activity;
	}

	/**
	 * This is read on every call, so it follows the current display metrics.
	 */
	public int getHeight() {
		return m_activity.getResources().getDisplayMetrics().heightPixels;
	}
}
