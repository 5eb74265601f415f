// Stand-in for the Baidu map SDK's SDKInitializer (not served by any registry here): keeps the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context m_context;

	public static void initialize(Context context) {
		m_context = context.getApplicationContext();
	}

	/** The context given to initialize, null before. */
	public static Context getContext() {
		return m_context;
	}
}
